/*
 * Shows long toasts through one reusable object. Each show overload sets the text and starts a new
 * AsyncTask that does no work, whose onPostExecute displays the text on the main thread.
 */
package com.galmevex.mars;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

public class Info2
{


   Context context;
   String info;
   Exception ex;

   // declaring asyncTask class and creating variable

    public Info2(Context context)
    {
        this.context = context;
    }

    public void show(String info)
    {
        this.info = info;
        MyTask myTask = new MyTask();
        myTask.execute();

    }

    public void show(Exception exception)
    {
        this.info =  exception.toString();

        MyTask myTask = new MyTask();
        myTask.execute();
    }

    public void show(Exception exception,String moreInfo)
    {
        // No separator is added between the exception text and moreInfo.
        this.info =  exception.toString() + moreInfo;

        MyTask myTask = new MyTask();
        myTask.execute();
    }

    public class MyTask extends AsyncTask
        {
            /**
             * Captured when the task is created, so a later show call that changes info does not
             * alter a toast still pending.
             */
            final String text = info;

            @Override
            protected Object doInBackground(Object[] objects) {
                return null;
            }

            @Override
            protected void onPostExecute(Object o)
            {
                super.onPostExecute(o);
                Toast.makeText(context,text, Toast.LENGTH_LONG).show();
            }
        }


}
