/*
 * Shows a list of Category objects as grid cells, each with a name and an image decoded from the
 * category's stored bytes, and reports taps by category name through OnCategoryClickListener. The
 * adapter holds the caller's list rather than a copy, so the owner adds items and calls the notify
 * methods itself. A helper also turns a Bitmap into compressed bytes, choosing the format by
 * platform level.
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
import java.io.IOException;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private final List<Category> categories;
    private final OnCategoryClickListener listener;
    JMT_DB db;
    CategoryFragment categoryFragment;

    public CategoryAdapter(List<Category> categories, OnCategoryClickListener listener, JMT_DB db,
            CategoryFragment categoryFragment) {
        this.categories = categories;
        this.listener = listener;
        this.db = db;
        this.categoryFragment = categoryFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Category category = categories.get(position);
        holder.categoryName.setText(category.getName());

        // Holders are recycled, so the old bitmap is cleared first; otherwise a category with no
        // data would show the previous row's image.
        holder.categoryImage.setImageDrawable(null); // Clear the image for previous
        // Set the click listener for the item view
        holder.itemView.setOnClickListener(v -> listener.onCategoryClick(category.getName()));

        // Decoding happens on every bind; if the bytes are not a readable image, decodeByteArray
        // yields null and the cell stays empty.
        if (category.getData() != null)
            holder.categoryImage.setImageBitmap(getBitmap(category.getData()));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public interface OnCategoryClickListener {
        void onCategoryClick(String categoryName);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView categoryImage;
        TextView categoryName;

        public ViewHolder(View itemView) {
            super(itemView);
            categoryImage = itemView.findViewById(R.id.category_image);
            categoryName = itemView.findViewById(R.id.category_name);
        }
    }

    private Bitmap getBitmap(byte[] bm) {
        return BitmapFactory.decodeByteArray(bm, 0, bm.length);

    }

    /**
     * WEBP_LOSSY exists only from API 30 (R); older platforms get PNG, which is lossless and
     * ignores quality, so quality 50 gives a smaller lossy WebP on API 30 but a full PNG on API
     * 29.
     */
    public byte[] compressBitmap(Bitmap original, int quality) { // quality is the compression quality, 0 - 100
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            original.compress(Bitmap.CompressFormat.WEBP_LOSSY, quality, outStream);
        } else {
            original.compress(Bitmap.CompressFormat.PNG, quality, outStream);
        }
        byte[] img = outStream.toByteArray();
        // Closing a ByteArrayOutputStream has no effect, so the ignored IOException cannot hide
        // lost data.
        try {
            outStream.close();
        } catch (IOException e) {
        }
        return img;
    }
}
