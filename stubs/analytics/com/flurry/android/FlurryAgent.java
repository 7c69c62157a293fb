/*
 * Stand-in for the analytics SDK (its jar is not served here): it keeps no
 * data and sends nothing, it only logs the sessions that the app opens and closes.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent
{
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey)
    {
        Log.d(TAG, "session started: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context)
    {
        Log.d(TAG, "session ended: " + context.getClass().getSimpleName());
    }
}
