/*
 * Exercises the AuthManager calls that the app uses to validate a user and to check the network,
 * under Robolectric.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obvetra.interacciones.AuthManager;
import com.obvetra.interacciones.AuthManager.AuthResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.OutsideServers;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * validate reports through a callback. This helper polls up to 1000 times at 10 ms, about ten
     * seconds, idling the main looper each time so a result posted there gets delivered, and
     * returns null if none came.
     */
    private AuthResult validate(String user, String password) throws InterruptedException {
        AtomicReference<AuthResult> result = new AtomicReference<>();
        AuthManager.validate(app, user, password, result::set);
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void validateTellsAForeignKeyAndAnUnreachableServerApart() throws Exception {
        // Started with a key other than the app's, the servers answer, but the answer fails client
        // validation; once they stop, the same call gives plain FAILED.
        OutsideServers servers = new OutsideServers("another-app-key").start();
        try {
            assertEquals(AuthResult.CLIENT_VALIDATION_FAILED, validate("vet", "anatomy"));
        } finally {
            servers.stop();
        }
        assertEquals(AuthResult.FAILED, validate("vet", "anatomy"));
    }

    @Test
    public void hasConnectivityFollowsTheActiveNetwork() {
        assertTrue(AuthManager.hasConnectivity(app));
        // Removing the active network info is enough for hasConnectivity to report false.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(AuthManager.hasConnectivity(app));
    }
}
