/*
 * Runs the app under Robolectric as a manual entry point rather than a test. It drives Host by
 * hand instead of as a rule and prints each screen. It then replays the press steps from a system
 * property, waiting a fixed time after each.
 */
package com.obvetra.miniatlas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here; not a test, and the test run leaves it out.
 * It launches SplashActivity with the outside servers' stand-in running and prints each screen;
 * -Dpress="No" or -Dpress="Yes;username=vet;password=anatomy;Sign in" does, step by step,
 * what a user does (a label presses a dialog button or a menu item, id=text types into a field).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Called by hand because there is no @Rule; after() sits in finally, so it runs even when
        // a step throws.
        host.before();
        try {
            host.onScreen = screen -> System.out.println("SCREEN " + screen);
            host.launchSplash();
            // A condition that is never true makes runUntil run the app for the whole 3000 wait,
            // so the screens settle before the next step.
            host.runUntil(() -> false, 3000);
            // Empty steps are skipped, as with doubled semicolons or no property at all. The
            // default "" splits into one empty step, which gives no press, and "No" gives one
            // press.
            for (String step : System.getProperty("press", "").split(";")) {
                if (!step.isEmpty()) {
                    System.out.println("PRESS " + step);
                    host.press(step);
                    host.runUntil(() -> false, 3000);
                }
            }
        } finally {
            host.after();
        }
    }
}
