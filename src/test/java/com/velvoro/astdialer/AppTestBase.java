/*
 * Base for Robolectric tests that drive the real screens against a local stub server. Before each
 * test it starts the stub API, resets static state that would otherwise carry over between tests,
 * and opens the app's connections; after each test it stops the stubs. Helpers log in by typing
 * into LoginActivity's fields, wait for background work, check that a step does not block on a
 * slow server, and start the activity that another activity launched.
 */
package com.velvoro.astdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.velvoro.astdialer.activities.Dial;
import com.velvoro.astdialer.activities.LoginActivity;
import com.velvoro.astdialer.common.AppPreference;
import com.velvoro.astdialer.common.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stub.OrgServers;

/** Starts the stub API server for each test and clears the app's static state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected OrgServers servers;
    protected int port;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stub's data is read from stubs/data.json, relative to the working directory of the
        // test run.
        servers = new OrgServers(new File("stubs/data.json"));
        // Passes 0 and keeps the returned port, so each test uses whatever port the stub reports.
        port = servers.startApi(0);
        // Nulls the cached AppPreference instance so no test sees one left over from an earlier
        // test.
        setStatic(AppPreference.class, "ourInstance", null);
        // Static screen state is reset too, so a value left by one test cannot change the next.
        setStatic(Class.forName("com.velvoro.astdialer.activities.DialManualActivity"), "leadStatus", 0);
        // Puts the receiver back in IDLE, its starting state, so a call left midway by one test
        // does not change how the next test's first broadcast is read.
        setStatic(Class.forName("com.velvoro.astdialer.services.CallBroadcastReceiver"), "lastState", "IDLE");
        // The disposition lists are static; setDispos refills them when a campaign is picked.
        Common.cdispo.clear();
        Common.ncdispo.clear();
        Common.initConnections(app);
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /**
     * Writes a static field by reflection, private or not. A boxed value such as Integer 0 is
     * unboxed into an int field.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Logs in through the launcher screen as the agent, picks the campaign and returns Dial, set up. */
    protected ActivityController<Dial> loginTo(int campaign) {
        return Robolectric.buildActivity(Dial.class, login(campaign)).setup();
    }

    /** The same log-in, returning the intent that starts Dial. */
    protected Intent login(int campaign) {
        // Uses agent1 and the demo org against the stub. The click runs the campaign fetch
        // synchronously.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUser)).setText("agent1");
        ((EditText) login.findViewById(R.id.etOrg)).setText("demo");
        ((EditText) login.findViewById(R.id.etServer)).setText("127.0.0.1:" + port);
        login.findViewById(R.id.blogin).performClick();
        // Runs the queued main-looper work so the campaign dialog is showing before it is looked
        // up.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // campaign is the 0-based position in the dialog, which is also the index into the
        // returned campaign array.
        shadowOf(dialog).clickOnItem(campaign);
        idle();
        // The intent is only read from the shadow; Dial is not started here.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Dial.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits up to 10 s for work that the app left running in the background. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms at most 100 times, about 10 seconds, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    /** Runs a step while the server answers slowly: the step must not wait for it. */
    protected void withoutWaiting(Runnable step) {
        // With the stub delaying replies by 3000 ms, a step that waited for one would take at
        // least that long, and the 1500 ms limit below fails it.
        servers.delayMillis = 3000;
        long start = System.currentTimeMillis();
        step.run();
        // Reset before the assert, so a failure does not leave later requests in the test slowed.
        servers.delayMillis = 0;
        assertTrue(System.currentTimeMillis() - start < 1500);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        // Runs every task queued on the main looper up to the current time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that the activity started last, as Android would. */
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the same intent, so its extras reach the new activity.
        return Robolectric.buildActivity(type, intent).setup();
    }
}
