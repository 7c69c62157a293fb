/*
 * Robolectric tests of the web login used when IsUCBLogin is on. After the answer Yes the app gets
 * a session key and opens UCBLoginActivity, whose WebView loads the session host's login page. The
 * test signs in by posting the form itself, then tells the WebView the page finished. The right
 * password must open the main screen once as a professional, and a wrong one must keep the login
 * screen.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.modeldata.ModelData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UCBLoginTest {
    @Rule public Host host = new Host();

    private WebView webView;

    @Before
    public void setUp() throws Exception {
        host.flip(R.bool.IsUCBLogin, true);
        host.flip(R.bool.CheckAmazonS3, false);
        host.startAndAnswer("Yes");
        // The answer doesn't wait for the session key: the login screen opens once the key has come.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // After the answer's first main-looper task no activity has started yet, so the login
        // screen really waits for the key.
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        host.runUntil(() -> host.current() instanceof UCBLoginActivity);
        webView = host.current().findViewById(R.id.webView);
    }

    /** Signs in on the login page as the user's browser would, then lets the WebView hear the page finished. */
    private void signInOnThePage(String password) throws Exception {
        // The key in the activity's intent must be the one in the URL the WebView loaded, e.g. key
        // 1a2b gives .../login?session_key=1a2b.
        String key = host.current().getIntent().getStringExtra("session_key");
        assertEquals("http://www.session-host.example/login?session_key=" + key, shadowOf(webView).getLastLoadedUrl());
        // The form is posted over HTTP to the session host directly, because Robolectric's WebView
        // renders no page to fill in.
        HttpURLConnection post = (HttpURLConnection) new URL("http://www.session-host.example/login").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("user=vet&password=" + password + "&session_key=" + key).getBytes(StandardCharsets.UTF_8));
        }
        // The session host answers 200 for the right password and 401 otherwise, so this checks
        // the server's side before the app reacts.
        assertEquals(password.equals("anatomy") ? 200 : 401, post.getResponseCode());
        // Robolectric's WebView never calls its client by itself, so onPageFinished is called here
        // with the last loaded URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void signingInOnThePageOpensTheMainScreenOnce() throws Exception {
        signInOnThePage("anatomy");
        host.runUntil(() -> host.current() instanceof MainHandsetActivity);
        Activity main = host.current();
        // The same main screen must stay current for the whole 2000 wait, so the login does not
        // open it a second time.
        assertFalse(host.runUntil(() -> host.current() != main, 2000));
        assertTrue(ModelData.getInstance().isProfessional());
    }

    @Test
    public void aWrongPasswordKeepsTheLoginScreen() throws Exception {
        signInOnThePage("wrong");
        // After a failed sign-in the login screen must not start finishing at any point of the
        // 2000 wait.
        assertFalse(host.runUntil(() -> host.current().isFinishing(), 2000));
        assertTrue(host.current() instanceof UCBLoginActivity);
    }
}
