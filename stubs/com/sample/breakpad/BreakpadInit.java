package com.sample.breakpad;

import android.util.Log;

/**
 * Stand-in for the native Breakpad minidump writer. No native code runs here: it only logs the
 * folder that dumps would be written to.
 */
public class BreakpadInit {

    /**
     * Only logs the folder and installs no native crash handler, so no minidump is ever written to
     * dumpDir, unlike Breakpad.
     */
    public static void initBreakpad(String dumpDir) {
        Log.i("BreakpadInit", "initBreakpad: " + dumpDir);
    }
}
