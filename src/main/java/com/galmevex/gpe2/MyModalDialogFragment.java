/*
 * Shows a modal registration dialog that asks for a mobile number and, once StartFragment's
 * formatting check accepts it, records it on a worker thread. The worker creates a file through
 * the uploader in its logs folder and writes the number and the new file's ID into the
 * JMT_SETTINGS table. It then stores the ID on the fragment, and on the UI thread updates the
 * caller's progress bar and text view and closes the dialog. Last, it counts down the latch. All
 * of these collaborators come in only through the five-argument constructor.
 */
package com.galmevex.gpe2;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galmevex.mars.Info;

import java.util.concurrent.CountDownLatch;

public class MyModalDialogFragment extends DialogFragment {

    /**
     * Supplies formatUgandanNumber, whose null result marks a number as rejected, and the db and
     * userFile_ID fields that a successful registration writes.
     */
    StartFragment fragment;
    TextView textView;
    /**
     * Counted down once, only after both settings rows are written and the file ID is stored;
     * nothing in this class waits on it.
     */
    CountDownLatch latch;
    ProgressBar progressBar;
    JMT_GoogleDriveUploader uploader;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (fragment == null) dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("");
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.register, null);
        EditText editText = dialogView.findViewById(R.id.editTextText2);
        TextView messageView = dialogView.findViewById(R.id.textView2);

        // Html.fromHtml with a flags argument exists from API 24 (N); older releases have only the
        // one-argument form, which FROM_HTML_MODE_LEGACY matches.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            String from = "<center><h1><font color='green' size='5'><b>REGISTRATION</b></font></h1></center><h2><font size='2'>Please provide us with your valid <b>Mobile number</b> as this helps us in notification, transactions, and promotional gifts.</font></h2>";
            messageView.setText(Html.fromHtml(from, Html.FROM_HTML_MODE_LEGACY));
        } else {
            String from = "<center><h1><font color='green' size='5'><b>REGISTRATION</b></font></h1></center><h2><font size='2'>Please provide us with your valid <b>Mobile number</b> as this helps us in notification, transactions, and promotional gifts.</font></h2>";
            messageView.setText(Html.fromHtml(from));
        }
        builder.setView(dialogView);
        // No listener is given here because AlertDialog's own button handling would dismiss the
        // dialog on every click; the real handler is attached to the Button once the dialog is
        // shown.
        builder.setPositiveButton("Register", null);

        // Cancel ends the whole process through System.exit, not just the dialog.
        builder.setNegativeButton("Cancel", (dialog, which) -> {System.exit(0);});

        AlertDialog dialog = builder.create();

        // Set a custom click listener for the positive button
        dialog.setOnShowListener(dialogInterface -> {
            // The dialog's buttons exist only once it has been shown, which is why they are
            // fetched inside the show listener.
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            positiveButton.setOnClickListener(view -> {
                // Reject an empty or invalid number

                if (editText.getText().toString().trim().isEmpty()){
                    editText.setBackgroundColor(Color.RED);
                }
                else{
                    // The number is formatted again from the current text at each use below, so
                    // the stored value, the file name and this check all come from the same
                    // formatting.
                    if (fragment.formatUgandanNumber(editText.getText().toString()) == null){
                        editText.setBackgroundColor(Color.RED);
                    }
                    else{
                        // Both buttons stay disabled while the worker thread runs, so the dialog
                        // cannot be resubmitted or cancelled during the upload; a failure enables
                        // them again.
                        positiveButton.setEnabled(false);
                        negativeButton.setEnabled(false);
                        Info info = new Info("please wait as we update your info this may take seconds.", null, getContext());
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception from the upload or the updates ends in a "network
                                // error" message. The latch is then not counted down, and both
                                // buttons are enabled again so that the user can retry or cancel.
                                try {
                                    // The file's name is the formatted number, two underscores and
                                    // the device's ANDROID_ID, for example N__A; its content is
                                    // that same text after USER_ID~~~, for example USER_ID~~~N__A.
                                    String file_ID = uploader.creatFile(fragment.formatUgandanNumber(editText.getText().toString()) +"__"+ Settings.Secure.getString(dialogView.getContext().getContentResolver(), Settings.Secure.ANDROID_ID),
                                            "USER_ID~~~"+fragment.formatUgandanNumber(editText.getText().toString())+"__"+Settings.Secure.getString(dialogView.getContext().getContentResolver(), Settings.Secure.ANDROID_ID),
                                            JMT_GoogleDriveUploader.logsFolderID);
                                    // Each call updates the JMT_SETTINGS row whose SETTING
                                    // matches: TEL_NO gets the formatted number, and LOGS_FILE_ID
                                    // gets the new file's ID.
                                    fragment.db.generalUpdater("JMT_SETTINGS", "VALUE", fragment.formatUgandanNumber(editText.getText().toString()),
                                            new String[]{"SETTING"}, new String[]{"TEL_NO"} );
                                    fragment.db.generalUpdater("JMT_SETTINGS", "VALUE", file_ID,
                                            new String[]{"SETTING"}, new String[]{"LOGS_FILE_ID"} );
                                    // Set before the latch is counted down, so a thread that
                                    // returns from awaiting the latch sees the ID.
                                    fragment.userFile_ID = file_ID;
                                    // View changes must run on the main thread; this runnable is
                                    // only posted, so it may run after the latch below has already
                                    // been counted down.
                                    requireActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setIndeterminate(true);
                                            textView.setTextColor(Color.BLACK);
                                            dialog.dismiss();
                                        }
                                    });
                                    latch.countDown();
                                } catch (Exception e) {
                                    Info info2 = new Info("network error", null, dialogView.getContext());
                                    requireActivity().runOnUiThread(() -> {
                                        positiveButton.setEnabled(true);
                                        negativeButton.setEnabled(true);
                                    });
                                }
                            };
                        });
                        thread.start();
                    }
                }
            });
        });

        return dialog;
    }

    /**
     * The system recreates a shown dialog with this after a rotation or a restore. Its fields are
     * gone then, so it closes; the recreated StartFragment asks again.
     */
    public MyModalDialogFragment() {
    }

    /**
     * Every field is set only here; progressBar and textView are touched only after a successful
     * registration.
     */
    public MyModalDialogFragment(StartFragment fragment, JMT_GoogleDriveUploader uploader, ProgressBar progressBar, TextView textView, CountDownLatch latch) {
        this.fragment = fragment;
        this.latch = latch;
        this.progressBar = progressBar;
        this.textView = textView;
        this.uploader = uploader;
    }
}
