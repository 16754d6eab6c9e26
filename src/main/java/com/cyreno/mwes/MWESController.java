/*
 * Lazily creates one random UUID per process and returns that same value on every later call.
 */
package com.cyreno.mwes;

import java.util.UUID;

public class MWESController {
    private static String mwid;

    public static synchronized String getMWID() {
        if (mwid == null)
            mwid = UUID.randomUUID().toString();
        return mwid;
    }
}
