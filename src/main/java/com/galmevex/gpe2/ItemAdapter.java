/*
 * Binds a list of Items to search-result rows showing name, price, discount, status, negotiation
 * note and image. Each row's click listener hides the hosting fragment and pushes a DetailFragment
 * for that item onto the back stack. On a background thread it also appends a view record to a log
 * file whose id comes from the JMT_SETTINGS table. Numeric fields are grouped by
 * commaSeparetedNumber and suffixed with USh.
 */
package com.galmevex.gpe2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
    private final List<Item> items;
    JMT_DB db;
    Fragment fragment;
    ExecutorService executorService = Executors.newFixedThreadPool(3);

    public ItemAdapter(List<Item> items, Fragment fragment) {
        this.items = items;
        this.fragment = fragment;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImage;
        TextView itemName;
        TextView itemPrice;
        TextView status;
        TextView nego;
        TextView discount;

        public ViewHolder(View view) {
            super(view);
            itemImage = view.findViewById(R.id.item_image);
            itemName = view.findViewById(R.id.item_name);
            itemPrice = view.findViewById(R.id.item_price);
            status = view.findViewById(R.id.textView3);
            nego = view.findViewById(R.id.negoTextView);
            discount = view.findViewById(R.id.txtDiscount);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false);
        // A new JMT_DB is opened for each created holder and stored in the db field, replacing the
        // previous one.
        db = new JMT_DB(view.getContext());

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Item currentItem = items.get(position);

        holder.itemName.setText(currentItem.getName());
        // Discount is cleared first because recycled holders keep the previous row's text. It is
        // shown only for values longer than two characters that are not NULL, struck through.
        holder.discount.setText("");
        if (currentItem.getDiscount() != null && currentItem.getDiscount().length() > 2 && !currentItem.getDiscount().equals("NULL")) {

            holder.discount.setText(commaSeparetedNumber(currentItem.getDiscount()) + " USh");
            holder.discount.setPaintFlags(holder.discount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        holder.itemView.setOnClickListener(new ItemOnclick(fragment, currentItem));

        // Cleared so a recycled row shows no stale image when the item has no bytes.
        holder.itemImage.setImageDrawable(null);
        if (currentItem.getStatus() != null && !currentItem.getStatus().equals("NULL")) {
            holder.status.setText(currentItem.getStatus());
        } else {
            holder.status.setText("New");
        }

        if (currentItem.getNego() != null && !currentItem.getNego().equals("NULL")) {
            holder.nego.setText(currentItem.getNego());
        } else {
            holder.nego.setText("");
        }

        if (holder.itemPrice != null) {
            // A price of zero marks the item out of stock: the price shows N/A, and status and
            // discount are blanked, overriding what was set above. A null price shows N/A but
            // keeps the other fields.
            if (currentItem.getPrice() != null && Integer.valueOf(currentItem.getPrice()) == 0) {
                holder.itemPrice.setText("N/A ");
                holder.nego.setText("out of stock");
                holder.status.setText("");
                holder.discount.setText("");
            } else if (currentItem.getPrice() == null) {
                holder.itemPrice.setText("N/A ");
            } else {
                holder.itemPrice.setText(commaSeparetedNumber(String.valueOf(currentItem.getPrice())) + " USh");
            }


        }

        if (currentItem.getData() != null) {
            Bitmap bitmap = getBitmap(currentItem.getData());
            holder.itemImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private Bitmap getBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Encodes as lossy WebP from API 30 (R) and as PNG before that; PNG is lossless and ignores
     * qualityPercent. A failure on close is ignored because the bytes have already been copied
     * out.
     */
    public byte[] compressBitmap(Bitmap bitmap, int qualityPercent) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, qualityPercent, outputStream);
        } else {
            bitmap.compress(Bitmap.CompressFormat.PNG, qualityPercent, outputStream);
        }
        byte[] byteArray = outputStream.toByteArray();

        try {
            outputStream.close();
        } catch (IOException e) {

        }

        return byteArray;
    }


    /**
     * Formats num with the default locale's grouping, so 1500000 becomes 1,500,000 in an English
     * locale. Text that is not a number, or null, yields an empty string instead of throwing.
     */
    public String commaSeparetedNumber(String num) {
        String str = "";
        try {
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setGroupingUsed(true);
            str = formatter.format(Double.valueOf(num));
        } catch (NumberFormatException | NullPointerException e) {

        }
        return str;
    }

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
            // Hiding rather than replacing keeps the list fragment's state, and the back-stack
            // entry lets Back undo both the hide and the add.
            transaction.add(R.id.fragment_container, DetailFragment.newInstance(item));
            transaction.addToBackStack(null);
            transaction.commit();

            // The log append runs off the main thread because it does database work and calls the
            // uploader. The record has the form Detail~~~ followed by the date and time, then ~~~
            // and the item name. Any failure is swallowed, so a logging error never affects
            // navigation.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JMT_DB db = new JMT_DB(v.getContext());
                    String fileId = db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "LOGS_FILE_ID");
                    try {
                        JMT_GoogleDriveUploader jmtGoogleDriveUploader = new JMT_GoogleDriveUploader(v.getContext());
                        jmtGoogleDriveUploader.appendToTextFileOnDrive(fileId, "Detail~~~" + jmtGoogleDriveUploader.getCurrentDateTime() + "~~~" + item.getName());

                        // Closes the database that was opened for this lookup once the append has
                        // returned.
                        db.database.close();
                    } catch (Exception e) {


                    }
                }
            }).start();

        }
    }
}
