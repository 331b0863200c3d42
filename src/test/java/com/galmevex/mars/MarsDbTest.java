/*
 * Checks the library's SQLite helper and its DataTypesManager under Robolectric. Each test first
 * calls stock(), which builds STOCK and JMT_SETTINGS from an inline schema and seeds three STOCK
 * rows. The test then drives inserts, fetches, updates, deletes or schema changes and checks row
 * counts and values. In the schema text each table takes three lines: its name, its
 * comma-separated columns, then their types. Every cursor is counted through count(), which closes
 * it.
 */
package com.galmevex.mars;

import static com.galmevex.mars.MarsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/** The library's database helper with its DataTypesManager (job 24). */
@RunWith(RobolectricTestRunner.class)
public class MarsDbTest {
    /**
     * JUnit builds a new MarsDbTest for each test method, so each test gets its own helper, bound
     * to the Robolectric application.
     */
    private final JMT_DB db = new JMT_DB(RuntimeEnvironment.getApplication());
    /**
     * The column order shared by the inserts and the two-clause lookups; each values array must
     * line up with it, name first and price second.
     */
    private static final String[] COLUMNS = {"NAME", "PRICE"};

    /**
     * The third row gets a null PRICE so the tests can see how a missing value is quoted, matched
     * and ordered. JMT_SETTINGS is left empty so the settings test sees its first creation.
     */
    private void stock() {
        db.createSystemTables(new ByteArrayInputStream("STOCK\nNAME,PRICE\nTEXT,INTEGER\nJMT_SETTINGS\nSETTING,VALUE,UNIT\nTEXT,TEXT,TEXT\n".getBytes()));
        db.generalInserter("STOCK", COLUMNS, new String[]{"Tecno Spark 20", "420000"});
        db.generalInserter("STOCK", COLUMNS, new String[]{"HP EliteBook 840", "1500000"});
        db.generalInserter("STOCK", COLUMNS, new String[]{"Philips Blender", null});
    }

    /**
     * Reads the size and then closes the cursor, so a fresh fetch can be passed inline without
     * being left open; the cursor is unusable afterwards.
     */
    private int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void quoteQuotesTextButNotIntegersAndGivesNullForNoValue() {
        stock();
        DataTypesManager types = new DataTypesManager("STOCK", db);
        // The column lookup ignores case: lower-case "name" still finds the TEXT column, so the
        // value is single-quoted.
        assertEquals("'Tecno'", types.quote("name", "Tecno"));
        // An apostrophe is doubled, as SQL escapes it, so Kid's Blender becomes 'Kid''s Blender'.
        assertEquals("'Kid''s Blender'", types.quote("NAME", "Kid's Blender"));
        assertEquals("420000", types.quote("PRICE", "420000"));
        // A null value gives the bare keyword NULL for both INTEGER and TEXT columns, never a
        // quoted string.
        assertEquals("NULL", types.quote("PRICE", null));
        assertEquals("NULL", types.quote("NAME", null));
        // A column the table lacks gives an empty string rather than an exception.
        assertEquals("", types.quote("COLOUR", "red"));
    }

