/*
 * Hosts one fragment container with a search bar, a back arrow and a scrolling ticker. onCreate
 * prepares the local database's system tables and default settings from assets, reads the ticker
 * text from JMT_SETTINGS, and then shows StartFragment. A submitted search shows an
 * ItemListFragment over the current fragment and logs the query to a Drive text file from a worker
 * thread. Back closes the app from top-level screens and otherwise pops the fragment back stack.
 */
package com.galmevex.gpe2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galmevex.mars.Info;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.StringTokenizer;

public class MainActivity extends AppCompatActivity {
    JMT_DB db;
    ProgressBar progressBar;
    private SearchView searchView;
    /**
     * When true, pressing back on CategoryFragment closes the app instead of popping the stack.
     */
    boolean limited=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.globalProgressBar);
        TextView ticker = findViewById(R.id.ticker);
        // A marquee TextView scrolls only while it is selected.
        ticker.setSelected(true);
        searchView = findViewById(R.id.search_view);

        findViewById(R.id.back_arrow).setOnClickListener(view -> onBackPressed());


        db = new JMT_DB(MainActivity.this);
        try {
            // If the asset cannot be opened, the IOException skips the default settings and the
            // ticker text too.
            db.createSystemTables(db.getContext().getAssets().open("systemTables.txt"));
            String[] defaultSettings=new String[]{"CATEGORY_DATE","ITEMS_DATE","TOP_CATS_DATE","TEL_NO","LOGS_FILE_ID","VERSION","TICKER"};
            // Paired with the names above by index: VERSION defaults to "bos 1.0", TICKER to an
            // empty string, and the rest to null.
            String[] defaultValuesSettings=new String[]{null,null,null,null,null,"bos 1.0",""};
            db.addDefaultSettings(defaultSettings,defaultValuesSettings);
            String tickerS= db.generalFectherSingle("JMT_SETTINGS","VALUE","SETTING","TICKER");
            ticker.setText(tickerS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadFragment(new StartFragment());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
                System.out.println("submit...................................................");
                // Returning true marks the submit as handled, so SearchView does not perform its
                // default search action.
                loadSearchFragment(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to SearchView's default handling; nothing
                // happens per keystroke.
                return false;
            }
        });
    }


    /**
     * Every call adds a back-stack entry, so back returns to the fragment that was replaced.
     */
    public void loadFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack("one");
        fragmentTransaction.commit();
    }
    public void loadSearchFragment(final String query) { //this method just want to load the fragment, and sending query to start search itself
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);//we hide current fragment due to the fact that the new fragment will be added (not replaced)

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Popping this transaction from the back stack removes the search list and shows the
        // hidden fragment again.
        transaction.hide(currentFragment);
        // The query reaches the list with a "search:" prefix, so "rice" is passed as
        // "search:rice".
        transaction.add(R.id.fragment_container, ItemListFragment.newInstance("search:"+query,""));
        transaction.addToBackStack(null);
        transaction.commit();


        // Drive calls block, so logging runs on its own thread with its own JMT_DB instance. The
        // appended line has the form "Search~~~<date time>~~~<query>".
        new Thread(new Runnable() {
            @Override
            public void run() {
                JMT_DB db=new JMT_DB(MainActivity.this);
                // LOGS_FILE_ID defaults to null in onCreate. Until it is set, the append cannot
                // succeed, and any failure other than IOException or GeneralSecurityException ends
                // in the last, empty catch.
                String driveFileID=db.generalFectherSingle("JMT_SETTINGS","VALUE","SETTING","LOGS_FILE_ID");
                try
                {
                    JMT_GoogleDriveUploader driveUploader = new JMT_GoogleDriveUploader(MainActivity.this);
                    driveUploader.appendToTextFileOnDrive(driveFileID,"Search~~~"+driveUploader.getCurrentDateTime()+"~~~"+query);
                }
                catch (IOException | GeneralSecurityException e) {new Info("network error",null, getApplicationContext());}
                catch (Exception e){}
            }
        }).start();
    }



    /**
     * Unlike a search, this replaces the current fragment instead of hiding it.
     */
    private void openItemList(String cat) {
        ItemListFragment itemListFragment = ItemListFragment.newInstance(cat,"");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, itemListFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Downloads the categories file and splits each line on "~": field 0 is ignored, field 1 is
     * the category and field 2 its translation, inserted into JMT_CATEGORIES. "12~A~B" inserts
     * ("A", "B"). StringTokenizer skips empty fields, so "12~~B" gives only two tokens and inserts
     * nothing. The network I/O blocks, so this must run off the main thread. Rows inserted before
     * an IOException stay in the table.
     */
    public void readCats()
    {
        String urlString =JMT_GoogleDriveUploader.catsDataURL;
        try
        {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    StringTokenizer stk=new StringTokenizer(line,"~");
                    int count=0;
                    String category = null;
                    while(stk.hasMoreTokens())
                    {
                        if(count==0)
                        {
                            String primery_key=stk.nextToken();
                        }
                        else if(count==1)
                        {
                            category=stk.nextToken();
                        }
                        else if(count==2)
                        {
                            String categoryTranslate=stk.nextToken();
                            // Insertion waits for the third field because the category from field
                            // 1 must already be set.
                            db.generalInserter("JMT_CATEGORIES",category,categoryTranslate);
                        }
                        else
                        {
                            // extra fields are skipped
                            stk.nextToken();
                        }
                        count++;
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }
    public void handleBackPressed(){
        // The progress bar is hidden on every back press, including ones that only pop a fragment.
        progressBar.setVisibility(View.GONE);
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // StartFragment, TopCategoyFragment, and CategoryFragment while limited is true count as
        // top-level screens. finishAffinity closes this activity and the ones below it in the
        // task.
        if(currentFragment instanceof StartFragment)
        {
            finishAffinity();
        }
        else if(currentFragment instanceof CategoryFragment&&limited==true)
        {
            finishAffinity();
        }
        else if(currentFragment instanceof TopCategoyFragment)
        {
            finishAffinity();
        }
        else
        {
            // Elsewhere the default handling pops the fragment back stack, undoing the last
            // replace or hide-and-add transaction.
            super.onBackPressed();
        }

    }
}
