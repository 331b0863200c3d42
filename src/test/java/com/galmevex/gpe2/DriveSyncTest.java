/*
 * Runs MainActivity under Robolectric against DriveStub and checks start-up sync, registration,
 * the activity log, readCats and readData, plus StartFragment's number and expiry helpers. Most
 * tests seed a registered user with AppTesting.registered, start the app, and then poll with
 * waitUntil, because syncing and logging run on the app's own threads while the main looper is
 * advanced in steps. Tests that need a failure point JMT_GoogleDriveUploader's static URL fields
 * at localhost port 1. They do this after the stub is started and before the app starts.
 */
package com.galmevex.gpe2;

import static com.galmevex.gpe2.AppTesting.registered;
import static com.galmevex.gpe2.AppTesting.shown;
import static com.galmevex.gpe2.AppTesting.startApp;
import static com.galmevex.gpe2.AppTesting.tapRow;
import static com.galmevex.gpe2.AppTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.google.api.client.util.DateTime;

import drivestub.DriveStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Start-up sync, registration, the activity log and readCats, against the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    /**
     * Returns a table's row count. The try-with-resources closes the cursor, so repeated counts
     * leave no open cursors behind.
     */
    private static int count(JMT_DB db, String table) {
        try (Cursor cursor = db.generalFetcher(table)) {
            return cursor.getCount();
        }
    }

    /**
     * The sample catalogue gives five items, four categories and no top categories. ITEMS_DATE
     * must equal the stored modified time of the items file, compared as epoch milliseconds after
     * RFC 3339 parsing.
     */
    @Test
    public void startUpSyncLoadsTheCatalogueStoresTheDatesAndOpensCategories() throws Exception {
        DriveStub stub = registered();
        MainActivity activity = startApp();
        waitUntil(() -> shown(activity) instanceof CategoryFragment);

        JMT_DB db = new JMT_DB(activity);
        assertEquals(5, count(db, "JMT_ITEMS"));
        assertEquals(4, count(db, "JMT_CATEGORIES"));
        assertEquals("limited: no top categories", 0, count(db, "JMT_TOP_CATEGORIES"));
        assertEquals(stub.files.get(JMT_GoogleDriveUploader.itemsDataFile_id).modified.toEpochMilli(),
                DateTime.parseRfc3339(db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "ITEMS_DATE")).getValue());
        // Only checks that CATEGORY_DATE begins like a year of the 2000s, since its exact value is
        // not fixed by the stub.
        assertTrue(db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "CATEGORY_DATE").startsWith("20"));
        // The login line is appended asynchronously, so the test waits for it before checking that
        // the log ends with the version field.
        waitUntil(() -> stub.text(AppTesting.logFile).contains("\nLOGIN~~~"));
        assertTrue(stub.text(AppTesting.logFile).endsWith("~~~bos 1.0"));
    }

    /**
     * Nothing is expected to listen on localhost port 1, so both the version check and the Drive
     * calls fail. The start screen must then show the red failure text, reveal the exit button and
     * stay on StartFragment.
     */
    @Test
    public void withoutTheStandInTheStartShowsDataUpdateFailureAndTheExitButton() throws Exception {
        registered();
        JMT_GoogleDriveUploader.versionDataURL = "http://localhost:1/uc?export=download&id=x";
        JMT_GoogleDriveUploader.driveRootURL = "http://localhost:1/";
        MainActivity activity = startApp();
        View exit = activity.findViewById(R.id.circularButton);
        // The exit button becoming visible marks the end of the failed start, so the status text
        // is checked only after that.
        waitUntil(() -> exit.getVisibility() == View.VISIBLE);

        TextView status = activity.findViewById(R.id.textView);
        assertEquals("Data update failure", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertTrue(shown(activity) instanceof StartFragment);
    }

    /**
     * With no registration stored, the app opens a number dialog. An empty entry and a nine-digit
     * entry both turn the field red and keep the dialog open. A +256 form is accepted, stored in
     * its 07 form, and produces a new log file in the logs folder whose first line carries the
     * user id.
     */
    @Test
    public void registrationKeepsTheDialogForBadNumbersThenCreatesTheUsersLogFile() throws Exception {
        DriveStub stub = StartApp.startDriveStandIn();
        MainActivity activity = startApp();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.editTextText2);
        Button register = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        register.performClick();
        assertEquals(Color.RED, ((ColorDrawable) number.getBackground()).getColor());
        // The background is cleared here so that the next red check proves the second click set it
        // again.
        number.setBackground(null);
        number.setText("0772 12345");
        register.performClick();
        assertEquals(Color.RED, ((ColorDrawable) number.getBackground()).getColor());
        assertTrue(dialog.isShowing());

        number.setText("+256 772 123456");
        register.performClick();
        waitUntil(() -> shown(activity) instanceof CategoryFragment);
        JMT_DB db = new JMT_DB(activity);
        assertEquals("0772123456", db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "TEL_NO"));
        String fileId = db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "LOGS_FILE_ID");
        DriveStub.StoredFile logFile = stub.files.get(fileId);
        assertTrue(logFile.parents.contains(JMT_GoogleDriveUploader.logsFolderID));
        assertTrue(logFile.name.startsWith("0772123456__"));
        assertTrue(stub.text(fileId).startsWith("USER_ID~~~0772123456__"));
        assertTrue(!dialog.isShowing());
    }

    /**
     * Recreating the activity must show a fresh dialog instance. With Drive unreachable, Register
     * is disabled during the attempt and re-enabled once it fails, while Cancel stays usable so
     * the user can retry or leave.
     */
    @Test
    public void aRegistrationDialogRestoredAfterARotationClosesAndAFailedRegistrationCanBeRetried() throws Exception {
        StartApp.startDriveStandIn();
        JMT_GoogleDriveUploader.driveRootURL = "http://localhost:1/";
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        app.recreate();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextText2)).setText("0772123456");
        Button register = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        register.performClick();
        // This is checked straight after the click, before the looper runs, so it catches the
        // button while registration is still in flight.
        assertFalse(register.isEnabled());
        waitUntil(register::isEnabled);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
    }

    @Test
    public void aFailedReadKeepsTheTablesRowsAndItsDate() throws Exception {
        registered();
        MainActivity first = startApp();
        waitUntil(() -> shown(first) instanceof CategoryFragment);
        JMT_DB db = new JMT_DB(first);
        db.generalUpdater("JMT_SETTINGS", "VALUE", "old", new String[]{"SETTING"}, new String[]{"CATEGORY_DATE"});
        JMT_GoogleDriveUploader.catsDataURL = "http://localhost:1/";
        startApp();
        waitUntil(() -> ShadowToast.showedToast("network error: Connect to network and restart app"));
        assertEquals(4, count(db, "JMT_CATEGORIES"));
        assertEquals("old", db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "CATEGORY_DATE"));
    }

    @Test
    public void theActivityLogGetsCategoryDetailAndSearchLines() throws Exception {
        DriveStub stub = registered();
        MainActivity activity = startApp();
        // Each action appends a line whose first field names the action and whose last field names
        // its subject. The test waits for each line before the next tap, so each endsWith check
        // sees the newest line.
        waitUntil(() -> stub.text(AppTesting.logFile).contains("LOGIN~~~"));

        // Row 1 of the category list is Phones in the sample catalogue. Tapping it shows the
        // search results, whose row 0 is then tapped to open the detail view.
        tapRow(activity, R.id.recyclerView_categories, 1);
        waitUntil(() -> stub.text(AppTesting.logFile).contains("\nCATEGORY~~~"));
        assertTrue(stub.text(AppTesting.logFile).endsWith("~~~Phones"));

        tapRow(activity, R.id.recyclerView_search_results, 0);
        waitUntil(() -> stub.text(AppTesting.logFile).contains("\nDetail~~~"));
        assertTrue(stub.text(AppTesting.logFile).endsWith("~~~Samsung Galaxy A15"));

        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("blender", true);
        // The query is submitted because setQuery's second argument is true, and the submission
        // produces the Search log line.
        waitUntil(() -> stub.text(AppTesting.logFile).contains("\nSearch~~~"));
        assertTrue(stub.text(AppTesting.logFile).endsWith("~~~blender"));
    }

    /**
     * The version and Drive URLs are broken so start-up sync cannot fill JMT_CATEGORIES first.
     * readCats is then called directly and must add the file's four categories, with TV Sets under
     * ELECTRONICS.
     */
    @Test
    public void readCatsInsertsTheCategoriesOfTheCategoriesFile() throws Exception {
        registered();
        JMT_GoogleDriveUploader.versionDataURL = "http://localhost:1/";
        JMT_GoogleDriveUploader.driveRootURL = "http://localhost:1/";
        MainActivity activity = startApp();
        JMT_DB db = new JMT_DB(activity);
        int before = count(db, "JMT_CATEGORIES");

        activity.readCats();

        assertEquals(before + 4, count(db, "JMT_CATEGORIES"));
        assertEquals("ELECTRONICS", db.generalSingleFetcher("JMT_CATEGORIES", new String[]{"CATEGORY"}, new String[]{"TV Sets"}, "SUB_CATEGORY"));
    }

    /**
     * readData brings the table in line with the file. Only IDX 1 and 9 remain in the replacement
     * file, so IDX 1 takes the new name, IDX 9 is inserted, IDX 2 is deleted, and two rows are
     * left.
     */
    @Test
    public void readDataInsertsNewUpdatesKnownAndDeletesVanishedRows() throws Exception {
        DriveStub stub = registered();
        MainActivity activity = startApp();
        waitUntil(() -> shown(activity) instanceof CategoryFragment);
        StartFragment start = new StartFragment();
        start.db = new JMT_DB(activity);
        String columns = "IDX,CATEGORY,SUB_CATEGORY,IMAGE_URL";
        String catalogue = stub.text(JMT_GoogleDriveUploader.catsDataFile_id);
        stub.replace(JMT_GoogleDriveUploader.catsDataFile_id,
                "cat1~" + columns + "~1,'Smart Phones','ELECTRONICS',NULL\n"
                        + "cat9~" + columns + "~9,'Cameras','ELECTRONICS',NULL\n");
        // The original catalogue text is put back in finally, so the stub is restored even if
        // readData throws.
        try {
            start.readData(JMT_GoogleDriveUploader.catsDataURL, "JMT_CATEGORIES");
        } finally {
            stub.replace(JMT_GoogleDriveUploader.catsDataFile_id, catalogue);
        }

        JMT_DB db = start.db;
        assertEquals(2, count(db, "JMT_CATEGORIES"));
        assertEquals("Smart Phones", db.generalSingleFetcher("JMT_CATEGORIES", new String[]{"IDX"}, new String[]{"1"}, "CATEGORY"));
        assertEquals("Cameras", db.generalSingleFetcher("JMT_CATEGORIES", new String[]{"IDX"}, new String[]{"9"}, "CATEGORY"));
        assertNull(db.generalSingleFetcher("JMT_CATEGORIES", new String[]{"IDX"}, new String[]{"2"}, "CATEGORY"));
    }

    /**
     * Spaces, dashes and a +256 prefix are removed to give a ten-digit number starting with 07. An
     * 08 prefix, eleven digits or an empty string give null.
     */
    @Test
    public void ugandanNumbersAreNormalisedOrRejected() {
        StartFragment start = new StartFragment();
        assertEquals("0772123456", start.formatUgandanNumber("0772 123 456"));
        assertEquals("0701234567", start.formatUgandanNumber("+256-701-234567"));
        assertNull(start.formatUgandanNumber("0872123456"));
        assertNull(start.formatUgandanNumber("07721234567"));
        assertNull(start.formatUgandanNumber(""));
    }

    /**
     * A date ten days ahead gives 9, because that date's midnight lies between nine and ten full
     * days from now and partial days are dropped. A past date gives a negative count.
     */
    @Test
    public void versionTimeToExpireCountsWholeDaysToTheDate() throws Exception {
        StartFragment start = new StartFragment();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long now = System.currentTimeMillis();
        assertEquals(9, start.getVersionTimeToExpire(day.format(new Date(now + 10L * 86_400_000))));
        assertTrue(start.getVersionTimeToExpire(day.format(new Date(now - 86_400_000))) < 0);
    }
}
