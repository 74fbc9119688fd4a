package mk.threep.talrono;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrono.android.api.action.CardAction;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import payments.PaymentApiStandIn;

/**
 * Drives the app's screens in tests as a user would, and the payment API stand-in they talk to.
 */
public final class Screens {
    /**
     * One server at a time, shared through static state across tests.
     */
    private static HttpServer api;

    private Screens() {
    }

    /** Starts the stand-in, with nothing in it yet, where the settings file points. */
    public static void startApi() throws Exception {
        // Stops any server still running so the port is free.
        stopApi();
        api = PaymentApiStandIn.start(PaymentApiStandIn.settingsPort());
    }

    public static void stopApi() {
        if (api != null) {
            // A delay of 0 stops without waiting for exchanges in progress.
            api.stop(0);
            api = null;
        }
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent());
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // each test has its own application, so the card store is looked up afresh
        CardAction.getInstance().resetSecurePrefs();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen that the given one started last. */
    public static Activity next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so each start can be followed
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        // The new screen gets the same intent, so extras reach it.
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Hands the result of a finished screen to the screen that asked for it. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Runs whatever the caller posts while handling the result.
        idle();
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
        // Runs what the text watchers post, such as a PIN check.
        idle();
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the main thread until the condition holds; API calls and PIN checks answer through it. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 10 seconds, 20 ms apart; the main thread runs before each check so posted answers
        // arrive.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call()) return;
        }
        fail("timed out");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest message dialog on screen (progress aside), or null. */
    public static AlertDialog dialog() {
        AlertDialog latest = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is an AlertDialog, so it is excluded by name; of the showing dialogs,
            // the last one wins.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) latest = (AlertDialog) d;
        }
        return latest;
    }

    public static String dialogMessage() {
        AlertDialog d = dialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** Waits for a message dialog and gives its text. */
    public static String awaitDialogMessage() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null;
            }
        });
        return dialogMessage();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE or _NEGATIVE) of the newest message dialog. */
    public static void pressDialog(int which) {
        // Needs a showing message dialog; dialog() gives null otherwise.
        dialog().getButton(which).performClick();
        idle();
    }
}
