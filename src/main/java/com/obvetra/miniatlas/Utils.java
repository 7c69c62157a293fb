/*
 * Stream helpers used across the app, plus the splash activity class that screens use to return to
 * the start.
 */
package com.obvetra.miniatlas;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{
    /** The launcher's splash class, set by it when it loads, so that other screens can go back to it. */
    public static Class<?> sSplashActivity;

    public static String readInputStream(Context context, InputStream is) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(is, out);
        return out.toString("UTF-8");
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 8 KB chunks until read returns -1. Neither stream is closed here; that is left
        // to the caller.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }
}
