/*
 * Binds search-result Items to rows showing name, price and image, and opens an item's
 * DetailFragment when its row is tapped. An item with stored image bytes is drawn from them
 * directly. Otherwise its image is fetched from its URL with Picasso and shown if the row still
 * belongs to that item. On a separate thread, the fetched image is then recompressed and saved
 * through JMT_DB into the item's JMT_ITEMS row, in the NEW_IMAGE column.
 */
package com.galmevex.gpe2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {
    /**
     * The caller's list itself, not a copy; binding and getItemCount read it directly, so later
     * changes by the caller show only after a notify call.
     */
    private List<Item> itemList;

    /**
     * Replaced by a new JMT_DB each time a row view is created; a save thread reads whichever
     * instance the field holds when it runs.
     */
    JMT_DB db;
    Fragment fragment;

    public SearchAdapter(List<Item> itemList, Fragment fragment) {
        this.itemList = itemList;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false);
        db = new JMT_DB(itemView.getContext());
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Item item = itemList.get(position);
        holder.itemName.setText(item.getName());
        holder.itemPrice.setText(item.getPrice());
        // Null data, or data of three bytes or fewer, counts as having no stored image.
        if(item.getData() == null || item.getData().length <= 3){
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from){
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Lower the quality until the image fits in 10 KB, but never below 0
                            int i = 100;
                            byte[] buffer = compressBitmap(bitmap, i);
                            // Quality goes 100, 90, … down to 0, so at most 11 compressions; the
                            // last result is kept even if it is still over 10240 bytes.
                            while (buffer.length > 10240 && i > 0){
                                i = i - 10;
                                buffer = compressBitmap(bitmap, i);
                            }
                            // Saved under the item's record ID, whether or not the row still shows
                            // this item.
                            db.updateImage(item.getRecord_id(), buffer, "JMT_ITEMS", "NEW_IMAGE");
                        }
                    });
                    thread.start();
                    // a recycled row shows another item now, which set its own tag
                    if (holder.itemImage.getTag() == this) holder.itemImage.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override

                public void onPrepareLoad(Drawable placeHolderDraw) {


                }

            };
            // Picasso keeps the target only weakly: the row's image view holds it until it loads.
            holder.itemImage.setTag(target);
            Picasso.get().load(item.getUrl()).into(target);
            holder.itemView.setOnClickListener(new ItemOnclick(item));
        }
        else{
            // Clearing the tag means a download still pending from an earlier item in this row
            // fails the tag check and leaves this image in place.
            holder.itemImage.setTag(null);
            // decodeByteArray returns null for bytes it cannot decode, which leaves the image view
            // empty.
            holder.itemImage.setImageBitmap(getBitmap(item.getData()));
            holder.itemView.setOnClickListener(new ItemOnclick(item));
        }

    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    private Bitmap getBitmap(byte[] data){
        return BitmapFactory.decodeByteArray(data,0, data.length);
    }

    /**
     * WEBP_LOSSY needs API 30 (R); older releases use PNG, which is lossless and ignores quality,
     * so there every pass of the loop above gives the same size.
     */
    public byte[] compressBitmap(Bitmap bitmap, int quality){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, quality, stream);
        }
        else{
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
        }
        return stream.toByteArray();
    }

    /**
     * Hides the results and adds the item's DetailFragment on the back stack, as ItemAdapter's
     * click does.
     */
    public class ItemOnclick implements View.OnClickListener {
        Item item;

        public ItemOnclick(Item item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Hiding instead of replacing keeps the results fragment and its list alive; popping
            // the back stack removes the detail and shows the results again.
            FragmentTransaction transaction = fragment.getParentFragmentManager().beginTransaction();
            transaction.hide(fragment);
            transaction.add(R.id.fragment_container, DetailFragment.newInstance(item));
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Looks up the row's three views once, so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImage;
        TextView itemName;
        TextView itemPrice;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemImage = itemView.findViewById(R.id.item_image);
            itemName = itemView.findViewById(R.id.item_name);
            itemPrice = itemView.findViewById(R.id.item_price);
        }
    }
}
