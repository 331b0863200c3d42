/*
 * Exercises JMT_DB's generic helpers on a Robolectric database. It covers creating tables from a
 * text schema, fetching, updating and deleting rows by parallel column and value arrays, keyword
 * search, schema changes, seeding settings, and inserting rows from '~'-delimited strings whose
 * image URLs are downloaded into blobs. items() seeds three rows that the tests rely on by name,
 * price and category. Mismatched arrays either show a toast or throw UncomputableJMT_Exception,
 * depending on the method.
 */
package com.galmevex.gpe2;

import static com.galmevex.mars.MarsTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import drivestub.DriveStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's database helper (job 17). */
@RunWith(RobolectricTestRunner.class)
public class JMT_DBTest {
    private final JMT_DB db = new JMT_DB(RuntimeEnvironment.getApplication());
    private static final String[] COLUMNS = {"NAME", "CATEGORY", "CATEGORY2", "SUB_CATEGORY", "SELLING_PRICE"};

    /**
     * The schema stream gives each table a name line, a column line and a type line. The seeded
     * rows are one phone with a null CATEGORY2, one case whose name contains an apostrophe, and
     * one blender inserted from a raw SQL value list, so quoting is exercised on both insert
     * paths.
     */
    private void items() {
        db.createSystemTables(new ByteArrayInputStream(("JMT_ITEMS\nNAME,CATEGORY,CATEGORY2,SUB_CATEGORY,SELLING_PRICE\nTEXT,TEXT,TEXT,TEXT,INTEGER\n"
                + "JMT_SETTINGS\nSETTING,VALUE,UNIT\nTEXT,TEXT,TEXT\n").getBytes()));
        db.generalInserter("JMT_ITEMS", COLUMNS, new String[]{"Samsung Galaxy A15", "Smart Phones", null, "ELECTRONICS", "650000"});
        db.generalInserter("JMT_ITEMS", COLUMNS, new String[]{"O'Neil Phone Case", "Phone Accessories", "Phones", "ELECTRONICS", "15000"});
        db.generalInserter("JMT_ITEMS", "NAME,CATEGORY,SUB_CATEGORY,SELLING_PRICE", "'Galaxy Blender','Kitchen','HOME',180000");
    }

