/*
 * Loads the sign-in page for the session key passed in the intent's session_key extra, showing it
 * in a WebView. After every finished page it asks the session host, in the background, whether
 * that key is signed in. On a yes the activity sets RESULT_OK and finishes; otherwise it stays
 * open for the next page load.
 */
package com.obvetra.miniatlas;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvetra.interacciones.AuthManager;

/**
 * The web sign-in: shows the session host's login page for the session key and closes with
 * RESULT_OK once the host says that the key has signed in.
 */
public class UCBLoginActivity extends Activity
{
    private static final String CHECK_SESSION_URL = "http://www.session-host.example/check_session_key?session_key=";

    private String mSessionKey;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webcontent);
        mSessionKey = getIntent().getStringExtra("session_key");
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Checks again after every finished page, so the user may pass through several
                // pages before the key counts as signed in. Each check needs a new task because an
                // AsyncTask runs only once.
                new CheckSessionTask().execute(CHECK_SESSION_URL + mSessionKey);
            }
        });
        webView.loadUrl(getString(R.string.user_auth_url, mSessionKey));
    }

    private class CheckSessionTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... urls)
        {
            try
            {
                // Signed in only when the body, trimmed of whitespace, is exactly 1. Any
                // exception, including a failed download, reads as not signed in.
                return "1".equals(AuthManager.downloadWeb(UCBLoginActivity.this, urls[0]).trim());
            } catch (Exception e)
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean signedIn)
        {
            // Once the activity is closing, later checks that come back positive do nothing.
            if (signedIn && !isFinishing())
            {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
