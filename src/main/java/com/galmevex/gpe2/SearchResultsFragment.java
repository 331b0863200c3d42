/*
 * Shows the items that match a search query in a vertical list. The query travels in the
 * fragment's arguments, so it is still there when the system recreates the fragment. Each
 * onCreateView reads the matches from JMT_DB into a new list before handing that list to a
 * SearchAdapter.
 */
package com.galmevex.gpe2;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsFragment extends Fragment {

    private static final String ARG_QUERY = "query";
    private RecyclerView recyclerView;
    private SearchAdapter searchAdapter;
    private List<Item> itemList;


    public static SearchResultsFragment newInstance(String query) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_results, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView_search_results);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Filled synchronously before the adapter is created, so the adapter starts with every
        // result and needs no change notification; with no arguments it stays empty.
        itemList = new ArrayList<>();
        if (getArguments() != null) {
            String query = getArguments().getString(ARG_QUERY);
            // Perform the search with the provided query
            loadSearchResults(query);
        }
        searchAdapter = new SearchAdapter(itemList, this);
        recyclerView.setAdapter(searchAdapter);
        return rootView;
    }

    /**
     * The JMT_ITEMS whose NAME holds every word of the query, as ItemListFragment's search finds them.
     */
    private void loadSearchResults(String query) {
        // The query is split on single spaces and each piece becomes one term matched against
        // NAME; every cursor row becomes an Item, and the cursor is closed once all rows are read.
        Cursor cursor = new JMT_DB(requireContext()).buildQuery("JMT_ITEMS", "NAME", query.split(" "));
        while (cursor.moveToNext()) {
            itemList.add(Item.from(cursor));
        }
        cursor.close();
    }

}
