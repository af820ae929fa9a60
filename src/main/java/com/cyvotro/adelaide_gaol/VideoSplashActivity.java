/*
 * Runs the startup steps behind the splash screen: it logs in to the eLocker server, loads the
 * site beacons and proximity distances, and then offers a continue button that opens the menu.
 * onCreate starts UserLoginTask through attemptLogin. That task's onPostExecute starts
 * ProcessBeaconsTask through processBeacons only when the login reply is not an error string and a
 * session cookie was stored. Both tasks read and write state kept in ApplicationGlobals: the
 * cookie string, the instance number, the beacon list and the distance settings. Each failure path
 * shows a toast and finishes the activity.
 */
package com.cyvotro.adelaide_gaol;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.helpers.SiteBeaconHelpers;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Splash video page
 * <p/>
 */
public class VideoSplashActivity extends Activity {

    protected static final String TAG = "VideoSplashActivity";
    private ApplicationGlobals appglobals; // Globals Class Where We Store App Settings & Methods
    /**
     * Non-null while a login is running; attemptLogin uses it to refuse a second login at the same
     * time, and onPostExecute clears it.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Works the same way for the beacon task and is cleared in that task's onPostExecute.
     */
    private ProcessBeaconsTask mBeaconTask = null;
    private View mProgressView;
    private TextView txtStatus;
    private TextView textVersion;
    private LinearLayout layoutTexts;
    private LinearLayout layoutContinue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_splash);
        appglobals = (ApplicationGlobals) getApplication();

        mProgressView = findViewById(R.id.login_progress);
        txtStatus = (TextView) findViewById(R.id.textStatus);
        textVersion = (TextView) findViewById(R.id.textVersion);
        layoutTexts = (LinearLayout) findViewById(R.id.layoutTexts);
        layoutContinue = (LinearLayout) findViewById(R.id.layoutContinue);
        // The continue area stays hidden until ProcessBeaconsTask succeeds, which is also the only
        // point where layoutTexts is hidden, and clickContinue tests that.
        layoutContinue.setVisibility(View.INVISIBLE);

        // Display version info
        PackageInfo packageInfo = null;
        // Stays empty if the package lookup fails, so the label then reads just "version ".
        String versionName = "";
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        textVersion.setText("version " + versionName);

        txtStatus.setText(getString(R.string.connecting));
        attemptLogin();
    }

    /**
     * Attempts to login using UserLoginTask asynch.
     */
    public void attemptLogin() {
        // Returns without starting anything while a login task is still pending.
        if (mAuthTask != null)
            return;
        appglobals.showProgress(mProgressView, true);
        mAuthTask = new UserLoginTask();
        mAuthTask.execute((Void) null);
    }

    /**
     * Processes Beacons to find other IDs to capture plus active Site Beacon
     */
    public void processBeacons() {
        if (mBeaconTask != null) {
            return;
        }

        // Runs only after a successful login, because the beacon requests send the cookie that the
        // login stored.
        mBeaconTask = new ProcessBeaconsTask();
        mBeaconTask.execute((Void) null);
    }

    /*
     * --------------------------------------------------------
     * UserLoginTask CLASS
     * Represents an asynchronous login/registration task used to authenticate the user.
     * --------------------------------------------------------
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {

        /**
         * Order matters here: GetWorkingInstance sets DEPLOYMENT_INSTANCE_NUM, which httpRequest
         * builds into the login URL, so it has to run first. httpRequest stores cookies only for
         * the "hub?ep=login" query and only while the cookie string is empty, so clearing it just
         * before the request lets the new session cookie be saved. The result is either the server
         * body or one of the error strings that httpRequest puts in its place.
         */
        @Override
        protected String doInBackground(Void... params) {
            String xmlParams = "<Message><GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>password</key>\n" +
                    "<string>" + appglobals.PASSWORD + "</string>\n" +
                    "<key>username</key>\n" +
                    "<string>" + appglobals.USERNAME + "</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

            //determine which instance of the WA_iPad application to use before login
            appglobals.GetWorkingInstance();

            //get the API level of the eLocker application
            appglobals.GetAPILevel();

            //each login takes the cookie of its own reply, so the cookie of an expired session is dropped
            ApplicationGlobals.cookies = "";

            //run the HTTP request and return its response
            return appglobals.httpRequest(false, "hub?ep=login", xmlParams);
        }

        @Override
        protected void onPostExecute(String responseXML) {
            mAuthTask = null;

            // Success needs two things: the reply matches none of the four error strings, and a
            // cookie was stored. An empty body, or an IOException while opening the connection,
            // makes httpRequest return "" with no cookie stored, so that case falls into the inner
            // else and shows the generic error.
            if (!responseXML.contentEquals(getString(R.string.login_authfailed)) &&
                    !responseXML.contentEquals(getString(R.string.login_unknownhost)) &&
                    !responseXML.contentEquals(getString(R.string.login_othererror)) &&
                    !responseXML.contentEquals(getString(R.string.no_network))) {
                if (!ApplicationGlobals.cookies.contentEquals("")) {
                    // Cookies are set, ready for the beacon requests
                    txtStatus.setText(getString(R.string.processing_beacons));
                    processBeacons();
                } else {
                    //failed HTTP connection
                    Toast.makeText(getBaseContext(), R.string.login_othererror, Toast.LENGTH_LONG).show();
                    VideoSplashActivity.this.finish();
                }
            } else {
                Toast.makeText(getBaseContext(), responseXML, Toast.LENGTH_LONG).show();

                //end this activity
                VideoSplashActivity.this.finish();
            }
        }
    }

    /*
     * --------------------------------------------------------
     * ProcessBeaconsTask CLASS
     * Represents an asynchronous task that loads the site beacons and proximity distances.
     * --------------------------------------------------------
     */
    public class ProcessBeaconsTask extends AsyncTask<Void, Void, String> {

        /**
         * Sends two cookie-bearing requests in turn, first the pinboard location list and then the
         * proximity setting. The result is the location reply, or login_unknownhost when either
         * reply lacks "<plist>". The second request still runs after the first one has failed.
         */
        @Override
        protected String doInBackground(Void... params) {
            String xmlParams;

            // first action after login is to read all Beacon references
            xmlParams = "<Message><GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>request_code</key>\n" +
                    "<string>pinboard_locations</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

            // Passes true so the session cookie from login goes with the request.
            String responseXML = appglobals.httpRequest(true, "hub/?ep=elocker", xmlParams);

            // Only the text from "<plist>" to the last "</plist>" is parsed; the message envelope
            // around it is dropped.
            if (responseXML.contains("<plist>")) {
                // Grab Pinboard Beacons
                String pinboardBeaconPlist = appglobals.GetRawPListFromXMLResponse(responseXML);
                ByteArrayInputStream pstream = new ByteArrayInputStream(pinboardBeaconPlist.getBytes());
                NSDictionary rootDict;
                try {
                    rootDict = (NSDictionary) XMLPropertyListParser.parse(pstream);
                    NSArray siteBeacons = (NSArray) rootDict.objectForKey("objects");
                    // The list is replaced rather than added to, so each run leaves only the
                    // beacons from this reply.
                    appglobals.siteBeaconList = new ArrayList<SiteBeacon>();
                    SiteBeaconHelpers siteBeaconHelpers = new SiteBeaconHelpers();
                    for (int c = 1; c <= siteBeacons.count(); c++) {
                        NSDictionary thisBeaconDictionary = (NSDictionary) siteBeacons.objectAtIndex(c - 1);
                        // Keeps only entries whose storeTarget contains "beacon" in any letter
                        // case; a missing key becomes "null" through String.valueOf and is
                        // skipped.
                        if (String.valueOf(thisBeaconDictionary.get("storeTarget")).toLowerCase().contains("beacon")) {
                            SiteBeacon thisBeacon = new SiteBeacon(thisBeaconDictionary, appglobals);
                            siteBeaconHelpers.storeSiteBeacon(thisBeacon, appglobals);
                        }
                    }

                    // Handle Second Scan With Beacons Found To Find Additional IDs
                    for (SiteBeacon siteBeacon : appglobals.siteBeaconList) {
                        // This second pass runs only after every beacon has been stored, because
                        // assignMyPrimaryBeacon works against the finished siteBeaconList.
                        siteBeacon.assignMyPrimaryBeacon(appglobals);
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    // A parse or cast failure returns the raw location reply at once and skips the
                    // proximity request, so the distance settings keep their previous values.
                    return responseXML;
                }
            } else {
                responseXML = getString(R.string.login_unknownhost);
            }

            // Then read the proximity range setting via API call
            xmlParams = "<Message><GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>key</key>\n" +
                    "<string>pinboard/location/proximity_definition</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

            String proximityDefinitionXML = appglobals.httpRequest(true, "hub/?ep=public_setting", xmlParams);

            if (proximityDefinitionXML.contains("<plist>")) {
                // Grab Proximity Definition
                String proximityDefinitionPlist = appglobals.GetRawPListFromXMLResponse(proximityDefinitionXML);
                ByteArrayInputStream sstream = new ByteArrayInputStream(proximityDefinitionPlist.getBytes());
                NSDictionary rootDict;
                try {
                    rootDict = (NSDictionary) XMLPropertyListParser.parse(sstream);
                    NSDictionary valueDict = (NSDictionary) rootDict.get("value");
                    NSDictionary proximityDefinitionDict = (NSDictionary) valueDict.get("proximity_definition");
                    // Each value is read as text and then parsed. If "near" is missing,
                    // String.valueOf gives "null" and parseDouble throws, so immediate is already
                    // updated while near and far keep their old values, such as the defaults 10.0
                    // and 30.0.
                    ApplicationGlobals.BEACON_IMMEDIATE_DISTANCE = Double.parseDouble(String.valueOf(proximityDefinitionDict.get("immediate")));
                    ApplicationGlobals.BEACON_NEAR_DISTANCE = Double.parseDouble(String.valueOf(proximityDefinitionDict.get("near")));
                    ApplicationGlobals.BEACON_FAR_DISTANCE = Double.parseDouble(String.valueOf(proximityDefinitionDict.get("far")));
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            } else {
                // Replaces even a successful location reply, so a proximity reply without a plist
                // fails the whole step.
                responseXML = getString(R.string.login_unknownhost);
            }

            return responseXML;
        }

        @Override
        protected void onPostExecute(String responseXML) {
            mBeaconTask = null;
            txtStatus.setText("");

            // login_othererror needs no check here, because every reply without "<plist>" has
            // already been replaced with login_unknownhost. The cookie test repeats the one made
            // after login.
            if (!responseXML.contentEquals(getString(R.string.login_authfailed)) &&
                    !responseXML.contentEquals(getString(R.string.login_unknownhost)) &&
                    !responseXML.contentEquals(getString(R.string.no_network))) {
                if (!ApplicationGlobals.cookies.contentEquals("")) {
                    // show the continue option
                    layoutTexts.setVisibility(View.INVISIBLE);
                    // Swapping the two layouts is what lets clickContinue act.
                    layoutContinue.setVisibility(View.VISIBLE);
                } else {
                    //failed HTTP connection
                    Toast.makeText(getBaseContext(), R.string.login_othererror, Toast.LENGTH_LONG).show();
                    VideoSplashActivity.this.finish();
                }
            } else {
                Toast.makeText(getBaseContext(), responseXML, Toast.LENGTH_LONG).show();

                //end this activity
                VideoSplashActivity.this.finish();
            }
        }
    }

    /**
     * Does nothing while layoutTexts is visible, so a press during loading is ignored. Calling
     * finish after starting MenuActivity removes the splash screen from the back stack.
     */
    public void clickContinue(View v) {
        // only work if the buttons are showing
        if (layoutTexts.getVisibility() != View.VISIBLE) {
            // Launch Menu Page
            Intent i = new Intent(this, MenuActivity.class);
            this.startActivity(i);
            //overridePendingTransition with specific animations
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            this.finish();
        }
    }

}
