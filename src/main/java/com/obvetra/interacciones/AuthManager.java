/*
 * Checks network state and validates a user name and password against a remote URL. validate fills
 * a URL template from string resources with the URL-encoded credentials and a key, then hands it
 * to a background task. That task downloads the reply through downloadWeb, maps its first number
 * to an AuthResult and reports it to the listener on the main thread. hasConnectivity is a
 * separate helper that does not take part in validation.
 */
package com.obvetra.interacciones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class AuthManager {

    public static boolean hasConnectivity(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device has no network at all, so both that case and a
        // disconnected network yield false.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();

    }

    public static String downloadWeb(Context context, String urlToDownload) throws IOException {
        URL url = new URL(urlToDownload);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        conn.connect();

        // Reading the response code makes the request complete before the body is read; for an
        // error status getInputStream throws IOException instead of returning a body, and
        // ValidateTask turns that into FAILED.
        conn.getResponseCode();

        InputStream is = conn.getInputStream();

        try {
            return Utils.readInputStream(context, is);
        } finally {
            is.close();
        }
    }

    public static void validate(Context context, CharSequence user, CharSequence pswrd,
            OnValidationListener onValidationListener) {

        String recuperatedKey = context.getResources().getString(R.string.password_secret_key);
        String baseUri = context.getString(R.string.password_auth_url);
        // The template takes three arguments in order: encoded user, encoded password, then the
        // key resource; encoding keeps characters such as & or spaces in the credentials from
        // breaking the query.
        String uri = String.format(baseUri, encodeParam(user), encodeParam(pswrd), recuperatedKey);

        ValidateTask validateTask = new ValidateTask(context, onValidationListener);
        validateTask.execute(uri);
    }

    private static String encodeParam(CharSequence value) {
        // Null input becomes an empty parameter rather than the text null; UTF-8 is always
        // available in Java, so the catch only wraps the checked exception.
        String text = value == null ? "" : value.toString();
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static interface OnValidationListener {
        public void onValidation(AuthResult result);
    }

    private static class ValidateTask extends AsyncTask<String, Integer, AuthResult> {

        private Context mContext;
        private OnValidationListener mOnValidationListener;

        ValidateTask(Context context, OnValidationListener onValidationListener) {
            mContext = context;
            mOnValidationListener = onValidationListener;
        }

        @Override
        protected AuthResult doInBackground(String... urls) {
            AuthResult result;
            try {
                String response = downloadWeb(mContext, urls[0]);
                // Only the first whitespace-separated token counts: a reply of "2 x" gives
                // CLIENT_VALIDATION_FAILED, "1" gives SUCCEDED and any other number gives FAILED.
                // An empty reply makes nextToken throw and a non-numeric one makes parseInt throw,
                // and both land in the catch below as FAILED.
                StringTokenizer singleWordTokenizer = new StringTokenizer(response);
                String singleWord = singleWordTokenizer.nextToken();
                switch (Integer.parseInt(singleWord)) {
                    case 1:
                        result = AuthResult.SUCCEDED;
                        break;
                    case 2:
                        result = AuthResult.CLIENT_VALIDATION_FAILED;
                        break;
                    default:
                        result = AuthResult.FAILED;
                        break;
                }
            }
            catch (Exception e) {
                result = AuthResult.FAILED;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(AuthResult result) {
            // Runs on the main thread, so the listener may touch views; the listener given to
            // validate must be non-null.
            mOnValidationListener.onValidation(result);
        }
    }

    public static enum AuthResult {
        SUCCEDED, CLIENT_VALIDATION_FAILED, FAILED;
    }
}