    @Test
    public void createsInsertsFetchesUpdatesAndDeletesRows() throws Exception {
        stock();
        assertTrue(db.getTableNames().contains("STOCK"));
        // A second schema load adds a table beside those of stock(); a name that is a substring of
        // STOCK is still created and listed.
        db.createSystemTables(new ByteArrayInputStream("TOCK\nNAME\nTEXT\n".getBytes()));
        assertTrue(db.getTableNames().contains("TOCK"));
        assertEquals(3, count(db.generalFetcher("STOCK")));
        // With false the order is descending, as the first row shows: 1500000 comes before 420000,
        // and the null price sorts last because SQLite ranks NULL lowest.
        Cursor ordered = db.generalFetcher("STOCK", "PRICE", false);
        ordered.moveToFirst();
        assertEquals("HP EliteBook 840", ordered.getString(ordered.getColumnIndexOrThrow("NAME")));
        // Both clauses must match. The blender's PRICE is null, not 0, so no row is found and the
        // result is null.
        assertNull(db.generalSingleFetcher("STOCK", COLUMNS, new String[]{"Philips Blender", "0"}, "NAME"));

        // Gives the blender a price first; while it is null, the < comparison on the next line
        // could not match it.
        db.generalUpdater("STOCK", "PRICE", "180000", new String[]{"NAME"}, new String[]{"Philips Blender"});
        // The explicit < operator matches the rows at 420000 and 180000 but not the one at
        // 1500000, so two rows are renamed Cheap.
        db.generalUpdater("STOCK", "NAME", "Cheap", new String[]{"PRICE"}, new String[]{"500000"}, new String[]{"<"});
        assertEquals(2, count(db.generalFetcher(new String[]{"NAME"}, "STOCK", new String[]{"NAME"}, new String[]{"Cheap"})));
        // Sets NAME and PRICE together, taking the values in COLUMNS order.
        db.generalUpdater("STOCK", COLUMNS, new String[]{"Laptop", "1400000"}, new String[]{"NAME"}, new String[]{"HP EliteBook 840"});
        assertEquals("1400000", db.generalSingleFetcher("STOCK", new String[]{"NAME"}, new String[]{"Laptop"}, "PRICE"));
        assertEquals(1, count(db.generalFetcher("STOCK", new String[]{"PRICE"}, new String[]{"1400000"})));
        // The test expects the SQL of the last fetch to be shown as a toast, with its value as a ?
        // placeholder.
        assertEquals("SELECT * FROM STOCK WHERE PRICE=?", toast(1));

        // Removes both Cheap rows and leaves only the laptop.
        db.generalDeleter("STOCK", new String[]{"NAME"}, new String[]{"Cheap"});
        assertEquals(1, count(db.generalFetcher("STOCK")));
        // Empties the table but keeps it, so the fetch still works and counts 0.
        db.recordsDeleter("STOCK");
        assertEquals(0, count(db.generalFetcher("STOCK")));
    }

    @Test
    public void settingsAreCreatedWithTheirDefaultOnceThenRead() {
        stock();
        // The first call stores IMAGES with its default and returns it. After the update, the same
        // call returns the stored off and ignores the default.
        assertEquals("on", db.intializeORgetSystemSetting("JMT_SETTINGS", "IMAGES", "VALUE", "on"));
        db.generalUpdater("JMT_SETTINGS", "VALUE", "off", new String[]{"SETTING"}, new String[]{"IMAGES"});
        assertEquals("off", db.intializeORgetSystemSetting("JMT_SETTINGS", "IMAGES", "VALUE", "on"));
        // The last-but-one argument chooses the column, so CURRENCY's default is stored in and
        // read from UNIT.
        assertEquals("UGX", db.intializeORgetSystemSetting("JMT_SETTINGS", "CURRENCY", "UNIT", "UGX"));
    }

    @Test
    public void twoClausesMustBothMatchToFetchUpdateAndDelete() {
        stock();
        // The clauses are joined with AND, so only a row matching both the name and the old price
        // 420000 is updated.
        db.generalUpdater("STOCK", "PRICE", "400000", COLUMNS, new String[]{"Tecno Spark 20", "420000"});
        assertEquals("400000", db.generalSingleFetcher("STOCK", COLUMNS, new String[]{"Tecno Spark 20", "400000"}, "PRICE"));
        assertEquals(0, count(db.generalFetcher("STOCK", COLUMNS, new String[]{"Tecno Spark 20", "420000"})));
        // Only the HP row matches both values, so three rows become two.
        db.generalDeleter("STOCK", COLUMNS, new String[]{"HP EliteBook 840", "1500000"});
        assertEquals(2, count(db.generalFetcher("STOCK")));
    }

    @Test
    public void schemaChangesAddRenameAndDropColumnsAndTables() {
        stock();
        db.createSystemTable("LOGS", new String[]{"LINE"}, new String[]{"TEXT"}, true);
        // Creating an existing table leaves it as it is; STOCK gains no OTHER column, as the key
        // sets below show.
        db.createSystemTable("STOCK", new String[]{"OTHER"}, new String[]{"TEXT"}, true);
        assertTrue(db.getTableNames().contains("LOGS"));
        db.adddColumn("STOCK", "COLOUR", "TEXT");
        db.renameColumn("STOCK", "COLOUR", "COLOR");
        // The keys come out in alphabetical order and include RECORD_ID, which the helper adds to
        // the columns given in the schema.
        assertEquals("[COLOR, NAME, PRICE, RECORD_ID]", new DataTypesManager("STOCK", db).datatypes.keySet().toString());
        // Removes the column just renamed, leaving only the original columns and RECORD_ID.
        db.adddRemove("STOCK", "COLOR");
        assertEquals("[NAME, PRICE, RECORD_ID]", new DataTypesManager("STOCK", db).datatypes.keySet().toString());
        db.dropTable("LOGS");
        assertTrue(!db.getTableNames().contains("LOGS"));
    }
}
