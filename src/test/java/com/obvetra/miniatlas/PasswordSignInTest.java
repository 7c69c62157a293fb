/*
 * Robolectric tests of the password sign-in dialog that follows the professional question. The
 * right user and password reach the handset main screen as a professional. A wrong password or an
 * empty user shows the failure dialog and then the sign-in again, where Cancel returns to the
 * question. With the question turned off, the sign-in shows first and Cancel closes the screen.
 * Each step waits on the dialog text or the current activity before the next press.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.modeldata.ModelData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordSignInTest {
    /**
     * Both texts must equal host.dialogText() exactly, bar included, so a change to the dialog's
     * wording breaks every wait on them.
     */
    private static final String SIGN_IN = "Sign in as a professional|";
    private static final String FAILED = "|The user name or the password is wrong.";

    @Rule public Host host = new Host();

    /**
     * Waits for the sign-in dialog first, so the fields and the button are pressed on it and not
     * on an earlier dialog.
     */
    private void signIn(String user, String password) throws Exception {
        host.runUntil(() -> SIGN_IN.equals(host.dialogText()));
        host.press("username=" + user);
        host.press("password=" + password);
        host.press("Sign in");
    }

    @Test
    public void rightPasswordSignsInAProfessional() throws Exception {
        host.startAndAnswer("Yes");
        signIn("vet", "anatomy");
        host.runUntil(() -> host.current() instanceof MainHandsetActivity);
        assertTrue(ModelData.getInstance().isProfessional());
        // Four titles here, where the answer No in SplashActivityTest lists two: a professional
        // sees more content.
        assertEquals(4, host.titles().size());
    }

    @Test
    public void wrongPasswordOrEmptyUserFailsAndCancelAsksAgain() throws Exception {
        host.startAndAnswer("Yes");
        signIn("vet", "wrong");
        host.runUntil(() -> FAILED.equals(host.dialogText()));
        host.press("OK");
        // An empty user name fails the same way as a wrong password, even with the right password.
        signIn("", "anatomy");
        host.runUntil(() -> FAILED.equals(host.dialogText()));
        host.press("OK");
        host.runUntil(() -> SIGN_IN.equals(host.dialogText()));
        host.press("Cancel");
        host.runUntil(() -> Host.QUESTION.equals(host.dialogText()));
        assertFalse(ModelData.getInstance().hasAskedProfessional());
    }

    @Test
    public void withoutTheQuestionTheSignInComesFirstAndCancelCloses() throws Exception {
        host.flip(R.bool.AskForProfessional, false);
        host.launchSplash();
        host.runUntil(() -> SIGN_IN.equals(host.dialogText()));
        host.press("Cancel");
        host.runUntil(() -> host.current().isFinishing());
    }
}
