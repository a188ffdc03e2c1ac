package com.mellelia.jackpot;

/**
 * The store's log, under the tag "jackpot".
 */
public final class Log {
    private Log() {}

    public static void d(final String msg) {
        android.util.Log.d(TAG, msg);
    }

    /**
     * Always logs, unlike LogUtil; no debug switch applies here.
     */
    public static void e(final String msg, final Throwable tr) {
        android.util.Log.e(TAG, msg, tr);
    }

    private static final String TAG = "jackpot";
}
