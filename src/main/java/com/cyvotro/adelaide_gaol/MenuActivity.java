/*
 * Home menu screen. Taps on the three topic containers store a topic ID and name in the shared
 * ApplicationGlobals, then call loadPinboard, which shows the progress view and runs one
 * LoadPinboardTask at a time. When the task reports back through loadPinboardTaskComplete, the
 * progress view is hidden. The result string then picks one of three outcomes: a toast, a redirect
 * to the splash screen, or openNextActivity with the request type. A visible progress view works
 * as a busy flag, so taps that arrive during a load are ignored.
 */
package com.cyvotro.adelaide_gaol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_gaol.item_models.ElockerItem;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;
import com.cyvotro.adelaide_gaol.nav_drawer.NavDrawerBaseActivity;

public class MenuActivity extends NavDrawerBaseActivity
        implements LoadPinboardTask.LoadPinboardInterface, LoadPinboardTask.LoadPinboardListener, View.OnClickListener {

    private static final String TAG = "MenuActivity";
    ApplicationGlobals appglobals;
    /**
     * Non-null only while a load runs; loadPinboardTaskComplete clears it, and loadPinboard checks
     * it before starting another task.
     */
    private LoadPinboardTask mPinboardTask = null;
    private View mProgressView;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // inflate activity layout
        setContentView(R.layout.activity_menu);

        // call NavDrawer Parent onCreate Method
        super.onCreateDrawer();

        // Initialize application globals
        appglobals = (ApplicationGlobals) getApplication();

        // If app globals are not set for any reason, redirect to splash
        if (appglobals.siteBeaconList == null) {
            // The splash screen is started and this activity finished, but onCreate still carries
            // on, so the progress view below is looked up either way.
            redirectToSplash();
        }

        // Initialize Progress View
        mProgressView = findViewById(R.id.pinboard_progress);

    }


    /**
     *
     * Central onClick Event Handler (mainly for layout containers)
     *
     * @param v
     */
    public void itemSelected(View v) {

        // While the progress view shows, a load is in progress, so the tap is dropped instead of
        // starting a second task.
        if (mProgressView.getVisibility() != View.VISIBLE) {

            switch (v.getId()) {
                case R.id.layoutTopic1:  // Plan your visit
                    // The ID and name stay in appglobals for later screens to read; a "topic"
                    // request passes no beacon.
                    appglobals.selectedTopicID = 23;
                    appglobals.selectedTopicName = getString(R.string.menu_1);
                    loadPinboard("topic", null);
                    break;
                case R.id.layoutTopic2:  // While you're at
                    appglobals.selectedTopicID = 24;
                    appglobals.selectedTopicName = getString(R.string.menu_2);
                    loadPinboard("topic", null);
                    break;
                case R.id.layoutTopic3: // About
                    appglobals.selectedTopicID = 25;
                    appglobals.selectedTopicName = getString(R.string.menu_3);
                    loadPinboard("topic", null);
                    break;
            }
        }
    }


    @Override
    public void onClick(View v) {

        if (mProgressView.getVisibility() != View.VISIBLE) {

            // Views given this listener must carry an ElockerItem tag; the item is stored globally
            // so the opened folder or item screen can read it.
            appglobals.selectedPinboardItem = (ElockerItem) v.getTag();

            if (appglobals.selectedPinboardItem.isFolder()) {

                Intent i = new Intent(this, PinboardFolderViewActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);

            } else {

                Intent i = new Intent(this, PinboardItemViewActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);

            }
        }
    }


    /**
     *
     * Inherited method from LoadPinboardTask
     *
     * @param requestType
     * @param beacon
     */
    @Override
    public void loadPinboard(String requestType, SiteBeacon beacon) {

        // Makes loads single-flight: a call made while mPinboardTask is set does nothing, not even
        // showing progress.
        if (mPinboardTask == null) {

            appglobals.showProgress(mProgressView, true);
            mPinboardTask = new LoadPinboardTask(requestType, beacon, this, appglobals);
            mPinboardTask.execute();
        }
    }


    /**
     *
     * Catches the Back Button press and exits the app
     *
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Ends the whole process after finishing, so the in-memory globals are discarded along
        // with it.
        System.exit(0); // exit app
    }


    /**
     *
     * Inherited method from LoadPinboardTask
     *
     * @param result
     * @param requestType
     */
    @Override
    public void loadPinboardTaskComplete(String result, String requestType) {

        // Cleared first, so a new loadPinboard call is allowed whatever the outcome below.
        mPinboardTask = null;
        appglobals.showProgress(mProgressView, false);

        // A name-lookup failure or missing network is shown as the result text itself. An auth
        // failure shows a session message and returns to splash. Any other string counts as
        // success.
        if (result.contentEquals(getString(R.string.login_unknownhost)) || result.contentEquals(getString(R.string.no_network))) {

            Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();

        } else if (result.contentEquals(getString(R.string.login_authfailed))) {

            Toast.makeText(getBaseContext(), getString(R.string.session_expired_redirect), Toast.LENGTH_LONG).show();
            redirectToSplash();

        } else {

            // The request type ("topic" from this screen, "beacon" from the tool fragment) decides
            // which screen opens next.
            openNextActivity(requestType);

        }
    }


    /**
     *
     * Redirect to splash activity
     *
     */
    private void redirectToSplash() {
        Intent i = new Intent(this, VideoSplashActivity.class);
        startActivity(i);
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

}
