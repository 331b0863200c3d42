package com.galmevex.gpe2;

public class Category {
    private String name;
    private String url;
    private String url2;

    private int record_id;

    private byte[] data;

    public Category(String name, String url, int record_id, byte[] data, String url2) {

        this.name = name;
        this.url = url;
        this.record_id = record_id;
        this.data = data;
        this.url2 = url2;
    }

    public String getUrl2() {
        return url2;
    }

    public int getRecord_id() {
        return record_id;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }
    public String getImageURL() {
        return url;
    }


}
