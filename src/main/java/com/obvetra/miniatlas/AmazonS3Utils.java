/*
 * Keeps a local copy of one database object from an S3 bucket, fetched with plain HTTP requests to
 * the bucket's REST endpoint. checkForUpdates sends a HEAD request and compares the Last-Modified
 * header with the value stored in shared preferences after the last download. downloadDatabase
 * GETs the object into a side file, renames it over the database path and only then records the
 * new Last-Modified. Both methods share openObject for the URL and timeouts, databaseFile for the
 * path that ModelData opens, and the preferences store. Any I/O failure or non-200 answer becomes
 * false rather than an exception.
 */
package com.obvetra.miniatlas;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The content database, kept as one object in the S3 bucket and read over S3's REST API. */
public class AmazonS3Utils
{
    private static final String PREFERENCES = "AmazonS3";
    private static final String LAST_MODIFIED = "lastModified";

    /**
     * Builds the virtual-hosted URL bucket.s3.amazonaws.com/object from string resources. Reading
     * times out after 10 s and connecting after 15 s, so a stalled network surfaces as an
     * IOException that the callers turn into false.
     */
    private static HttpURLConnection openObject(Context context, String method) throws IOException
    {
        URL url = new URL("http://" + context.getString(R.string.amazon_bucket) + ".s3.amazonaws.com/"
                + context.getString(R.string.amazon_database));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod(method);
        return conn;
    }

    private static File databaseFile(Context context)
    {
        return context.getDatabasePath(context.getString(R.string.amazon_database));
    }

    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** True when the bucket holds a database other than the one downloaded last, or none is here yet. */
    public static boolean checkForUpdates(Context context)
    {
        try
        {
            HttpURLConnection conn = openObject(context, "HEAD");
            try
            {
                // Any status other than 200, such as a missing object, counts as no update, so an
                // empty or unreachable bucket never leads to a download.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return false;
                }
                String lastModified = conn.getHeaderField("Last-Modified");
                // A missing local file always means an update. Otherwise the stored value is
                // compared as text with the header, so any change, earlier or later, counts.
                return !databaseFile(context).exists()
                        || !preferences(context).getString(LAST_MODIFIED, "").equals(lastModified);
            } finally
            {
                conn.disconnect();
            }
        } catch (IOException e)
        {
            return false;
        }
    }

    /** Downloads the database whole, or leaves the one here as it was; true when it was downloaded. */
    public static boolean downloadDatabase(Context context)
    {
        File database = databaseFile(context);
        // The body goes to a sibling file first, so a failed or partial transfer never touches the
        // database already in place.
        File partial = new File(database.getPath() + ".download");
        try
        {
            HttpURLConnection conn = openObject(context, "GET");
            try
            {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return false;
                }
                // Creates the databases directory, which need not exist before the first download.
                database.getParentFile().mkdirs();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(partial);
                try
                {
                    Utils.copyStream(in, out);
                } finally
                {
                    out.close();
                    in.close();
                }
                // renameTo swaps in the new file in one step; if it fails, the old database stays
                // and the call reports failure.
                if (!partial.renameTo(database))
                {
                    return false;
                }
                // Last-Modified is saved only after the rename succeeds, so checkForUpdates keeps
                // reporting an update until a whole copy is in place. commit writes synchronously
                // on the calling thread.
                preferences(context).edit().putString(LAST_MODIFIED, conn.getHeaderField("Last-Modified")).commit();
                return true;
            } finally
            {
                conn.disconnect();
            }
        } catch (IOException e)
        {
            return false;
        } finally
        {
            // Runs on every path. After a successful rename the side file is already gone;
            // otherwise this removes whatever a failed transfer left.
            partial.delete();
        }
    }
}
