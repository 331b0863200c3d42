/*
 * Runs the app as a manual harness: startDriveStandIn redirects the Drive URL fields to the local
 * DriveStub, and start builds MainActivity and then, for each step from the steps property, calls
 * perform and show. perform acts on the showing dialog's window when there is one, and otherwise
 * on the activity's. show advances the main looper until the visible text stops changing, prints
 * it with any new toast, started activity or finishing state, and renders the activity with the
 * dialog centred over it into a PNG. The toasts field carries over between show calls, so each
 * toast is reported once.
 */
package com.galmevex.gpe2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.squareup.picasso.PicassoProvider;

import drivestub.DriveStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: starts the Drive stand-in (stubs/) and points the app's Drive settings at it, runs
 * the real MainActivity in Robolectric (the host), lets it settle, prints the texts on the screen
 * (and of a shown dialog) and saves target/start.png. Run it with
 * mvn -q test -Dtest=StartApp
 * A user's steps may follow, each then settled, printed and saved (target/start-N.png):
 * -Dsteps="type 0772123456; tap Register; tap Phones; search galaxy; tap detailImageView; back; tap Call; allow"
 * (tap: the view with that text or id; type: into the shown text field; allow: grant the asked permission).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private MainActivity activity;
    /**
     * How many toasts show has already reported; only a higher count prints the latest one.
     */
    private int toasts;

    /** Starts the Drive stand-in once and points the app's Drive root and data URLs at it. */
    public static DriveStub startDriveStandIn() throws Exception {
        DriveStub stub = DriveStub.start(DriveStub.PORT);
        JMT_GoogleDriveUploader.driveRootURL = stub.url();
        JMT_GoogleDriveUploader.versionDataURL = stub.downloadUrl(JMT_GoogleDriveUploader.versionFileID);
        JMT_GoogleDriveUploader.catsDataURL = stub.downloadUrl(JMT_GoogleDriveUploader.catsDataFile_id);
        JMT_GoogleDriveUploader.topcatsDataURL = stub.downloadUrl(JMT_GoogleDriveUploader.topcatsDataFile_id);
        JMT_GoogleDriveUploader.itemsDataURL = stub.downloadUrl(JMT_GoogleDriveUploader.itemsDataFile_id);
        return stub;
    }

    @Test
    public void start() throws Exception {
        startDriveStandIn();
        // Picasso's default instance takes its context from PicassoProvider, which is set up here
        // before the activity can load any image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("start", "target/start.png");
        // An unset property gives one empty step, which is skipped; PNG numbers follow the
        // position in the list, so skipped blanks still use up a number.
        String[] steps = System.getProperty("steps", "").split(";");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i].trim();
            if (step.isEmpty()) continue;
            // The first word is the action and the rest, spaces kept, is the argument; a one-word
            // step such as back gets an empty argument.
            perform(step.split(" ", 2)[0], step.contains(" ") ? step.split(" ", 2)[1] : "");
            show(step, "target/start-" + (i + 1) + ".png");
        }
    }

    private void perform(String action, String argument) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
        if (action.equals("tap")) {
            // The argument is tried first as a resource id name, where 0 means no such id, then as
            // a view's exact text.
            int id = activity.getResources().getIdentifier(argument, "id", activity.getPackageName());
            View view = id != 0 ? root.findViewById(id) : null;
            // From the match, climbs the parents to the first view with a click listener, so
            // tapping a row's label clicks the row.
            for (view = view != null ? view : find(root, argument); view != null && !view.hasOnClickListeners(); ) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view == null) throw new AssertionError("nothing to tap: " + argument);
            view.performClick();
        } else if (action.equals("type")) {
            // Typing goes into the first shown EditText found depth-first.
            find(root, null).setText(argument);
        } else if (action.equals("search")) {
            ((SearchView) activity.findViewById(R.id.search_view)).setQuery(argument, true);
        } else if (action.equals("back")) {
            activity.onBackPressed();
        } else if (action.equals("allow")) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The grant is made on the application and also reported for every asked permission,
            // as if the user allowed all of them.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        } else {
            throw new AssertionError("unknown step: " + action);
        }
    }

    /** The shown TextView with this text, or with text null the first shown EditText. */
    private static TextView find(View view, String text) {
        // Hidden views and their children are skipped; the search is depth-first, so the first
        // match in child order wins.
        if (!view.isShown()) return null;
        if (view instanceof TextView && (text == null ? view instanceof EditText : text.equals(((TextView) view).getText().toString()))) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Idles the main looper until the screen's texts stay the same for 3 s, then prints and saves it. */
    private void show(String title, String png) throws Exception {
        String shown = "";
        long quietSince = System.currentTimeMillis();
        long end = System.currentTimeMillis() + 60_000;
        // Ends after 60 s at most, or once the text has stayed the same for 3 s: a change at 1 s
        // ends the loop near 4 s.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 3000) {
            // Each pass advances the main looper by 100 ms and sleeps 50 ms of real time, giving
            // work on other threads time to post its results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            String now = screenText();
            if (!now.equals(shown)) {
                shown = now;
                quietSince = System.currentTimeMillis();
            }
        }
        System.out.println("== " + title + " ==\n" + shown);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Reading the next started activity also removes it, so each one is printed only once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) System.out.println("started: " + started.getAction() + " " + started.getData());
        if (activity.isFinishing()) System.out.println("the app has closed");
        View root = activity.getWindow().getDecorView();
        // The dialog has its own window, so it is drawn separately onto the same bitmap, centred
        // by half the size difference: a 1080-wide root and an 800-wide dialog shift it by 140
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog() != null) {
            View dialogView = dialog().getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The PNG is written at quality 100, a value PNG ignores because it is lossless.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png);
    }

    /**
     * The latest dialog counts only while it is showing, so a dismissed one is neither tapped,
     * printed nor drawn.
     */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private String screenText() {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        if (dialog() != null) {
            // The marker makes a dialog's appearance change the text, which restarts show's quiet
            // timer.
            text.append("-- dialog --\n");
            collect(dialog().getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) return;
        // Only shown TextViews with text are added, one per line, in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
