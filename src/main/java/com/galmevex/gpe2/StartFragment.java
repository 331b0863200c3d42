/*
 * Shows a start screen with a spinner while a background thread brings the local database up to
 * date, then replaces itself with a category screen. The thread reads stored settings and
 * downloads a version log whose matching lines can clear the limited flag, set a ticker, show
 * messages or end the process. When no TEL_NO setting is stored, it shows a modal dialog and waits
 * for it. It then calls readData for each data table whose remote modification date differs from
 * the stored one. The shared stop flag records any failure, and it blocks later date updates, row
 * deletion and the final screen switch.
 */
package com.galmevex.gpe2;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galmevex.mars.Info;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StartFragment extends Fragment {

    // Define parameter key constants
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // Fragment parameters
    private String mParam1;
    private String mParam2;
    Button button;
    ViewGroup container;
    private  ProgressBar progressBar;
    private  TextView textView;
    private ImageView imageView;
    JMT_DB db;
    String userFile_ID;
    boolean acessOffline = false;
    EditText editText;
    JMT_Dailog dailog= null;
    /**
     * Set to true once the sync thread finishes its checks, even after a failure; a later
     * onViewCreated on the same instance then skips the sync and switches screens at once.
     */
    private boolean hasLoaded = false;
    /**
     * Starts true and is cleared only by a version-log line for the stored version that contains
     * "unlimited" in any case; while false, the top categories are refreshed and
     * TopCategoyFragment is shown instead of CategoryFragment.
     */
    boolean limited = true;
    boolean vpnOff =false;

    /**
     * Raised by any download or security failure here or in readData, and never cleared. Once set,
     * later table refreshes keep their existing rows, stored file dates are not updated, and an
     * error message replaces the final screen switch.
     */
    boolean stop = false;
    public StartFragment() {

    }

    /**
     * The arguments go into the fragment's Bundle so that onCreate can read them back after the
     * system recreates the fragment.
     */
    public static StartFragment newInstance(String param1, String param2) {
        StartFragment fragment = new StartFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // You can now interact with the fragment's views
         progressBar = view.findViewById(R.id.progressBar);
         textView = view.findViewById(R.id.textView);
        imageView = view.findViewById(R.id.detailImageView);
         button = view.findViewById(R.id.circularButton);

       // Hides the host activity's search view, so the host layout must contain a view with this
       // id or the call throws a NullPointerException.
       requireActivity().findViewById(R.id.search_view).setVisibility(View.GONE);
         editText = view.findViewById(R.id.editTextText);

        // A missing or unreadable asset leaves the image empty, because the exception is dropped.
        try {
            InputStream inputStream = view.getContext().getAssets().open("bos2.png");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            imageView.setImageBitmap(bitmap);

        }catch (IOException e){

        }
        if (!hasLoaded) {

            progressBar.setIndeterminate(true);
            // Finishing the activity is the only action the button offers; the failure handlers
            // below make it visible.
            button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    }
            );


            // The VPN notice only informs: both dialog actions are empty, and the sync below
            // starts without waiting for the dialog.
            if (VPNUtil.isVPNActive(getContext())) {
                vpnOff = true;

                TextView t = new TextView(view.getContext());
                t.setPadding(7, 5, 7, 5);
                t.setText("If your using VPN it may slow down the app, disable images or cause network error please turn it off");

                JMT_Dailog dialogFragment = new JMT_Dailog("Info", t, "Ok", "Cancel", new JMT_Dailog.Action() {
                    @Override
                    public void onPostiveClick() {

                    }

                    @Override
                    public void onNegativeClick() {

                    }

                });
                dialogFragment.show(getParentFragmentManager(), "");
            }

            // Runs the network and database work off the main thread. View updates are posted
            // through requireActivity().runOnUiThread, which throws IllegalStateException if the
            // fragment is no longer attached by then.
            Thread syncThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    db = new JMT_DB(view.getContext());


                    try {

                        // Stored modification dates of the three data files; a null or differing
                        // value triggers a refresh of that table below. VERSION selects which
                        // version-log lines apply.
                        String catsDate = db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "CATEGORY_DATE");
                        String topCatsDate = db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "TOP_CATS_DATE");
                        String itemsDate = db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "ITEMS_DATE");
                        String tel_no = db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "TEL_NO");
                        String version = db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "VERSION");


                        userFile_ID = db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "LOGS_FILE_ID");
                        JMT_GoogleDriveUploader uploader = new JMT_GoogleDriveUploader(db.getContext());


                        // Each log line is split on "~": field 0 is a version, field 1 an expiry
                        // date in yyyy-MM-dd, field 4 a ticker text and field 5 a message. Only
                        // lines whose field 0 equals the stored VERSION take effect.
                        List<String> logs =uploader.readURLData(uploader.versionDataURL);
                        // A null log counts as a download failure and sets stop, so the TEL_NO
                        // dialog is skipped. The login record and the file-date checks below still
                        // run, but without row deletions or date updates.
                        if(logs == null){
                            Info info = new Info("network error", null, view.getContext());
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textView.setText("Data update failure");
                                    textView.setTextColor(Color.parseColor("#FF0000"));
                                    progressBar.setVisibility(View.GONE);

                                    button.setVisibility(View.VISIBLE);

                                }

                            });
                            stop = true;
                        }

                        if (logs != null) {
                            for (String log : logs) {
                                // The "unlimited" and "expired" tests search the whole line, not a
                                // single field; "unlimited" is matched in any case and "expired"
                                // only in lowercase.
                                String vs = log.split("~")[0];
                                if (vs.equals(version) && log.toLowerCase().contains("unlimited")) {
                                    limited = false;
                                    // Requires the host activity to be MainActivity; the cast
                                    // throws ClassCastException otherwise.
                                    MainActivity activity = (MainActivity) getActivity();
                                     activity.limited = false;

                                }else if(vs.equals(version)){
                                    if(log.toUpperCase().contains("VPN_OFF")){

                                    }
                                }
                                // A length above 4 means at least five fields. The ticker is saved
                                // in JMT_SETTINGS under TICKER and shown in the activity's ticker
                                // view.
                                if (vs.equals(version) && log.split("~").length > 4) {
                                    final String ticker = log.split("~")[4];
                                    db.generalUpdater("JMT_SETTINGS", "VALUE", ticker, new String[]{"SETTING"}, new String[]{"TICKER"});
                                    requireActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            TextView textView1 = requireActivity().findViewById(R.id.ticker);
                                            textView1.setText(ticker);
                                        }
                                    });

                                }
                                // System.exit ends the process as soon as the Info object is
                                // built, so nothing later in this loop or thread runs.
                                if (log.contains("expired") && vs.equals(version)) {
                                    Info info = new Info( "Please download new app version", null, requireActivity().getApplicationContext());
                                    System.exit(0);

                                }
                                // A message containing "important" in any case is shown in a
                                // JMT_Dailog, and only the lowercase word is removed from the
                                // shown text. Any other message is handed to Info.
                                if (vs.equals(version) && log.split("~").length > 5) {
                                    String msg = log.split("~")[5];
                                    if (!msg.toLowerCase().contains("important")) {
                                        Info info = new Info(msg, null, requireActivity().getApplicationContext());
                                    } else {
                                        TextView t = new TextView(view.getContext());
                                        t.setPadding(5, 5, 5, 5);
                                        t.setText(msg.replace("important", ""));
                                        JMT_Dailog messageDialog = new JMT_Dailog("Info", t, "Ok", "Cancel", new JMT_Dailog.Action() {
                                            @Override
                                            public void onPostiveClick() {

                                            }

                                            @Override
                                            public void onNegativeClick() {

                                            }

                                        });
                                        messageDialog.show(getParentFragmentManager(), "");

                                    }
                                }
                                // Uses the whole days returned by getVersionTimeToExpire: 1 to 19
                                // gives a warning, and 0 or less exits. Because the count is
                                // truncated, a date less than a day ahead already yields 0. An
                                // unparseable date field ends this thread with a RuntimeException
                                // before hasLoaded is set.
                                if (vs.equals(version)) {
                                    try {
                                        long daysTo = getVersionTimeToExpire(log.split("~")[1]);
                                        if (daysTo < 20 && daysTo > 0) {
                                            Info info = new Info("This app version will expire in :" + daysTo, null, view.getContext());
                                        }
                                        if (daysTo <= 0) {
                                            Info info = new Info( "Please install updated app version :" + daysTo, null, requireActivity().getApplicationContext());
                                            System.exit(0);

                                        }

                                    } catch (ParseException e) {
                                        throw new RuntimeException(e);
                                    }
                                }

                            }
                        }
                        // With no stored TEL_NO and no failure so far, this thread shows
                        // MyModalDialogFragment on the UI thread. It then blocks until the latch
                        // handed to that dialog reaches zero; the dialog also receives the
                        // uploader, progress bar and text view.
                        if (!stop && tel_no == null) {
                            CountDownLatch latch = new CountDownLatch(1);

                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    progressBar.setIndeterminate(false);
                                    MyModalDialogFragment modalDialogFragment = new MyModalDialogFragment(StartFragment.this, uploader, progressBar, textView, latch);
                                    modalDialogFragment.show(requireActivity().getSupportFragmentManager(), "");

                                }
                            });

                            try {
                                latch.await();
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        // The login record "LOGIN~~~time~~~version" is appended on its own thread
                        // and any exception is dropped, so it neither delays nor fails the sync.
                        Thread userLogThread = new Thread(new Runnable( ) {
                            @Override
                            public void run() {
                                try {
                                    uploader.appendToTextFileOnDrive( userFile_ID, "LOGIN" + "~~~" + uploader.getCurrentDateTime()+"~~~"+version);
                                } catch (Exception e) {
                                }
                            }
                        });
                        userLogThread.start();
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                editText.setText(tel_no);
                            }
                        });

                        // A table is refreshed when no date is stored or the stored date differs
                        // from the remote one. The new date is stored only if stop is still clear,
                        // so a failed refresh is tried again on the next start.
                        String catsFileDate = uploader.getFileLastModifiedDate(uploader.catsDataFile_id);
                        String itemsFileDate = uploader.getFileLastModifiedDate(uploader.itemsDataFile_id);
                        // check in top categories
                        if(!limited) {
                            // Top categories are fetched only when the version log has cleared
                            // limited.
                            String topCatsFileDate = uploader.getFileLastModifiedDate(uploader.topcatsDataFile_id);
                            if (!(topCatsDate != null && topCatsDate.equals(topCatsFileDate))) {
                                readData(uploader.topcatsDataURL, "JMT_TOP_CATEGORIES");
                                if (!stop) db.generalUpdater("JMT_SETTINGS", "VALUE", topCatsFileDate, new String[]{"SETTING"}, new String[]{"TOP_CATS_DATE"});
                            }
                        }

                            // check in categories
                            if (!(catsDate != null && catsDate.equals(catsFileDate))) {
                                readData(uploader.catsDataURL, "JMT_CATEGORIES");
                                if (!stop) db.generalUpdater("JMT_SETTINGS", "VALUE", catsFileDate, new String[]{"SETTING"}, new String[]{"CATEGORY_DATE"});

                            }

                            // check in items
                            if (!(itemsDate != null && itemsDate.equals(itemsFileDate))) {
                                readData(uploader.itemsDataURL, "JMT_ITEMS");
                                if (!stop) db.generalUpdater("JMT_SETTINGS", "VALUE", itemsFileDate, new String[]{"SETTING"}, new String[]{"ITEMS_DATE"});
                            }

                    } catch (IOException e) {
                        // Both handlers report the error, show the exit button and set stop. The
                        // code after them still runs, marking hasLoaded and posting the same
                        // failure message again.
                        Info info = new Info( "network error", null, view.getContext());
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText("Data update failure");
                                progressBar.setVisibility(View.GONE);
                                textView.setTextColor(Color.parseColor("#FF0000"));

                                button.setVisibility(View.VISIBLE);

                            }

                        });
                        stop = true;
                    }catch (GeneralSecurityException e) {
                        Info info = new Info( "network error", null, view.getContext());
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText("Data update failure");
                                progressBar.setVisibility(View.GONE);
                                textView.setTextColor(Color.parseColor("#FF0000"));

                                button.setVisibility(View.VISIBLE);

                            }

                        });
                        stop = true;
                    }

                    hasLoaded = true;
                    // On success, the fragment container gets the top-category screen or the plain
                    // category screen, depending on limited.
                    if (!stop) {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setIndeterminate(false);
                                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();

                                if(!limited) {
                                    TopCategoyFragment topCategoyFragment = new TopCategoyFragment();
                                    transaction.replace(R.id.fragment_container, topCategoyFragment);
                                }else{
                                    CategoryFragment categoryFragment = new CategoryFragment();
                                    transaction.replace(R.id.fragment_container, categoryFragment);
                                }
                                // Commit the transaction
                                transaction.commit();

                            }
                        });
                    }else{
                        Info info = new Info( "network error: Connect to network and restart app", null, requireActivity().getApplicationContext());
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText("Data update failure");
                                progressBar.setVisibility(View.GONE);
                                textView.setTextColor(Color.parseColor("#FF0000"));

                                button.setVisibility(View.VISIBLE);

                            }

                        });
                    }
                }
            });
            syncThread.start();
        }else{
            // Already loaded: screens switch at once, using the limited value this instance kept.
            progressBar.setIndeterminate(true);
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();

            if(!limited) {
                TopCategoyFragment topCategoyFragment = new TopCategoyFragment();
                transaction.replace(R.id.fragment_container, topCategoyFragment);
            }else{
                CategoryFragment categoryFragment = new CategoryFragment();
                transaction.replace(R.id.fragment_container, categoryFragment);
            }
            // Commit the transaction
            transaction.commit();
        }
    }

    /**
     * Downloads a "~"-separated file into tableName. On each line, token 0 is ignored, token 1 is
     * a comma-separated column list, and token 2 holds comma-separated values whose first entry is
     * the row's IDX. An unknown IDX is inserted with the values as given; a known one is updated
     * with single quotes stripped from each value. For example, "r~IDX,NAME~7,Tea" inserts or
     * updates row 7. Afterwards, rows whose IDX did not appear are deleted unless stop is set.
     */
    public void readData(String dataURL, String tableName) {

        List<String> idx = new ArrayList<>();
        List<String> existingIds = new ArrayList<>();
        try {
            URL url = new URL(dataURL);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(3000); // 3 seconds
            connection.setReadTimeout(8000); // 8 seconds

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // StringTokenizer drops empty tokens, so "a~~b" yields two tokens, and an empty
                // field moves each later field down one slot.
                StringTokenizer st = new StringTokenizer(line, "~");
                int tokenCount = 0;
                String fields = null;
                while (st.hasMoreTokens()) {
                    if (tokenCount == 0) st.nextToken();
                    else if (tokenCount == 1) fields = st.nextToken();
                    else if (tokenCount == 2) {
                        String values = st.nextToken();
                        String _id = values.split(",")[0];
                        idx.add(_id);
                        if (db.generalSingleFetcher(tableName, new String[]{"IDX"}, new String[]{_id}, "IDX") == null)
                            db.generalInserter(tableName, fields, values);
                        else db.generalUpdater(tableName, fields.split(","), values.replaceAll("'", "").split(","), new String[]{"IDX"}, new String[]{_id});
                    } else st.nextToken(); // skip any extra fields
                    tokenCount++;
                }

            }

        } catch (IOException e) {
            // Read failures, connection failures and bad URLs all end in the same state: failure
            // text, exit button shown and stop set. The table is then still listed, but no rows
            // are deleted.
            Info info = new Info("network error", null, requireActivity().getApplicationContext());
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textView.setText("Data update failure");
                    progressBar.setVisibility(View.GONE);
                    textView.setTextColor(Color.parseColor("#FF0000"));

                    button.setVisibility(View.VISIBLE);

                }

            });
            stop = true;
            e.printStackTrace();
        }
        } catch (MalformedURLException e) {
            Info info = new Info("network error", null, requireActivity().getApplicationContext());
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textView.setText("Data update failure");
                    progressBar.setVisibility(View.GONE);
                    textView.setTextColor(Color.parseColor("#FF0000"));

                    button.setVisibility(View.VISIBLE);

                }

            });
            stop = true;
        }catch (IOException e) {
            Info info = new Info( "network error", null, requireActivity().getApplicationContext());
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textView.setText("Data update failure");
                    progressBar.setVisibility(View.GONE);
                    textView.setTextColor(Color.parseColor("#FF0000"));

                    button.setVisibility(View.VISIBLE);

                }

            });
            stop = true;
        }
        // Stored ids are read as integers and turned back into decimal strings. They match
        // downloaded ids only when those are written the same way: "7" matches, but "07" does not.
        Cursor tableCursor = db.generalFetcher(tableName);

        while (tableCursor.moveToNext()) {
            int columnIndex = tableCursor.getColumnIndexOrThrow("IDX");
            int id = tableCursor.getInt(columnIndex);
            existingIds.add(String.valueOf(id));
        }
        tableCursor.close();
        for (String inDb_idx: existingIds){
            // after a failed read the file's ids are incomplete: keep the rows
            if(!stop && !idx.contains(inDb_idx)){
                db.generalDeleter(tableName, new String[]{"IDX"}, new String[]{String.valueOf(inDb_idx)});
            }
        }
    }

    /**
     * Keeps only digits, rewrites a leading 256 as 0, and accepts only "07" followed by eight
     * digits; anything else returns null. For example, "+256 712-345-678" becomes "256712345678"
     * and then "0712345678", which is returned, while "712345678" returns null.
     */
    public String formatUgandanNumber(String input )  {
        // Remove any whitespace or special characters
        input = input.replaceAll("\\D+", "");

        // Check for the country code and format accordingly
        if (input.startsWith("256")) {
            input = "0" + input.substring(3);
        }

        // Check if the number is valid
        if (input.matches("07\\d{8}")) {
            return input;
        }

        return null;
    }

    /**
     * Parses expectedDate as midnight in the default time zone and returns the whole days from now
     * until then, truncated toward zero. Checked at 10:00, a date two days ahead is 38 hours away,
     * which gives 1; today's date is -10 hours away, which gives 0. Text that does not start with
     * a yyyy-MM-dd date throws ParseException.
     */
    public long getVersionTimeToExpire(String expectedDate) throws ParseException {
// Define the date format
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Get the current date
        Date currentDate = new Date();

        // Define the date you want to subtract
        String dateToSubtractStr = expectedDate;  // Expected date

        // Parse the date string into a Date object
        Date dateToSubtract = dateFormat.parse(dateToSubtractStr);

        long diffInMillies =   dateToSubtract.getTime() - currentDate.getTime();
        long diffInDays = TimeUnit.MILLISECONDS.toDays(diffInMillies);
        return diffInDays;
    }
}