    /**
     * Collects NAME from each remaining row and closes the cursor, so each call needs a fresh
     * cursor.
     */
    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndexOrThrow("NAME")));
        cursor.close();
        return names;
    }

    @Test
    public void createsInsertsFetchesUpdatesAndDeletesRows() throws Exception {
        items();
        assertTrue(db.getTableNames().containsAll(Arrays.asList("JMT_ITEMS", "JMT_SETTINGS")));
        assertEquals(3, db.generalFetcher("JMT_ITEMS").getCount());
        // Ordering by NAME with true gives ascending alphabetical order.
        assertEquals(Arrays.asList("Galaxy Blender", "O'Neil Phone Case", "Samsung Galaxy A15"), names(db.generalFetcher("JMT_ITEMS", "NAME", true)));
        // SELLING_PRICE is an INTEGER column, so it sorts numerically and 15000 comes before
        // 650000.
        assertEquals(Arrays.asList("O'Neil Phone Case", "Samsung Galaxy A15"),
                names(db.generalFetcher("JMT_ITEMS", new String[]{"SUB_CATEGORY"}, new String[]{"ELECTRONICS"}, "SELLING_PRICE")));
        Cursor chosen = db.generalFetcher(new String[]{"NAME", "SELLING_PRICE"}, "JMT_ITEMS", new String[]{"CATEGORY"}, new String[]{"Kitchen"});
        assertTrue(chosen.moveToFirst());
        assertEquals(2, chosen.getColumnCount());
        assertEquals("15000", db.generalSingleFetcher("JMT_ITEMS", new String[]{"NAME"}, new String[]{"O'Neil Phone Case"}, "SELLING_PRICE"));

        // The trailing operator array replaces '=', so prices below 200000 (15000 and 180000) get
        // CATEGORY2 Sale. The fetch returns them in insertion order.
        db.generalUpdater("JMT_ITEMS", "CATEGORY2", "Sale", new String[]{"SELLING_PRICE"}, new String[]{"200000"}, new String[]{"<"});
        assertEquals(Arrays.asList("O'Neil Phone Case", "Galaxy Blender"), names(db.generalFetcher("JMT_ITEMS", new String[]{"CATEGORY2"}, new String[]{"Sale"})));
        // Several columns are set in one call, and the WHERE clause still matches the row's old
        // name.
        db.generalUpdater("JMT_ITEMS", new String[]{"NAME", "SELLING_PRICE"}, new String[]{"Galaxy A15", "600000"}, new String[]{"NAME"}, new String[]{"Samsung Galaxy A15"});
        assertEquals("600000", db.generalFectherSingle("JMT_ITEMS", "SELLING_PRICE", "NAME", "Galaxy A15"));

        db.generalDeleter("JMT_ITEMS", new String[]{"CATEGORY"}, new String[]{"Kitchen"});
        assertEquals(2, db.generalFetcher("JMT_ITEMS").getCount());
        db.recordsDeleter("JMT_ITEMS");
        assertEquals(0, db.generalFetcher("JMT_ITEMS").getCount());
    }

    @Test
    public void unequalArraysAreRefusedWithAMessage() throws Exception {
        items();
        // Two WHERE columns with one value make the update refuse to run and show a toast. The
        // fetcher returns null for the same mismatch, while generalInserter and addDefaultSettings
        // throw instead.
        db.generalUpdater("JMT_ITEMS", "NAME", "x", new String[]{"NAME", "CATEGORY"}, new String[]{"Galaxy Blender"});
        assertEquals("unequal arrays supplied", toast(1));
        assertNull(db.generalFetcher("JMT_ITEMS", new String[]{"NAME"}, new String[]{}));
        assertThrows(JMT_DB.UncomputableJMT_Exception.class, () -> db.generalInserter("JMT_ITEMS", COLUMNS, new String[]{"only a name"}));
        assertThrows(JMT_DB.UncomputableJMT_Exception.class, () -> db.addDefaultSettings(new String[]{"A"}, new String[]{}));
        toast(2);
    }

    @Test
    public void settingsAreSeededOnceAndReadBack() {
        items();
        // addDefaultSettings inserts only settings that are missing, so the second call does not
        // overwrite VERSION with bos 2.0 and TICKER keeps its updated value.
        db.addDefaultSettings(new String[]{"VERSION", "TICKER"}, new String[]{"bos 1.0", ""});
        db.generalUpdater("JMT_SETTINGS", "VALUE", "Sale today", new String[]{"SETTING"}, new String[]{"TICKER"});
        db.addDefaultSettings(new String[]{"VERSION", "TICKER"}, new String[]{"bos 2.0", ""});
        assertEquals("bos 1.0", db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "VERSION"));
        // intializeORgetSystemSetting returns the stored value when the setting exists. Otherwise
        // it inserts the default and returns it. The third argument picks the column that is read
        // and written, so UNIT works as well as VALUE.
        assertEquals("Sale today", db.intializeORgetSystemSetting("JMT_SETTINGS", "TICKER", "VALUE", "unused"));
        assertEquals("on", db.intializeORgetSystemSetting("JMT_SETTINGS", "IMAGES", "VALUE", "on"));
        assertEquals("on", db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "IMAGES"));
        assertEquals("UGX", db.intializeORgetSystemSetting("JMT_SETTINGS", "CURRENCY", "UNIT", "UGX"));
    }

    @Test
    public void twoClausesMustBothMatchToFetchUpdateAndDelete() {
        items();
        // Multiple column/value pairs must all match, so one wrong value matches no rows.
        String[] both = {"CATEGORY", "SUB_CATEGORY"};
        assertEquals(Arrays.asList("Samsung Galaxy A15"), names(db.generalFetcher("JMT_ITEMS", both, new String[]{"Smart Phones", "ELECTRONICS"})));
        assertEquals(0, db.generalFetcher("JMT_ITEMS", both, new String[]{"Smart Phones", "HOME"}).getCount());
        db.generalUpdater("JMT_ITEMS", "SELLING_PRICE", "620000", both, new String[]{"Smart Phones", "ELECTRONICS"});
        assertEquals("620000", db.generalSingleFetcher("JMT_ITEMS", both, new String[]{"Smart Phones", "ELECTRONICS"}, "SELLING_PRICE"));
        // Kitchen with HOME matches only the blender, leaving the other two rows in insertion
        // order.
        db.generalDeleter("JMT_ITEMS", both, new String[]{"Kitchen", "HOME"});
        assertEquals(Arrays.asList("Samsung Galaxy A15", "O'Neil Phone Case"), names(db.generalFetcher("JMT_ITEMS")));
    }

    @Test
    public void buildQueryMatchesEveryWordInAColumnOrAnyOfTheColumns() {
        items();
        // Every word must appear in the column, ignoring case. Both words together match only the
        // phone, while the single word matches two names.
        assertEquals(Arrays.asList("Samsung Galaxy A15"), names(db.buildQuery("JMT_ITEMS", "NAME", new String[]{"GALAXY", "a15"})));
        assertEquals(Arrays.asList("Samsung Galaxy A15", "Galaxy Blender"), names(db.buildQuery("JMT_ITEMS", "NAME", new String[]{"galaxy"})));
        // With several columns, a word may match any one of them. The extra column/value pair
        // limits results to ELECTRONICS, so the Kitchen blender never matches.
        assertEquals(Arrays.asList("Samsung Galaxy A15", "O'Neil Phone Case"),
                names(db.buildQuery("JMT_ITEMS", new String[]{"CATEGORY", "CATEGORY2"}, new String[]{"phones"})));
        assertEquals(Arrays.asList("O'Neil Phone Case"),
                names(db.buildQuery("JMT_ITEMS", new String[]{"CATEGORY", "CATEGORY2"}, new String[]{"phone", "accessories"}, "SUB_CATEGORY", "ELECTRONICS")));
        assertEquals(0, db.buildQuery("JMT_ITEMS", new String[]{"CATEGORY"}, new String[]{"kitchen"}, "SUB_CATEGORY", "ELECTRONICS").getCount());
    }

    /**
     * Returns the column names that DataTypesManager reads back from the table.
     */
    private java.util.Set<String> columns(String table) {
        return new DataTypesManager(table, db).datatypes.keySet();
    }

    @Test
    public void schemaChangesAddRenameAndDropColumnsAndTables() {
        items();
        // createSystemTable leaves an existing table unchanged, so OTHER is not added.
        db.createSystemTable("JMT_ITEMS", new String[]{"OTHER"}, new String[]{"TEXT"}, true);
        assertTrue(!columns("JMT_ITEMS").contains("OTHER"));
        db.createSystemTable("JMT_LOGS", new String[]{"Line"}, new String[]{"TEXT"}, true);
        // The column name is upper-cased and a RECORD_ID column is added alongside it.
        assertEquals("[LINE, RECORD_ID]", columns("JMT_LOGS").toString());
        // quote wraps a TEXT column's value in single quotes.
        assertEquals("'x'", new DataTypesManager("JMT_LOGS", db, RuntimeEnvironment.getApplication()).quote("Line", "x"));

        db.adddColumn("JMT_ITEMS", "COLOUR", "TEXT");
        assertTrue(columns("JMT_ITEMS").contains("COLOUR"));
        db.renameColumn("JMT_ITEMS", "COLOUR", "COLOR");
        assertTrue(columns("JMT_ITEMS").contains("COLOR") && !columns("JMT_ITEMS").contains("COLOUR"));
        db.adddRemove("JMT_ITEMS", "COLOR");
        assertTrue(!columns("JMT_ITEMS").contains("COLOR"));
        db.dropTable("JMT_LOGS");
        assertTrue(!db.getTableNames().contains("JMT_LOGS"));
    }

    @Test
    public void delimitedStringsInsertRowsWithTheirImageUrlsDownloadedIntoBlobs() throws Exception {
        DriveStub stub = StartApp.startDriveStandIn();
        db.createTable("JMT_CATEGORIES", new String[]{"CATEGORY", "IMAGE_URL", "NEW_IMAGE"}, new String[]{"TEXT", "BLOB", "BLOB"}, true);
        // The IMAGE_URL value is a download URL. The insert fetches it and stores the file's bytes
        // in that column.
        db.insertFromDelimitedString("JMT_CATEGORIES~CATEGORY,IMAGE_URL,NEW_IMAGE~'Cameras','" + stub.downloadUrl("img-tvs") + "',NULL");
        Cursor row = db.generalFetcher("JMT_CATEGORIES");
        assertTrue(row.moveToFirst());
        assertEquals("Cameras", row.getString(row.getColumnIndexOrThrow("CATEGORY")));
        assertArrayEquals(stub.files.get("img-tvs").content, row.getBlob(row.getColumnIndexOrThrow("IMAGE_URL")));

        // updateImage finds the row by RECORD_ID and reports success with true.
        assertTrue(db.updateImage(row.getInt(row.getColumnIndexOrThrow("RECORD_ID")), new byte[]{7}, "JMT_CATEGORIES", "NEW_IMAGE"));
        Cursor updated = db.generalFetcher("JMT_CATEGORIES");
        updated.moveToFirst();
        assertArrayEquals(new byte[]{7}, updated.getBlob(updated.getColumnIndexOrThrow("NEW_IMAGE")));
        // A value part with fewer values than columns, or a string with no value part, throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> db.insertFromDelimitedString("JMT_CATEGORIES~CATEGORY,IMAGE_URL~'Cameras'"));
        assertThrows(IllegalArgumentException.class, () -> db.insertFromDelimitedString("JMT_CATEGORIES~CATEGORY"));
    }
}
