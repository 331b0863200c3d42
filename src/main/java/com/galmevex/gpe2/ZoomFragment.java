/*
 * Shows one Item's image bytes full size. newInstance stores the Item as a parcelable under
 * "item", onCreate reads it back, and onViewCreated decodes the bytes into the zoom ImageView.
 */
package com.galmevex.gpe2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class ZoomFragment extends Fragment {
    Item item;
    ImageView imageView;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static ZoomFragment newInstance(Item item)
    {
        ZoomFragment fragment = new ZoomFragment();
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        fragment.setArguments(args);
        return fragment;
    }

    private String mParam1;
    private String mParam2;

    public ZoomFragment()
    {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, item stays null and the view is left without an image.
        if (getArguments() != null)
        {
            item = getArguments().getParcelable("item");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_zoom, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // adjusting ui
        requireActivity().findViewById(R.id.search_view).setVisibility(View.VISIBLE);

        imageView = view.findViewById(R.id.zoomImageView);

        // Decoding is skipped when there is no item or it carries no bytes.
        if (item != null && item.getData() != null )
        {
             imageView.setImageBitmap(getBitmap(item.getData()));

        }

    }

    /**
     * BitmapFactory returns null for bytes it cannot decode, and setImageBitmap(null) then leaves
     * the view empty.
     */
    private Bitmap getBitmap(byte[] imageData)
    {
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
    }
}
