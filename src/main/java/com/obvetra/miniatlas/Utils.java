package com.obvetra.miniatlas;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils
{
    /** The launcher's splash class, set by it when it loads, so that other screens can go back to it. */
    public static Class<?> sSplashActivity;

    public static String readInputStream(Context context, InputStream is) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
