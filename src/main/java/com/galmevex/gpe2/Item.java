/*
 * Holds one catalogue item's eleven fields. An item is built from the current row of a cursor over
 * JMT_ITEMS or from a Parcel, and is written back to a Parcel so it can pass between Android
 * components. The Parcel constructor reads three strings, the byte array, six strings and then the
 * int, in exactly the order writeToParcel writes them. The two methods must change together.
 */
package com.galmevex.gpe2;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Item implements Parcelable {
    private String name;
    private String nego;
    private String price;
    /**
     * Image bytes from the NEW_IMAGE column; setData can replace them after construction.
     */
    private byte[] data;
    private String status;
    private String owner;
    private String description;
    private String url;
    private String url2;
    /**
     * Filled from the METRIC_UNIT column by from(Cursor).
     */
    private String discount;
    private int record_id;

    public Item(String name, String nego, String price, byte[] data, String status, String owner,
                String description, String url, String url2, String discount, int record_id) {
        this.name = name;
        this.nego = nego;
        this.price = price;
        this.data = data;
        this.status = status;
        this.owner = owner;
        this.description = description;
        this.url = url;
        this.url2 = url2;
        this.discount = discount;
        this.record_id = record_id;
    }

    /** The item of the cursor's current JMT_ITEMS row. */
    public static Item from(Cursor cursor) {
        // Each column is looked up by name, so a cursor that lacks any of these eleven columns
        // throws IllegalArgumentException instead of yielding a partial item. The cursor must
        // already be positioned on a row.
        return new Item(
                cursor.getString(cursor.getColumnIndexOrThrow("NAME")),
                cursor.getString(cursor.getColumnIndexOrThrow("NEGO")),
                cursor.getString(cursor.getColumnIndexOrThrow("SELLING_PRICE")),
                cursor.getBlob(cursor.getColumnIndexOrThrow("NEW_IMAGE")),
                cursor.getString(cursor.getColumnIndexOrThrow("STATUS")),
                cursor.getString(cursor.getColumnIndexOrThrow("OWNER")),
                cursor.getString(cursor.getColumnIndexOrThrow("DESCRIPTION")),
                cursor.getString(cursor.getColumnIndexOrThrow("IMAGE_URL")),
                cursor.getString(cursor.getColumnIndexOrThrow("IMAGE_URL2")),
                cursor.getString(cursor.getColumnIndexOrThrow("METRIC_UNIT")),
                cursor.getInt(cursor.getColumnIndexOrThrow("RECORD_ID"))
        );
    }

    /**
     * The reads must follow writeToParcel's order exactly, because a Parcel carries no field names
     * and a shifted read would put values into the wrong fields.
     */
    protected Item(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.createByteArray(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt());
    }

    /**
     * Parcelable requires this static CREATOR so Android can rebuild single Items and Item arrays
     * from a Parcel.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * Writes the fields in the order the Parcel constructor reads them. Reordering either side
     * moves values into the wrong fields without any error.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(nego);
        dest.writeString(price);
        dest.writeByteArray(data);
        dest.writeString(status);
        dest.writeString(owner);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(url2);
        dest.writeString(discount);
        dest.writeInt(record_id);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getName() {
        return name;
    }

    public String getNego() {
        return nego;
    }

    public String getPrice() {
        return price;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public String getOwner() {
        return owner;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl2() {
        return url2;
    }

    /** The former price (the METRIC_UNIT column), shown struck through. */
    public String getDiscount() {
        return discount;
    }

    public int getRecord_id() {
        return record_id;
    }
}
