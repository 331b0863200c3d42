/*
 * Shows one Item on screen: the owner fields as a styled contact card, the description, and an
 * image taken from stored bytes or a URL. The Item arrives as a Parcelable argument read in
 * onCreate, and onViewCreated binds everything from it. Tapping the call button asks for
 * CALL_PHONE through JMT_PermissionHelper, and its grant callback dials the telephone field set
 * during binding. Tapping the image hides this fragment and stacks a ZoomFragment for the same
 * item.
 */
package com.galmevex.gpe2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

public class DetailFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private JMT_PermissionHelper permissionHelper;

    /**
     * Number dialled once the call permission is granted; it is set in onViewCreated, before the
     * call button can be tapped.
     */
    String telephone;

    private Item item;

    public static DetailFragment newInstance(String param1, String param2) {
        DetailFragment fragment = new DetailFragment();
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
            // Only the "item" key is read, so item is set only when the fragment is built with
            // newInstance(Item); onViewCreated relies on it being non-null.
            item = getArguments().getParcelable("item");
        }


        // The helper is built in onCreate, before the view and its buttons exist. Its grant
        // callback reads telephone when it fires, so it sees the value set in onViewCreated.
        permissionHelper = new JMT_PermissionHelper(
                this,
                requireContext(),
                new JMT_PermissionHelper.PermissionCallback() {
                    public void onPermissionGranted(String permission) {
                        makeCall(telephone);
                    }

                    public void onPermissionDenied(String permission) {
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        requireActivity().findViewById(R.id.search_view).setVisibility(View.VISIBLE);


        ImageView detailImageView = view.findViewById(R.id.detailImageView);
        detailImageView.setOnClickListener(new ItemOnclick(this, item));
        TextView infoTextView = view.findViewById(R.id.contactTextView);
        TextView descriptionTextView = view.findViewById(R.id.descriptionTextView);


        Button callUs = view.findViewById(R.id.buttonCallUs);

        // Treats a null description or the literal text NULL as empty.
        if (item.getDescription() == null || item.getDescription().equals("NULL")) {
            item.setDescription("");
        }

        // Owner is read as colon-separated fields with the phone number second, so for an owner of
        // A:0712:Gate the call goes to 0712. Without an owner the fallback number is dialled
        // instead. Both branches attach the same listener and differ only in the value of
        // telephone.
        if (item.getOwner() != null && !item.getOwner().equals("NULL")) {
            telephone = item.getOwner().split(":")[1];


            callUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionHelper.requestPermissions(android.Manifest.permission.CALL_PHONE);
                }
            });


        } else {
            telephone = "0700000000";
            callUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionHelper.requestPermissions(android.Manifest.permission.CALL_PHONE);
                }
            });

        }


        // Html.fromHtml with a flags argument exists from API 24 (N); older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            infoTextView.setText(Html.fromHtml(getProductInfoHtml(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            infoTextView.setText(Html.fromHtml(getProductInfoHtml()));
        }


        if (item.getDescription() != null && !item.getDescription().equals("NULL")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionTextView.setText(Html.fromHtml(getFormattedItemHtml(item.getDescription()), Html.FROM_HTML_MODE_LEGACY));
            } else {
                descriptionTextView.setText(Html.fromHtml(getFormattedItemHtml(item.getDescription())));
            }

        } else {
            descriptionTextView.setText(getFormattedItemHtml(""));
        }


        // Stored image bytes take precedence. The URL is loaded through Picasso only when there
        // are no bytes, and with neither the image view stays empty.
        if (item.getData() != null) {
            detailImageView.setImageBitmap(getBitmap(item.getData()));
        } else if (item.getUrl() != null) {
            Picasso.get().load(item.getUrl()).into(detailImageView);
        }

    }


    public static DetailFragment newInstance(Item item) {

        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        fragment.setArguments(args);
        return fragment;
    }

    private Bitmap getBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Splits owner into advertiser, delivery contact and collection point, in that order, and
     * fills them into a bordered HTML card. When there is no owner, or it has fewer than three
     * fields, fixed placeholder values are used instead. So A:0712 shows the placeholders, while
     * A:0712:Gate shows all three real parts. Field values are inserted into the markup as they
     * are.
     */
    public String getProductInfoHtml() {
        String collectionPoint;
        String deliveryContact;
        String advertiser;
        if (item.getOwner() != null && item.getOwner().split(":").length >= 3) {
            advertiser = item.getOwner().split(":")[0];
            deliveryContact = item.getOwner().split(":")[1];
            collectionPoint = item.getOwner().split(":")[2];
        } else {
            collectionPoint = "Market Street Pickup Point";
            advertiser = "Example Shop";
            deliveryContact = "0700000000";

        }

        // Start building HTML with styles
        String html = "<div style='border:2px solid #4CAF50; border-radius:10px; padding:16px; background-color:#f9fff9;'>" +
                "<h2 style='color:#4CAF50;'>   Station Info</h2>" +
                "<p><b style='color:#333;'>Collection Point:</b> <span style='color:#FF3B30;'>" + collectionPoint + "</span></p>" +
                "<p><b style='color:#333;'>Advertiser:</b> <span style='color:#FF3B30;'>" + advertiser + "</span></p>" +
                "<p><b style='color:#333;'>Delivery Contact:</b> <span style='color:#FF3B30;'>" + deliveryContact + "</span></p>" +
                "</div>";

        return html;
    }


    /**
     * Wraps the given text in the same bordered card styling under a Description heading; it is
     * static, so it needs no fragment state.
     */
    public static String getFormattedItemHtml(String item) {


        // Start building HTML with styles
        String html = "<div style='border:2px solid #4CAF50; border-radius:10px; padding:16px; background-color:#f9fff9;'>" +
                "<h2 style='color:#4CAF50;'>  Description</h2>" +
                "<p>" + item + "</p>" +
                "</div> ";

        return html;
    }

    /**
     * Starts ACTION_CALL with a tel: URI, which dials directly instead of opening the dialer; it
     * is called only from the permission-granted callback.
     */
    private void makeCall(String telephone) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + telephone));
        requireActivity().startActivity(intent);
    }

    /**
     * Opens the zoomed image after hiding the global progress bar. This fragment is hidden rather
     * than replaced, so its view and state remain. ZoomFragment is added to the back stack, so
     * Back returns here.
     */
    public class ItemOnclick implements View.OnClickListener {
        Fragment fragment;
        Item item;

        public ItemOnclick(Fragment fragment, Item item) {
            this.fragment = fragment;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            fragment.requireActivity().findViewById(R.id.globalProgressBar).setVisibility(View.GONE);

            FragmentTransaction transaction = fragment.getParentFragmentManager().beginTransaction();
            transaction.hide(fragment);  // Hide current fragment
            transaction.add(R.id.fragment_container, ZoomFragment.newInstance(item));
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }


}
