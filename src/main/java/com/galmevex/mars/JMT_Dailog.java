/*
 * Shows an AlertDialog with the given text, a custom view and two buttons whose clicks go to an
 * Action callback.
 */
package com.galmevex.mars;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

public class JMT_Dailog extends DialogFragment  {


    String title;
    View view;
    String postiveText,negativeText;
    Action action;


    // the system recreates a shown dialog with this after a rotation or a restore; its title, view and action are gone then, so it closes
    public JMT_Dailog(){
    }

    public JMT_Dailog(String title, View view, String postiveText,String negativeText,Action action){
        this.title=title;
        this.view=view;
        this.negativeText=negativeText;
        this.postiveText=postiveText;
        this.action=action;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(action==null) dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The title string is set as the message, not the dialog title, so it shows as body text
        // above the view.
        builder.setMessage(this.title)
                .setView(view)
                .setPositiveButton(postiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                         action.onPostiveClick();
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    action.onNegativeClick();
                    }
                });
        return builder.create();
    }


    /**
     * Callbacks for the two buttons; AlertDialog closes itself after either click, so
     * implementations need not dismiss it.
     */
    public interface Action{
         public void onPostiveClick();

        public void onNegativeClick();

    }

}
