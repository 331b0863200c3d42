package com.galmevex.gpe2;

/**
 * A category of a top category: a TopCategory without the active flag.
 */
public class Category extends TopCategory {

    public Category(String name, String url, int record_id, byte[] data, String url2) {
        super(name, url, record_id, data, url2, null);
    }
}
