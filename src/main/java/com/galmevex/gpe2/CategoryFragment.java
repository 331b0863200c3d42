/*
 * Shows the subcategories of one top category in a three-column grid, loading them from the
 * JMT_CATEGORIES table on a background thread and posting each row to the UI thread as it is read.
 * Images are cached in the database: a row is downloaded again when it has no stored bytes or its
 * IMAGE_URL differs from the recorded IMAGE_URL2, and a thread pool writes small downloads back.
 * The hasLoaded flag and the shared categories list let a recreated view reuse the data instead of
 * reloading. Tapping a cell hides this fragment under an ItemListFragment and logs the choice from
 * another thread.
 */
package com.galmevex.gpe2;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class CategoryFragment extends Fragment {
    private RecyclerView recyclerView; // Declaring a member variable
    private CategoryAdapter categoryAdapter;
    JMT_DB db;
    String option;
    private ProgressBar progressBar;
    String topCategory = "ELECTRONICS";
    ViewGroup container;
    List<Category> categories = new ArrayList<>();
    /**
     * Three worker threads write downloaded images and their URL back to the database, so the
     * loader thread does not wait on those writes.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * Set when the background load starts, so a view created meanwhile shows the list as it fills
     * instead of starting another load; a failed load clears it again.
     */
    private boolean hasLoaded = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_category, container, false);

        if (getArguments() != null) {
            // getString returns null when the key is absent or newInstance was given null, which
            // overwrites the ELECTRONICS default; the query below checks for that.
            topCategory = getArguments().getString("topCategory");

        }

        // The progress bar belongs to the activity layout, not to this fragment's view, so it is
        // shared with whatever else the activity shows.
        progressBar = requireActivity().findViewById(R.id.globalProgressBar);

        recyclerView = v.findViewById(R.id.recyclerView_categories);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, 8)); // 3 items per row
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // SEARCH VIEW VISIBLE
        requireActivity().findViewById(R.id.search_view).setVisibility(View.VISIBLE);

        if (!hasLoaded) {

            // A reload after a failed attempt may find rows already added by that attempt;
            // clearing here keeps them from appearing twice.
            categories.clear(); // clear the list of categories

            db = new JMT_DB(view.getContext());

            categoryAdapter = new CategoryAdapter(categories, new CategoryClicked(), db, this);
            recyclerView.setAdapter(categoryAdapter);
            hasLoaded = true;

            // Loading runs off the UI thread because it reads the database and downloads images;
            // every change to categories and the adapter is posted back to the UI thread, so the
            // list is only touched there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 100 ms until isAdded is true, since requireActivity below throws
                    // while the fragment has no activity.
                    while (!isAdded()) { // Wait until the fragment is added to an Activity
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    try {

                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        });

                        Cursor cursor;
                        // A null topCategory is replaced by ELECTRONICS before querying
                        // JMT_CATEGORIES.
                        if (topCategory == null)
                            cursor = db.generalFetcher("JMT_CATEGORIES", new String[]{"SUB_CATEGORY"}, new String[]{"ELECTRONICS",}, "CATEGORY");
                        else
                            cursor = db.generalFetcher("JMT_CATEGORIES", new String[]{"SUB_CATEGORY"}, new String[]{topCategory}, "CATEGORY");

                        while (cursor.moveToNext()) {
                            String category = cursor.getString(cursor.getColumnIndex("CATEGORY"));
                            String image_url = cursor.getString(cursor.getColumnIndex("IMAGE_URL"));
                            int record_id = cursor.getInt(cursor.getColumnIndex("RECORD_ID"));
                            byte[] data = cursor.getBlob(cursor.getColumnIndex("NEW_IMAGE"));
                            String image_URL2 = cursor.getString(cursor.getColumnIndex("IMAGE_URL2"));
                            Category categoryClass = new Category(category, image_url, record_id, data, image_URL2);
                            // Download again when there is no cached image or the image URL changed
                            if (categoryClass.getData() == null || !TextUtils.equals(categoryClass.getImageURL(), categoryClass.getUrl2())) {
                                // The download runs on this loader thread, row by row, before the
                                // row is shown; a failed download returns null, so that cell shows
                                // no image.
                                byte[] data2 = getImageData(categoryClass.getImageURL());
                                categoryClass.setData(data2);
                                executorService.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (data2 != null) {
                                            // Only images under 60 * 1024 = 61440 bytes are
                                            // cached: a 50000-byte image is stored with IMAGE_URL2
                                            // set to its URL and reused next time, while a
                                            // 70000-byte one is shown now but downloaded again on
                                            // every load.
                                            if (data2.length < 60 * 1024) { // UPDATE IF NOT TOO BIG
                                                db.updateImage(categoryClass.getRecord_id(), data2, "JMT_CATEGORIES", "NEW_IMAGE");
                                                db.generalUpdater("JMT_CATEGORIES", "IMAGE_URL2", categoryClass.getImageURL(), new String[]{"RECORD_ID"}, new String[]{String.valueOf(categoryClass.getRecord_id())});
                                            }
                                        }
                                    }
                                });
                            }

                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    categories.add(categoryClass);
                                    // The item was just appended, so its position is size - 1; the
                                    // third row posted lands at position 2.
                                    categoryAdapter.notifyItemInserted(categories.size() - 1);
                                }
                            });
                        }
                        cursor.close();

                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Clearing the flag lets the next onViewCreated start a fresh load; the
                        // progress bar is hidden through post because this code runs off the UI
                        // thread.
                        hasLoaded = false;
                        progressBar.post(() -> progressBar.setVisibility(View.GONE));
                    }
                }
            }).start();
        } else {
            // A recreated view gets a new adapter over the same list; rows still arriving from a
            // running load notify this new adapter, since the loader reads the categoryAdapter
            // field each time.
            categoryAdapter = new CategoryAdapter(categories, new CategoryClicked(), db, this);
            recyclerView.setAdapter(categoryAdapter);
        }
    }

    public class CategoryClicked implements CategoryAdapter.OnCategoryClickListener {

        @Override
        public void onCategoryClick(String category) {
            progressBar.setVisibility(View.GONE);
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            // Hiding instead of replacing keeps this fragment's view and list alive, and
            // addToBackStack lets Back reverse both the hide and the add.
            transaction.hide(CategoryFragment.this);
            // The category name is passed with a "category:" prefix together with the current top
            // category.
            transaction.add(R.id.fragment_container, ItemListFragment.newInstance("category:" + category, topCategory));
            transaction.addToBackStack(null);
            transaction.commit();

            // The log write runs on its own thread with its own JMT_DB after the transaction is
            // committed, and failures inside the try are ignored, so logging does not hold up
            // navigation.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JMT_DB db = new JMT_DB(getContext());
                    String id = db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "LOGS_FILE_ID");
                    try {

                        JMT_GoogleDriveUploader uploader = new JMT_GoogleDriveUploader(getContext());
                        // The line has the form CATEGORY~~~<date time>~~~<name> and goes to the
                        // file whose id is stored under LOGS_FILE_ID in JMT_SETTINGS.
                        uploader.appendToTextFileOnDrive(id, "CATEGORY~~~" + uploader.getCurrentDateTime() + "~~~" + category);

                        db.database.close();
                    } catch (Exception e) {

                    }
                }
            }).start();

        }
    }

    /**
     * Reads the whole response into memory in 8192-byte chunks; any IOException, including a
     * malformed URL or a connection not made within 1000 ms, yields null instead of an exception.
     */
    public byte[] getImageData(String imageUrl) {

        try {
            URL url = new URL(imageUrl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(1000);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[8192];
            InputStream inStream = urlConnection.getInputStream();

            while ((nRead = inStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            inStream.close();
            byte[] bytes = buffer.toByteArray();
            buffer.close();

            return bytes;
        } catch (IOException e) {
            return null;
        }

    }

    /**
     * Unlike getImageData, this requires HTTPS (the cast fails for other schemes), adds a 5000 ms
     * read timeout and throws on failure; the connection is disconnected whether or not reading
     * succeeds.
     */
    public static byte[] downloadImage(String imageUrl) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(imageUrl).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.connect();

        try (InputStream inputStream = connection.getInputStream(); ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            return byteArrayOutputStream.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stores the top category in the arguments bundle, which onCreateView reads back.
     */
    public static CategoryFragment newInstance(String topCategory) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString("topCategory", topCategory);
        fragment.setArguments(args);
        return fragment;
    }

}
