/*
 * JUnit rule that drives the app under Robolectric as a device would. before() resets ModelData as
 * a new process would, clears flipped bools and recorded service starts, creates UpdateService,
 * registers its binder for bind requests and starts OutsideServers with the app's key; after()
 * stops the servers. Activities live in a stack of controllers with their request codes. runUntil
 * idles the main looper again and again, feeds recorded starts to UpdateService, launches newly
 * started activities and closes finished ones, handing back their results. press and screen let
 * tests act on and read the top screen.
 */
package com.obvetra.miniatlas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorberen.miniatlas.SplashActivity;
import com.obvetra.miniatlas.modeldata.ModelData;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.OutsideServers;

/**
 * Plays Android's part under Robolectric for the start and the tests: runs the outside servers'
 * stand-in, binds and starts UpdateService, opens the activities that are started (handing back
 * results), and runs the main looper while the app's threads work.
 */
public class Host extends ExternalResource {
    /** The professional question's dialog text (title|message). */
    public static final String QUESTION = "Are you a professional?|";

    public Application app;
    /** Told of each new screen, where set. */
    public Consumer<String> onScreen;

    private OutsideServers servers;
    private UpdateService updateService;
    /**
     * Controllers of the open activities, bottom first. requestCodes runs parallel to this list,
     * with -1 for an activity not started for a result.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * The last screen reported to onScreen, so each change is told only once.
     */
    private String lastScreen = "";

