/*
 * Shows the top categories as a three-column grid, loading them once from the JMT_TOP_CATEGORIES
 * table on a background thread. A row's image is downloaded again when the row has no stored image
 * or its stored image came from a different URL. The new bytes are shown at once and written back
 * to the table on a small thread pool. The finished list is kept in loadedCategories, so a
 * recreated view reuses it without touching the database. Tapping a category hides this fragment
 * under a CategoryFragment on the back stack and appends a record of the tap through
 * JMT_GoogleDriveUploader.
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
import androidx.annotation.Nullable;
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

public class TopCategoyFragment extends Fragment
{
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TopCategoryAdapter categoryAdapter;
    /**
     * Runs the database writes for downloaded images, so the loading thread's row loop does not
     * wait on them.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(3);

    ViewGroup container ;
    /**
     * Becomes true only after the adapter update was posted to the UI thread. It decides whether
     * onViewCreated loads from the database or reuses loadedCategories.
     */
    private boolean hasLoaded = false;
    /** The list of the last finished load, which a recreated view shows again. */
    List<TopCategory> loadedCategories = new ArrayList<>();
    /**
     * Assigned on the loading thread and handed to every adapter built here, including the
     * reused-list path.
     */
    JMT_DB db ;
    public TopCategoyFragment()
    {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_top_categoy, container, false);
        // Looked up in the host activity's layout, not in this fragment's view.
        progressBar = requireActivity().findViewById(R.id.globalProgressBar);

        recyclerView = view.findViewById(R.id.recyclerView_topCategories);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),3));
        // The decoration's span count has to match the layout manager's three columns for the
        // spacing to line up with the grid.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, 8)); // spanCount=3, spacing=8
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // adjusting ui
        requireActivity().findViewById(R.id.search_view).setVisibility(View.VISIBLE);


        // Filled only on the loading thread and handed to the adapter after the loop ends, so the
        // UI thread never sees a half-built list.
        List<TopCategory>categories = new ArrayList<>();



        if(!hasLoaded)
        {
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // Polls every 100 ms until the fragment is attached, because the later
                    // requireActivity call needs an attached fragment. An interrupt becomes a
                    // RuntimeException that ends this thread.
                    while(!isAdded())
                    {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    db = new JMT_DB(view.getContext());

                    Cursor cursor =  db.generalFetcher("JMT_TOP_CATEGORIES","SORTER",true);

                    while (cursor.moveToNext()) {


                        String name = cursor.getString(cursor.getColumnIndex("CATEGORY"));
                        String imageUrl = cursor.getString(cursor.getColumnIndex("IMAGE_URL"));
                        int recordId = cursor.getInt(cursor.getColumnIndex("RECORD_ID"));
                        byte[] data = cursor.getBlob(cursor.getColumnIndex("NEW_IMAGE"));
                        String imageUrl2 = cursor.getString(cursor.getColumnIndex("IMAGE_URL2"));
                        String active = cursor.getString(cursor.getColumnIndex("ACTIVE"));


                        TopCategory category = new TopCategory(name,imageUrl,recordId,data,imageUrl2,active);

                        // IMAGE_URL2 holds the URL the stored blob was fetched from, because the
                        // row update below records it. So if IMAGE_URL is "a" and IMAGE_URL2 is
                        // "b", the image is fetched again. TextUtils.equals counts two nulls as
                        // equal.
                        if(category.getData() == null || !TextUtils.equals(category.getImageURL(),category.getUrl2()))
                        {
                            // The download runs synchronously here, one row at a time. On failure,
                            // null replaces any stored bytes for this load.
                            byte[] imageData =  getImageData(category.getImageURL());
                            category.setData(imageData);

                            executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if(imageData != null)
                                    {
                                        // Only images under 61440 bytes are stored. A 70000-byte
                                        // image is shown but not saved, and IMAGE_URL2 stays
                                        // unchanged, so the next load downloads it again.
                                        if(imageData.length < 61440)
                                        {
                                            db.updateImage(category.getRecord_id(),  imageData,"JMT_TOP_CATEGORIES","NEW_IMAGE");
                                            // Recording the fetched URL after the blob makes the
                                            // check above match on the next load and skip the
                                            // download.
                                            db.generalUpdater("JMT_TOP_CATEGORIES","IMAGE_URL2", category.getImageURL(),
                                                    new String[] {"RECORD_ID"}, new String[] {String.valueOf((category.getRecord_id()))});
                                        }
                                    }

                                }
                            });


                        }
                        categories.add(category);
                    }
                    cursor.close();

                    try {
                        // requireActivity throws IllegalStateException once the fragment is
                        // detached, which skips setting hasLoaded.
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                categoryAdapter = new TopCategoryAdapter(categories,new TopCategoryClicked(),db);
                                recyclerView.setAdapter(categoryAdapter);
                                loadedCategories = categories;
                            }
                        });

                        // Set on the loading thread right after posting, possibly before the
                        // posted runnable has run.
                        hasLoaded = true;
                    } catch (IllegalStateException e) {
                        // the user left before the load ended: the next view loads again
                    }

                }
            }).start();
        }
        else
        {
            // Rebuilds the adapter from the earlier list and db, with no database read or network
            // access.
            categoryAdapter = new TopCategoryAdapter(loadedCategories,new TopCategoryClicked(),db);
            recyclerView.setAdapter(categoryAdapter);
        }

    }

    /**
     * Reads the whole response into memory in 8192-byte chunks and returns it, or null on any
     * IOException. Only the connect timeout is set, to 1000 ms.
     */
    public byte[] getImageData(String imageURL)
    {
        try {
            URL url = new URL(imageURL);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(1000);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            InputStream inputStream = urlConnection.getInputStream();
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            byte[] result = baos.toByteArray();
            baos.close();
            return result;
        } catch (IOException e) {
            return null;
        }
    }


    /**
     * Hides this fragment instead of replacing it, so its view and loaded state stay alive
     * underneath.
     */
    public class TopCategoryClicked implements TopCategoryAdapter.OnTopCategoryClickListener {

        @Override
        public void onCategoryClick(String category)
        {

            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.hide(TopCategoyFragment.this);
            transaction.add(R.id.fragment_container, CategoryFragment.newInstance(category) );
            // Pressing back pops this transaction, which removes the CategoryFragment and shows
            // this fragment again.
            transaction.addToBackStack(null);
            transaction.commit();


            // The log line has the form "CATEGORY~~~<time>~~~<category>" and goes to the file
            // whose id is the LOGS_FILE_ID value in JMT_SETTINGS. Every exception is swallowed, so
            // logging never affects navigation.
            new Thread(new Runnable() {
                @Override
                public void run()
                {

                    // A separate instance from the field db; its database is closed after the
                    // upload.
                    JMT_DB db = new JMT_DB(getContext());
                    String fileId = db.generalFectherSingle("JMT_SETTINGS","VALUE","SETTING","LOGS_FILE_ID");

                    try {

                        JMT_GoogleDriveUploader driveUploader = new JMT_GoogleDriveUploader(getContext());
                        String message = "CATEGORY~~~" +  driveUploader.getCurrentDateTime() + "~~~" + category;
                        driveUploader.appendToTextFileOnDrive(fileId,message);
                        db.database.close();

                    } catch (Exception e) {


                    }


                }
            }).start();

        }
    }
}
