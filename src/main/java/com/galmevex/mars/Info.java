/*
 * Shows a long toast as soon as it is constructed. The AsyncTask does no background work, and its
 * onPostExecute, which AsyncTask runs on the main thread, shows the text.
 */
package com.galmevex.mars;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

public class Info
{

   Context context;
   String otherInfo;
   Exception ex;

   // declaring asyncTask class and creating variable

    public Info(String otherInfo, Exception exception, Context context) {
        this.context = context;

        if(exception != null)
        {
            // With an exception, the text is its toString, a space, then otherInfo.
            // DataTypesManager passes "", so its toasts end in a space.
            this.otherInfo = exception.toString() + " " + otherInfo;
        }
        else
        {
            this.otherInfo = otherInfo;
        }

        MyTask myTask = new MyTask();
        myTask.execute();

    }

    public class MyTask extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object[] objects) {
                return null;
            }

            @Override
            protected void onPostExecute(Object o)
            {
                super.onPostExecute(o);
                Toast.makeText(context, otherInfo, Toast.LENGTH_LONG).show();
            }
        }


}
