/*
 * Robolectric tests of the start flow from SplashActivity. The app first asks whether the user is
 * a professional. The answer No downloads the content and opens the handset screen, or the split
 * screen on a 600dp-wide screen, and is kept across a new process. Yes without a required password
 * saves a professional. The main screen's Change profile menu resets the answer only once it is
 * confirmed. The ModelData singleton holds the answer, and the assertions read it after each wait.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lorberen.miniatlas.SplashActivity;
import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.activities.tablet.SplitActivity;
import com.obvetra.miniatlas.modeldata.ModelData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule public Host host = new Host();

    @Test
    public void startShowsTheSplashAndAsksWhetherTheUserIsAProfessional() throws Exception {
        // launchSplash returns the started activity, so its view is checked before the test waits
        // for the question.
        assertNotNull(host.launchSplash().findViewById(R.id.image));
        host.runUntil(() -> Host.QUESTION.equals(host.dialogText()));
        // The app records its concrete splash class in Utils.sSplashActivity, and it must be the
        // com.lorberen SplashActivity.
        assertEquals(SplashActivity.class, Utils.sSplashActivity);
        // Showing the question does not count as answering it.
        assertFalse(ModelData.getInstance().hasAskedProfessional());
    }

    @Test
    public void answerNoDownloadsTheContentOpensTheHandsetScreenAndIsKept() throws Exception {
        host.startAndAnswer("No");
        host.runUntil(() -> host.current() instanceof MainHandsetActivity);
        // The last dialog is the download's ProgressDialog, and its final message shows the
        // download ended with the content current.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The content is up to date.", shadowOf(progress).getMessage());
        assertEquals(List.of("Skeleton", "Muscles of the limb"), host.titles());

        // A new process keeps the saved answer, so the question must be skipped and the main
        // screen opened directly.
        Host.newProcess();
        host.launchSplash();
        host.runUntil(() -> {
            // The assertion inside the condition fails the test as soon as the question shows at
            // any point of the wait, not only at its end.
            assertNotEquals(Host.QUESTION, host.dialogText());
            return host.current() instanceof MainHandsetActivity;
        });
        assertTrue(ModelData.getInstance().hasAskedProfessional());
        assertFalse(ModelData.getInstance().isProfessional());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void answerNoOpensTheSplitScreenOnATablet() throws Exception {
        host.startAndAnswer("No");
        host.runUntil(() -> host.current() instanceof SplitActivity);
    }

    @Test
    public void answerYesWithoutPasswordIsSavedAsProfessional() throws Exception {
        // With no password required, Yes reaches the main screen without a sign-in dialog and
        // lists the same four titles as a password sign-in.
        host.flip(R.bool.IsPasswordRequired, false);
        host.startAndAnswer("Yes");
        host.runUntil(() -> host.current() instanceof MainHandsetActivity);
        assertTrue(ModelData.getInstance().isProfessional());
        assertEquals(4, host.titles().size());
    }

    @Test
    public void theMainScreenMenuResetsTheAnswerAfterConfirmation() throws Exception {
        host.startAndAnswer("No");
        host.runUntil(() -> host.current() instanceof MainHandsetActivity);
        Activity main = host.current();

        host.press("Change profile");
        host.press("No");
        // Declining the confirmation must leave the same main screen open. runUntil returns false
        // only if the condition never held during the 1000 wait.
        assertFalse(host.runUntil(() -> host.current() != main || main.isFinishing(), 1000));
        assertTrue(ModelData.getInstance().hasAskedProfessional());

        host.press("Change profile");
        host.press("Yes");
        host.runUntil(() -> host.current() instanceof SplashActivity && Host.QUESTION.equals(host.dialogText()));
        assertTrue(main.isFinishing());
        // The splash is restarted with RESET_PARAM set and the saved answer cleared, so the
        // question shows again.
        assertTrue(host.current().getIntent().getBooleanExtra(BaseSplashActivity.RESET_PARAM, false));
        assertFalse(ModelData.getInstance().hasAskedProfessional());
    }
}
