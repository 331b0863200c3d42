/*
 * Binds a list of TopCategory objects to RecyclerView rows that show a name and an image decoded
 * from the category's stored bytes. Only categories whose active value is exactly "true" react to
 * taps, which pass the category name to the listener; all others are disabled.
 */
package com.galmevex.gpe2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class TopCategoryAdapter extends RecyclerView.Adapter<TopCategoryAdapter.ViewHolder> {

    private final List<TopCategory> categories;

    private final OnTopCategoryClickListener listener;
    JMT_DB db;


    public TopCategoryAdapter(List<TopCategory> categories, OnTopCategoryClickListener listener, JMT_DB db) {
        this.categories = categories;
        this.listener = listener;
        this.db = db;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.top_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TopCategory topCategory = categories.get(position);
        holder.categoryName.setText(topCategory.getName());
        // An inactive row may keep a listener from a recycled active row, but setEnabled(false)
        // stops it from firing.
        if (topCategory.getActive() != null && topCategory.getActive().equals("true")) {
            // Handle click events
            holder.itemView.setOnClickListener(v -> listener.onCategoryClick(topCategory.getName()));
            holder.itemView.setEnabled(true);
        } else {
            holder.itemView.setClickable(false);
            holder.itemView.setEnabled(false);
        }

        // A null drawable clears any image left by a recycled row.
        if(topCategory.getData()!= null) {
            holder.categoryImage.setImageBitmap(getBitmap(topCategory.getData()));
        } else {
            holder.categoryImage.setImageDrawable(null);
        }

    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView categoryImage;
        TextView categoryName;

        public ViewHolder(View itemView) {
            super(itemView);
            categoryImage = itemView.findViewById(R.id.top_category_image);
            categoryName = itemView.findViewById(R.id.top_category_name);
        }
    }

    public interface OnTopCategoryClickListener {
        void onCategoryClick(String categoryName);
    }
    /**
     * decodeByteArray returns null for bytes it cannot decode, which leaves the image empty.
     */
    private Bitmap getBitmap(byte[] inputImage){
        return BitmapFactory.decodeByteArray(inputImage, 0, inputImage.length);
    }

    /**
     * On API 30 and later, the bitmap is written as lossy WebP using quality (0 to 100). Older
     * versions write PNG, which is lossless and ignores quality.
     */
    public byte[] compressBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, quality, byteStream);
        } else { //Legacy format support
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, byteStream);
        }
        return byteStream.toByteArray();
    }
}
