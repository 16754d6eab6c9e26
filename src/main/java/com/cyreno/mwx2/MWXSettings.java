/*
 * Holds one static id, and its volatile writes are visible to every reading thread.
 */
package com.cyreno.mwx2;

public class MWXSettings {
    // The MWID that the last impression link was sent with.
    public static volatile String mwid;
}
