/*
 * Launches the app under Robolectric and prints what each screen shows, without asserting
 * anything. It builds the launcher's VideoSplashActivity and waits until the splash either shows
 * Continue, finishes or raises a toast. It then prints the texts on screen. On a toast it prints
 * the toast and stops; otherwise it taps Continue and prints the MenuActivity that opens next.
 */
package com.cyvotro.adelaide_gaol;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as Android launches it (application, then the launcher
 * activity), against the stub server, and prints each screen's visible texts:
 * mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestSupport {

    @Test
    public void start() {
        // Starting the splash with the package's own launch intent gives it the intent the
        // launcher would send, not a bare one.
        Intent launch = globals().getPackageManager().getLaunchIntentForPackage(globals().getPackageName());
        VideoSplashActivity splash = Robolectric.buildActivity(VideoSplashActivity.class, launch).setup().get();
        print(splash);
        View layoutContinue = splash.findViewById(R.id.layoutContinue);
        // Any of the three outcomes ends the wait, so a failed start still gets printed.
        waitFor(() -> layoutContinue.getVisibility() == View.VISIBLE || splash.isFinishing()
                || ShadowToast.getTextOfLatestToast() != null);
        print(splash);
        // A toast is taken as the failed path, so Continue is not tapped.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        System.out.println("Loaded " + globals().siteBeaconList.size() + " site beacons; tapping Continue");
        splash.clickContinue(layoutContinue);
        print(next(splash, MenuActivity.class));
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not visible is skipped together with all its children, so texts on hidden
        // layouts are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses count too, while empty texts are dropped; each
        // text is appended as " [text]", giving a line such as "== MenuActivity: [A] [B]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
