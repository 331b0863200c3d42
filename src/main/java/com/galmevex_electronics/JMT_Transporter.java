package com.galmevex_electronics;

import java.io.Serializable;

/**
 * What the socket server and client send each other: an action, a text, bytes and any object.
 */
public class JMT_Transporter implements Serializable {
    public String action;
    public String info;
    public byte[] binaryArrayInfo;
    public Object object;
}
