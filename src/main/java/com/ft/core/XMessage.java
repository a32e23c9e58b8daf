package com.ft.core;

/**
 * A message on the app's event bus. A plain object, so the bus can hand it to another process as
 * JSON.
 */
public class XMessage {
    public int what;
    public int arg1;
    public Object obj;

    public XMessage() {
    }

    public static XMessage obtain() {
        return new XMessage();
    }

    public static XMessage obtain(int what) {
        XMessage msg = new XMessage();
        msg.what = what;
        return msg;
    }
}
