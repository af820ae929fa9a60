package com.cyvotro.adelaide_gaol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;

import elocker.stub.ElockerStubServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the Robolectric tests: the stub eLocker server on this machine, reached through
 * the JVM proxy setting, fresh application state per test, and waiting for the app's background
 * tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static ElockerStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ElockerStubServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetState() {
        // statics of the app outlive a test in the same sandbox
        ApplicationGlobals.cookies = "";
        ApplicationGlobals.DEPLOYMENT_INSTANCE_NUM = 1;
        ApplicationGlobals.DEPLOYMENT_API_LEVEL = 2.0d;
        server.setAccount(ApplicationGlobals.USERNAME, ApplicationGlobals.PASSWORD);
    }

    @After
    public void restoreProxy() {
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    protected ApplicationGlobals globals() {
        return (ApplicationGlobals) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the app's tasks run in the background. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    /** Starts the activity that the given one started last, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The splash logs in against the stub; Continue opens the menu. */
    protected MenuActivity loginToMenu() {
        return continueToMenu(Robolectric.buildActivity(VideoSplashActivity.class).setup().get());
    }

    /** Waits until the splash has logged in, then taps Continue, which opens the menu. */
    protected static MenuActivity continueToMenu(VideoSplashActivity splash) {
        View layoutContinue = splash.findViewById(R.id.layoutContinue);
        waitFor(() -> layoutContinue.getVisibility() == View.VISIBLE || splash.isFinishing());
        assertEquals(View.VISIBLE, layoutContinue.getVisibility());
        splash.clickContinue(layoutContinue);
        return next(splash, MenuActivity.class);
    }

    /** Waits until a pinboard load of the activity has ended (its progress view is hidden). */
    protected static void waitForLoad(Activity activity) {
        View progress = activity.findViewById(R.id.pinboard_progress);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }
}
