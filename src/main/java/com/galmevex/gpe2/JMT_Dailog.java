/*
 * Shows a non-cancelable AlertDialog with a message, a custom view and two buttons, and forwards
 * each button click to the Action passed to the constructor.
 */
package com.galmevex.gpe2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

public  class JMT_Dailog extends DialogFragment {
    String title;
    String negativeText,postiveText;
    Action action ;
    View view;
    // the system recreates a shown dialog with this after a rotation or a restore; its title, view and action are gone then, so it closes
    public JMT_Dailog() {
    }
    public JMT_Dailog(String title,View view,String postiveText,String negativeText,Action action) {
        this.title = title;
        this.view=view;
        this.negativeText = negativeText;
        this.postiveText = postiveText;
        this.action =action;
    }
    @Override
    public android.app.AlertDialog onCreateDialog(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (action == null) dismiss();
        android.app.AlertDialog.Builder builder =new android.app.AlertDialog.Builder(getActivity());
        // title is shown as the message body, not as the dialog's title bar.
        builder.setMessage(title).setView(view).setPositiveButton(postiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.onPostiveClick();
            }
        }).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.onNegativeClick();
            }
        });
        android.app.AlertDialog alertDialog=builder.create();
        // Back presses and outside touches do not close it, so only the two buttons end the
        // dialog; AlertDialog dismisses itself after either click.
        setCancelable(false);
        return alertDialog;
    }
    /**
     * The owner implements these: onPostiveClick runs for the positive button and onNegativeClick
     * for the negative one.
     */
    public interface Action{
        void onPostiveClick();
        void onNegativeClick();
    }
}
