package com.galmevex.gpe2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import drivestub.DriveStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** What the app's tests share: the Drive stand-in, a registered user, starting and waiting. */
final class AppTesting {
    /** The registered user's log file on the stand-in, a new one for each test. */
    static String logFile;

    private AppTesting() {
    }

    /** The stand-in with the sample catalogue, and settings as after a registration. */
    static DriveStub registered() throws Exception {
        DriveStub stub = StartApp.startDriveStandIn();
        logFile = "log-" + UUID.randomUUID();
        stub.put(logFile, "0772123456__test", JMT_GoogleDriveUploader.logsFolderID, "USER_ID~~~0772123456__test".getBytes());
        JMT_DB db = new JMT_DB(RuntimeEnvironment.getApplication());
        db.createTable("JMT_SETTINGS", new String[]{"SETTING", "VALUE"}, new String[]{"TEXT", "TEXT"}, true);
        db.addDefaultSettings(new String[]{"TEL_NO", "LOGS_FILE_ID"}, new String[]{"0772123456", logFile});
        return stub;
    }

    static MainActivity startApp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper (and the app's threads meanwhile) until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static Fragment shown(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && fragment.getId() == R.id.fragment_container) return fragment;
        }
        return null;
    }

    /** Taps row position of the shown list, once it is there. */
    static void tapRow(MainActivity activity, int listId, int position) throws InterruptedException {
        waitUntil(() -> row(activity, listId, position) != null);
        row(activity, listId, position).itemView.performClick();
    }

    static RecyclerView.ViewHolder row(MainActivity activity, int listId, int position) {
        Fragment fragment = shown(activity);
        RecyclerView list = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(listId);
        return list == null ? null : list.findViewHolderForAdapterPosition(position);
    }
}
