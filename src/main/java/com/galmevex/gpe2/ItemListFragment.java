/*
 * A fragment that lists rows of the JMT_ITEMS table, chosen either by category or by a name
 * search. The rows are loaded on a background thread and appended to a RecyclerView on the main
 * thread. onCreateView reads the two strings stored by newInstance and picks the mode from the
 * text before the first colon, then starts the matching loader. Each loader walks a cursor and
 * downloads an item's image when it has a URL but no stored data, or a URL that differs from its
 * second URL. It hands the database write to a small thread pool. The items list is shared with
 * the adapter and is changed only on the UI thread.
 */
package com.galmevex.gpe2;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class ItemListFragment extends Fragment {
    private static final String ARG_CATEGORY_NAME = "category_name";
    private static final String ARG_TOP_CATEGORY_NAME = "top_category_name";
    /**
     * Three-thread pool that runs the database image writes queued by both loaders, so the loader
     * thread does not wait on them.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(3);
    ItemAdapter adapter;
    JMT_DB db;
    ProgressBar progressBar;
    /**
     * Backing list handed to the adapter; rows are added only inside runOnUiThread so the adapter
     * never sees it change off the main thread.
     */
    List<Item> items = new ArrayList<>();

    /**
     * Stores both names in the arguments bundle rather than in fields, so the fragment framework
     * keeps them when it recreates the fragment.
     */
    public static ItemListFragment newInstance(String categoryName, String topCategoryName) {
        ItemListFragment fragment = new ItemListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY_NAME, categoryName);
        args.putString(ARG_TOP_CATEGORY_NAME, topCategoryName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);

        // Show the search bar and find the global progress bar.
        requireActivity().findViewById(R.id.search_view).setVisibility(View.VISIBLE);
        // The progress bar belongs to the activity, not to this view; both loaders show it on
        // start and hide it when they finish or fail.
        progressBar = requireActivity().findViewById(R.id.globalProgressBar);

        // Initialize the database
        db = new JMT_DB(view.getContext());
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_search_results);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(4));

        // Retrieve arguments safely
        String categoryName = "";
        String topCategoryName = "";
        if (getArguments() != null) {
            categoryName = getArguments().getString(ARG_CATEGORY_NAME);
        }

        if (getArguments() != null) {
            topCategoryName = getArguments().getString(ARG_TOP_CATEGORY_NAME);
        }
        // The list field outlives the view, so clearing it keeps rows from an earlier onCreateView
        // from showing twice when the view is rebuilt.
        items.clear();
        adapter = new ItemAdapter(items, this);

        recyclerView.setAdapter(adapter);

        // The argument is "category:<name>" or a search term after the colon
        if ((categoryName.split(":"))[0].equals("category")) {
            // For "category:Tools Parts" the text after the colon is "Tools Parts", which the
            // loader later splits into the two terms "Tools" and "Parts".
            getItemsForCategory((categoryName.split(":", -1))[1], topCategoryName);
        } else {
            // -1 keeps the empty text of "search:"
            getItemsForSearch((categoryName.split(":", -1))[1]);
        }

        return view;
    }

    private void getItemsForCategory(final String category, final String topCategory) {
        progressBar.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes the three category columns, the category words split on single
                    // spaces, and the SUB_CATEGORY column with the top category name.
                    Cursor cursor = db.buildQuery("JMT_ITEMS", new String[]{
                                    "CATEGORY", "CATEGORY2", "CATEGORY3"},
                            category.split(" "),
                            "SUB_CATEGORY",
                            topCategory);
                    while (cursor.moveToNext()) {
                        final Item item = Item.from(cursor);

                        // Downloads when a URL exists and either no image bytes are stored or the
                        // URL no longer matches the one last saved. For example, url "a" with url2
                        // null or "b" triggers a download, while url "a" with url2 "a" and stored
                        // data does not.
                        if ((item.getUrl() != null && item.getData() == null) ||
                                (item.getUrl() != null && !item.getUrl().equals(item.getUrl2()))) {
                            // The download runs on this loader thread, so each such row reaches
                            // the list only after its image has been fetched.
                            final byte[] data = getImageData((item.getUrl()));
                            item.setData(data);
                            executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The limit is 600 * 1024 = 614400 bytes; larger images stay
                                    // in the in-memory item but are not saved. Saving IMAGE_URL2
                                    // with the current URL makes the next load skip the download
                                    // when data is present.
                                    if (data != null && data.length < 600 * 1024) {
                                        db.updateImage(item.getRecord_id(), data, "JMT_ITEMS", "NEW_IMAGE");
                                        db.generalUpdater("JMT_ITEMS",
                                                "IMAGE_URL2",
                                                item.getUrl(),
                                                new String[]{"RECORD_ID"},
                                                new String[]{String.valueOf(item.getRecord_id())});
                                    }
                                }
                            });
                        }

                        // Update the list and the UI on the main thread
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                items.add(item);
                                // Notifies only the position of the row just appended, so existing
                                // rows are not rebound.
                                adapter.notifyItemInserted(items.size() - 1);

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
                    // post runs the hide on the UI thread, so the bar is cleared even when the
                    // query or the loop throws.
                    progressBar.post(() -> progressBar.setVisibility(View.GONE));
                }
            }
        });
        thread.start();
    }

    /**
     * Same flow as the category loader, but it matches the space-split search words against the
     * NAME column.
     */
    private void getItemsForSearch(final String searchTerms) {

        progressBar.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    Cursor cursor = db.buildQuery("JMT_ITEMS", "NAME", searchTerms.split(" "));
                    while (cursor.moveToNext()) {
                        final Item item = Item.from(cursor);

                        if ((item.getUrl() != null && item.getData() == null) ||
                                (item.getUrl() != null && !item.getUrl().equals(item.getUrl2()))) {
                            final byte[] data = getImageData((item.getUrl()));
                            item.setData(data);
                            executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (data != null && data.length < 600 * 1024) {
                                        db.updateImage(item.getRecord_id(), data, "JMT_ITEMS", "NEW_IMAGE");
                                        db.generalUpdater("JMT_ITEMS",
                                                "IMAGE_URL2",
                                                item.getUrl(),
                                                new String[]{"RECORD_ID"},
                                                new String[]{String.valueOf(item.getRecord_id())});
                                    }
                                }
                            });
                        }
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                items.add(item);
                                // Rebinds the whole list after each row, whereas the category
                                // loader notifies only the inserted position.
                                adapter.notifyDataSetChanged();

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
                    progressBar.post(() -> progressBar.setVisibility(View.GONE));
                }
            }
        });

        thread.start();
    }

    /**
     * Fetches the body of a URL into memory with a one-second connect timeout and redirects
     * followed. It returns the bytes only for HTTP 200; any other status, a malformed URL or an
     * I/O error yields null.
     */
    public byte[] getImageData(String imageUrl) {
        try {
            URL url = new URL(imageUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(1000);
            connection.setInstanceFollowRedirects(true);
            InputStream is = null;

            int responseCode = connection.getResponseCode();
            // HTTP_OK is the constant 200 inherited from HttpURLConnection, so it also matches
            // plain http responses.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                is = connection.getInputStream();

                // Copies the stream in 8192-byte chunks until read returns -1 at the end of the
                // body.
                while ((bytesRead = is.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                is.close();
                byte[] image = outputStream.toByteArray();
                outputStream.close();
                connection.disconnect();
                return image;

            } else {
                System.out.println("response;" + responseCode);
                is = connection.getErrorStream();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Static download with a two-second connect and five-second read timeout. The cast to
     * HttpsURLConnection succeeds only for https URLs; other schemes throw. That exception, like
     * read failures, propagates through the declared Exception.
     */
    public static byte[] downloadImage(String imageUrl) throws Exception {
        URL url = new URL(imageUrl);
        // Returns null when the lower-cased URL contains this literal text. The check comes after
        // new URL, so a malformed string still throws first.
        if (imageUrl.toLowerCase().contains("192.168:\\")) return null;

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        try {
            // A failed connect is turned into null instead of an exception, unlike failures while
            // reading the body.
            connection.connect();
        } catch (Exception e) {
            return null;
        }
        // try-with-resources closes both streams, and the finally block disconnects whether the
        // read succeeds or throws.
        try (InputStream inputStream = connection.getInputStream();
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            return outputStream.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