    @Override
    public void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        newProcess();
        // ShadowBools and ShadowStartService keep static state, so each test starts without the
        // previous test's flips and recorded starts.
        ShadowBools.FLIPPED.clear();
        ShadowStartService.STARTED.clear();
        updateService = Robolectric.buildService(UpdateService.class).create().get();
        Intent bind = new Intent(app, UpdateService.class);
        // A bind to UpdateService then receives this same instance's binder, the instance that
        // runUntil later sends start commands to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, UpdateService.class), updateService.onBind(bind));
        servers = new OutsideServers(app.getString(R.string.password_secret_key)).start();
    }

    @Override
    public void after() {
        servers.stop();
    }

    /** Forgets what the app's process held, as a new process of the app would. */
    public static void newProcess() throws ReflectiveOperationException {
        // Clearing the private static instance makes the next initInstance build a new ModelData
        // that reads the preferences and database afresh.
        Field instance = ModelData.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Puts the bucket's database in place, as a download does. */
    public static void installContent(Application app) throws IOException {
        File database = app.getDatabasePath(app.getString(R.string.amazon_database));
        database.getParentFile().mkdirs();
        // Files.copy without options throws if the target already exists, so this works only where
        // no database is installed yet.
        Files.copy(new File("stubs/bucket/content.sqlite").toPath(), database.toPath());
    }

    /** Flips a shipped bool, as another build of the app would ship it. */
    public void flip(int boolId, boolean value) {
        ShadowBools.FLIPPED.put(boolId, value);
    }

    public Activity launchSplash() {
        // -1 marks the splash screen as not started for a result.
        return launch(new Intent(app, SplashActivity.class), -1);
    }

    /** Starts the app and answers the professional question with the button of that label. */
    public void startAndAnswer(String button) throws InterruptedException {
        launchSplash();
        // Waits up to 15 seconds for the question dialog, matched on its title and message text.
        runUntil(() -> QUESTION.equals(dialogText()));
        press(button);
    }

    private Activity launch(Intent intent, int requestCode) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        // The activity below is paused and stopped before the new one is set up, the order Android
        // uses when another screen comes on top.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(controller);
        requestCodes.add(requestCode);
        // setup runs create, start, post-create, resume and visible, so the returned activity is
        // already showing.
        controller.setup();
        return controller.get();
    }

    public Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the app until done holds, or for millis of real time at most; tells whether done holds. */
    public boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each round advances the main looper by 100 ms, then sleeps 10 ms of real time so the
        // app's own threads can progress. The time limit is measured in real time.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // At most one recorded service start is handled per round, always with start id 1.
            Intent service = ShadowStartService.STARTED.poll();
            if (service != null) {
                updateService.onStartCommand(service, 0, 1);
            }
            // When the current activity started one for a result, its request code goes with the
            // launch; otherwise -1 is used.
            ShadowActivity.IntentForResult forResult = shadowOf(current()).getNextStartedActivityForResult();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                launch(started, forResult != null ? forResult.requestCode : -1);
            }
            // Finished activities are closed after any launch, so a screen that starts another and
            // finishes in the same round is replaced by it.
            closeFinished();
            if (onScreen != null && !screen().equals(lastScreen)) {
                lastScreen = screen();
                onScreen.accept(lastScreen);
            }
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    public void runUntil(BooleanSupplier done) throws InterruptedException {
        // Fails the test with the screen as it stood when the 15-second limit ran out.
        if (!runUntil(done, 15000)) {
            throw new AssertionError("timed out on " + screen());
        }
    }

    private void closeFinished() {
        // Walks from the top down and never closes index 0, so the bottom activity stays as
        // current() even when it finishes.
        for (int i = stack.size() - 1; i > 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing()) {
                boolean top = i == stack.size() - 1;
                stack.remove(i).pause().stop().destroy();
                int requestCode = requestCodes.remove(i);
                // Only when the top one closes does the one below come back: it is restarted,
                // given the result if it asked for one, then resumed.
                if (top) {
                    ActivityController<? extends Activity> below = stack.get(i - 1);
                    below.restart();
                    if (requestCode >= 0) {
                        shadowOf(below.get()).callOnActivityResult(requestCode,
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    below.resume();
                }
            }
        }
    }

    /** The showing dialog, if any. */
    public AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog counts only while it shows, so a dismissed one reads as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public String dialogText() {
        AlertDialog dialog = dialog();
        if (dialog == null) {
            return "";
        }
        ShadowAlertDialog shadow = shadowOf(dialog);
        // Title and message joined by |, the form that QUESTION uses.
        return shadow.getTitle() + "|" + shadow.getMessage();
    }

    /** What the screen shows: the activity, its list, and a dialog's title, message and buttons. */
    public String screen() {
        StringBuilder screen = new StringBuilder(current().getClass().getSimpleName());
        ListView list = current().findViewById(R.id.list);
        if (list != null) {
            screen.append(" list: ").append(titles(list));
        }
        AlertDialog dialog = dialog();
        if (dialog != null) {
            screen.append(" dialog: ").append(dialogText());
            for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
                Button button = dialog.getButton(which);
                // Only visible buttons are listed, so a dialog's unused button does not appear.
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    screen.append(" [").append(button.getText()).append("]");
                }
            }
        }
        return screen.toString();
    }

    public List<String> titles() {
        return titles(current().findViewById(R.id.list));
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Builds each row's view to read the text shown, which requires rows that are TextViews,
        // as simple_list_item_1 gives.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return titles;
    }

    /**
     * Does what a user does: "field=text" types into the dialog's field of that id, a label presses
     * the dialog's button or picks the options menu's item with that text.
     */
    public void press(String step) {
        AlertDialog dialog = dialog();
        // Splits at the first = only, so the typed text may itself contain =.
        String[] field = step.split("=", 2);
        if (field.length == 2) {
            // The field name is looked up as an id resource in the app's package; this branch
            // needs a dialog to be showing.
            TextView view = dialog.findViewById(app.getResources().getIdentifier(field[0], "id", app.getPackageName()));
            view.setText(field[1]);
            return;
        }
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
            // A label is tried on the positive, then the negative button, and only then on the
            // options menu.
            if (dialog != null && dialog.getButton(which) != null && step.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                return;
            }
        }
        // A PopupMenu supplies a Menu for the activity to fill through its own
        // onCreateOptionsMenu; the matching item then goes to onOptionsItemSelected as a real menu
        // would send it.
        PopupMenu menu = new PopupMenu(current(), current().getWindow().getDecorView());
        current().onCreateOptionsMenu(menu.getMenu());
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (step.contentEquals(item.getTitle())) {
                current().onOptionsItemSelected(item);
                return;
            }
        }
        throw new AssertionError("nothing to press for " + step + " on " + screen());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Started intents name their component, and that class name is loaded to build the
            // activity.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
