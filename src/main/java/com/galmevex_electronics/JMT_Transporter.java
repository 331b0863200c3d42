package com.galmevex_electronics;

import java.io.Serializable;

/**
 * What the socket server and client send each other: an action, a text, bytes and an object of
 * java.lang or java.util types or of this library's and its apps' own classes.
 */
public class JMT_Transporter implements Serializable {
    public String action;
    public String info;
    public byte[] binaryArrayInfo;
    public Object object;
}
