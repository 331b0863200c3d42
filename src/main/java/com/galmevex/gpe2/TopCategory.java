/*
 * Holds one top category for display: its name, two URL strings, a record id, optional image
 * bytes, and an active flag stored as text that the adapter compares with "true".
 */
package com.galmevex.gpe2;

public class TopCategory {
    private String name;
    private String url;
    private String url2;

    private int record_id;

    private byte[] data;
    private String active;

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    /**
     * The argument order differs from the field order: record_id and data come before url2 and
     * active.
     */
    public TopCategory(String name, String url, int record_id ,byte[] data, String url2, String active) {

        this.name = name;
        this.url = url;
        this.record_id = record_id;
        this.data = data;
        this.url2 = url2;
        this.active = active;
    }

    public int getRecord_id() {
        return record_id;
    }

    public void setRecord_id(int record_id) {
        this.record_id = record_id;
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
