/*
 * Displays a local HTML map page in a WebView, controls it through javascript: URLs, and sends
 * taps on map locations to pinboard screens. When the page finishes loading, initMap calls the
 * page's init, adds one marker per entry in appglobals.mapPointPopup and signals that markers are
 * done. The page calls back through JavaScriptInterface, which starts a LoadPinboardTask;
 * loadPinboardTaskComplete then shows an error toast, returns to the splash screen or calls
 * openNextActivity. If shared preferences record that location permission was granted, a
 * GoogleApiClient checks location settings, starts fused location updates and pushes each new
 * position to the page.
 */
package com.cyvotro.adelaide_gaol;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_gaol.helpers.OfflineHelpers;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;
import com.cyvotro.adelaide_gaol.nav_drawer.NavDrawerBaseActivity;

public class MapActivity extends NavDrawerBaseActivity implements LoadPinboardTask.LoadPinboardInterface,
        LoadPinboardTask.LoadPinboardListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private final static String TAG = "MapActivity";
    private static final int JAVASCRIPT_MAP_LOADING = 1;
    /**
     * Tells onPageFinished which script to run; it is static, so its value is shared by every
     * instance of this activity.
     */
    private static int currentJavascriptRequest = 0;

    public WebView webViewMap;
    public View mapProgressSpinner;

    /**
     * Created on the thread that builds the activity; the javascript bridge posts view changes
     * through it.
     */
    final Handler myHandler = new Handler();

    ApplicationGlobals appglobals;

    // Manages all user preferences
    OfflineHelpers offlineHelpers;

    // Map javascript listener
    JavaScriptInterface JSInterface;

    /**
     * Non-null while a pinboard load is running. loadPinboard only starts a task when this is null
     * and loadPinboardTaskComplete clears it, so taps during a load are dropped.
     */
    private LoadPinboardTask mPinboardTask = null;


    //Location updates
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    Location mCurrentLocation;

    /**
     * Built by locationChecker and read by startLocationUpdates, so locationChecker has to run
     * before any updates are requested.
     */
    private static LocationRequest mLocationRequest;

    private static final int LOCATION_REQUEST_ID = 1000;
    /**
     * Static, so it keeps its value across instances; onConnected restarts updates whenever it is
     * true.
     */
    protected static boolean mRequestingLocationUpdates = false;

    /**
     * Request code given to the resolution activity for a failed client connection.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        super.onCreateDrawer();


        appglobals = (ApplicationGlobals) getApplication();
        this.offlineHelpers = new OfflineHelpers(this);

        mapProgressSpinner = findViewById(R.id.pinboard_progress);
        webViewMap = (WebView) findViewById(R.id.webViewMap);
        webViewMap.setVisibility(View.VISIBLE);
        // Needed for the page's own scripts and for every javascript: URL this class loads.
        webViewMap.getSettings().setJavaScriptEnabled(true);




        JSInterface = new JavaScriptInterface(this);
        // Exposed to the page as JSInterface and registered before the page loads, so its scripts
        // can call mapLocationClicked.
        webViewMap.addJavascriptInterface(JSInterface, "JSInterface");


        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // initMap runs only while the request code is JAVASCRIPT_MAP_LOADING; initMap then
                // sets it to -1, so later page-finished events don't add the markers again.
                switch (currentJavascriptRequest) {
                    case JAVASCRIPT_MAP_LOADING:
                        initMap("javascript:init('en')");
                        break;
                    default:
                        break;
                }
            }
        };

        webViewMap.setWebViewClient(webViewClient);

        // Set before loadUrl so that the flag is already in place when onPageFinished fires for
        // this load.
        currentJavascriptRequest = JAVASCRIPT_MAP_LOADING;
        webViewMap.loadUrl("file:///android_asset/map/map.html");


        // Location work is set up only when the stored flag says permission was granted; a missing
        // flag counts as false.
        if(offlineHelpers.getBooleanFromSharedPrefs("locationPermissionGranted", false)) {
            // Create an instance of GoogleAPIClient
            if (mGoogleApiClient == null) {
                // enableAutoManage ties the client to this activity's lifecycle under client id
                // 34992 and sends unresolved connection failures to onConnectionFailed.
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .enableAutoManage(this, 34992, this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }


            //Check location settings and request location updates
            locationChecker(mGoogleApiClient, this);
        }



    }

    public void itemSelected(View v){
        switch(v.getId()) {
            // Tapping the banner closes the map and slides it out to the right.
            case R.id.layoutBannerText:
                finish();
                overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
                break;
        }
    }



    @Override
    public void loadPinboard(String requestType, SiteBeacon currentBeacon) {

        // Ignores the request while an earlier task is still running.
        if(mPinboardTask == null){
            mPinboardTask = new LoadPinboardTask(requestType, currentBeacon, this, appglobals);
            mPinboardTask.execute();
        }
    }

    @Override
    public void loadPinboardTaskComplete(String response, String requestType) {

        mPinboardTask = null;
        // Hides the spinner shown by mapLocationClicked, then checks the response. The task
        // reports failures as the text of string resources: unknown host or no network only shows
        // that text as a toast, an authorisation failure shows a session-expired toast and goes to
        // the splash screen, and anything else moves on.
        appglobals.showProgress(mapProgressSpinner, false);

        // Check if service is available
        // Show user if no internet connection, could not connect to host or authorisation failure
        if(response.contentEquals(getString(R.string.login_unknownhost)) || response.contentEquals(getString(R.string.no_network)))
            Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG).show();
        else if(response.contentEquals(getString(R.string.login_authfailed))) {
            Toast.makeText(getBaseContext(), getString(R.string.session_expired_redirect), Toast.LENGTH_LONG).show();
            redirectToSplash();

        }
        // Otherwise proceed to the next screen for the chosen beacon
        else
            openNextActivity(requestType);
    }

    @Override
    public void openNextActivity(String requestType) {

        Intent i;

        // Nothing opens when eLockerItemsList is null or empty. With exactly one item, it is
        // stored as selectedPinboardItem and opened directly as a folder view or an item view; two
        // or more items open the full pinboard list.
        if(appglobals.eLockerItemsList != null && appglobals.eLockerItemsList.size() >= 1){

            if(appglobals.eLockerItemsList.size() == 1){
                appglobals.selectedPinboardItem = appglobals.eLockerItemsList.get(0);
                if(appglobals.selectedPinboardItem.isFolder()){
                    i = new Intent(this, PinboardFolderViewActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                } else{
                    i = new Intent(this, PinboardItemViewActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                }
            }else {
                i = new Intent(this, PinboardActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
            }

            // Only the exact type "map" keeps this activity; "map_topic", which mapLocationClicked
            // sends, finishes it after the next screen starts.
            if(!requestType.contentEquals("map"))
                finish();


        }
    }


    /**
     * Redirect user to splash screen
     */
    private void redirectToSplash(){

        Intent i = new Intent(this, VideoSplashActivity.class);
        startActivity(i);
        finish();
    }


    /**
     * Methods for interacting with the map view javascript (Mainly opening the marker info windows)
     */

    // Runs the logic on the map once the page has loaded (loads up map locations)
    private void initMap(String js){
        // Runs the init script passed in by onPageFinished; js is then reused for each marker
        // script.
        webViewMap.loadUrl(js);

        // i runs from 1 to size and entries are read at i-1, so each point is visited once in list
        // order; an empty list adds no markers but still signals completion.
        for(int i = 1; i<= appglobals.mapPointPopup.size(); i++) {

			// Values that sit inside HTML markup are HTML-encoded first and then JS-escaped. The
			// browser undoes the JS quoting before it parses the HTML, so this order is required.
			// String.valueOf turns a null value into the text "null"; a missing summary is left empty.
			String pointName = escapeJs(String.valueOf(appglobals.mapPointPopup.get(i-1).getMapPointName()));
			String thumbnailUrl = escapeJs(TextUtils.htmlEncode(String.valueOf(appglobals.mapPointPopup.get(i-1).getThumbnailUrl())));
			String title = escapeJs(TextUtils.htmlEncode(String.valueOf(appglobals.mapPointPopup.get(i-1).getTitle())));
			String summary = escapeJs(TextUtils.htmlEncode(appglobals.mapPointPopup.get(i-1).getSummary() == null ? "" : appglobals.mapPointPopup.get(i-1).getSummary()));

			// Builds createMarker([x,y], name, locationId, activeHtml, inactiveHtml). Both popups
			// show the thumbnail, title and summary, but only the active one calls AndroidCallback
			// with the location id and returns false so the '#' link doesn't navigate. The
			// coordinates and id go in unquoted, as numbers.
			js = "javascript:createMarker(["+appglobals.mapPointPopup.get(i-1).getCoordX()+","+appglobals.mapPointPopup.get(i-1).getCoordY()+"],\""+pointName+"\","+appglobals.mapPointPopup.get(i-1).getLocationId()+",\"<a href='#' onclick='AndroidCallback("+ appglobals.mapPointPopup.get(i-1).getLocationId()+");return false;' class='map-popup-link'> <span class='map-popup-image'><img src='"+ thumbnailUrl+"'/> </span><span class='map-popup-text'><h1>"+ title+"</h1>"+ summary+"<span class='info-line'>"+getString(R.string.active_popup_content)+"</span></span></a>\", \"<a href='#' class='map-popup-link'> <span class='map-popup-image'><img src='"+ thumbnailUrl+"'/> </span><span class='map-popup-text'><h1>"+ title+"</h1> "+ summary+"<span class='info-line'>"+getString(R.string.inactive_popup_content)+"</span></span></a>\")";
			createMarker(js);
        }

        // Tells the page that every marker has been sent.
        js = "javascript:createMarkerFinished()";
        createMarkerFinished(js);
        // -1 matches no request code, so later page-finished events leave the map alone.
        currentJavascriptRequest = (-1);

    }

    // Encodes a value for use inside a quoted javascript string literal
    private static String escapeJs(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                case '%': sb.append("\\u0025"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    // Create marker on the map inside initMap()
    private void createMarker(final String js){
        webViewMap.loadUrl(js);
    }

    // Tell the map that all markers have been created inside initMap()
    private void createMarkerFinished(final String js){
        webViewMap.loadUrl(js);
    }

    // Opens marker popup on click
    private void openPopupOnMap(final String js){
        // Runs a caller-built javascript: URL that opens a marker's popup.
        webViewMap.loadUrl(js);
    }


    // Animate markers shown on the map
    private void animateLocationsByIds(String js){

        // Runs a caller-built javascript: URL that animates markers.
        webViewMap.loadUrl(js);
    }

    public void bounceMarker(final String locationId) {

        // The stop runnable is posted before the start runnable on the same view queue, so any
        // earlier bounce ends before the new one begins.
        stopBouncing();

        // Run javascript code on the map view's thread
        webViewMap.post(new Runnable() {
            @Override
            public void run() {

                // locationId is inserted unquoted into a javascript array literal, so it must be a
                // number or a comma-separated list of numbers; for example "3,7" gives [3,7].
                final String js = "javascript:bounceStartForMarkersByLids(["+locationId+"]);";
                webViewMap.loadUrl(js);
            }
        });

    }

    public void stopBouncing() {

        // Run javascript code on the map view's thread
        webViewMap.post(new Runnable() {
            @Override
            public void run() {
                final String js = "javascript:stopBouncing();";
                webViewMap.loadUrl(js);
            }
        });

    }


    /**
     * Custom javascript interface to listen to location clicks inside the html map
     * Allows capturing click events on map pins (locations)
     *
     */
    public class JavaScriptInterface {

        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }


        @JavascriptInterface
        public void mapLocationClicked(int locationId) {

            // A visible spinner means a pinboard load is already under way, so clicks are ignored
            // until loadPinboardTaskComplete hides it.
            if(mapProgressSpinner.getVisibility() != View.VISIBLE){
                String zoneName = "";
                // Takes the title of the first point with this id; zoneName stays empty if no
                // point matches.
                for(int i = 1; i<= appglobals.mapPointPopup.size(); i++){
                    if(appglobals.mapPointPopup.get(i-1).getLocationId() == locationId) {
                        zoneName = appglobals.mapPointPopup.get(i-1).getTitle();
                        break;
                    }
                }

                // Load up pinboard for the selected topic
                appglobals.selectedTopicID = locationId;
                appglobals.selectedTopicName = zoneName;
                // Javascript interface methods run off the UI thread, so showing the spinner is
                // posted through myHandler.
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapProgressSpinner.setVisibility(View.VISIBLE);
                    }
                });
                // map_topic uses the selectedTopicID set just above.
                loadPinboard("map_topic", null);
            }
        }
    }

    /**
     GOOGLE LOCATION UPDATES API
     **/

    /**
     * Checks-If location settings are on or off
     */
    public void locationChecker(GoogleApiClient googleApiClient, final Activity activity) {

        // Creating location request object
        mLocationRequest = LocationRequest.create();
        // High accuracy, with updates every 5 seconds and none faster than that.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5000L);
        mLocationRequest.setFastestInterval(5000L);

        // Creating location settings request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        // Asks for the settings dialog to be shown when a change is needed.
        builder.setAlwaysShow(true);

        // The check runs asynchronously; its result arrives in the callback below.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // Any other status code starts nothing and leaves mRequestingLocationUpdates as it
                // was.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location requests here.
                        mRequestingLocationUpdates = true;
                        startLocationUpdates();
                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // The user's answer to the dialog arrives in onActivityResult under
                        // LOCATION_REQUEST_ID; if the dialog can't be launched, updates stay off.
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            status.startResolutionForResult(activity, LOCATION_REQUEST_ID);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    /**
     * Listening for location settings dialog response
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult()", Integer.toString(resultCode));

        // Only the settings dialog's request code is handled. OK starts updates; cancel clears the
        // flag so onConnected won't start them later.
        switch (requestCode) {
            case LOCATION_REQUEST_ID:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // All required changes were successfully made
                        mRequestingLocationUpdates = true;
                        startLocationUpdates();
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        // The user was asked to change settings, but chose not to
                        mRequestingLocationUpdates = false;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Either fine or coarse permission is enough. The last known location is only logged, and
        // getLastLocation can return null when there is no fix.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                Log.e(TAG, "Latitude = " + String.valueOf(mLastLocation.getLatitude()));
                Log.e(TAG, "Longitude = " + String.valueOf(mLastLocation.getLongitude()));
            }

            // Restarts updates after each connect if settings were accepted earlier.
            if (mRequestingLocationUpdates) {
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in onConnectionFailed.

        if (connectionResult.hasResolution()) {
            // On a failure that can be resolved, starts Play services' resolution activity with
            // CONNECTION_FAILURE_RESOLUTION_REQUEST; otherwise only the error code is logged.
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);

            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Error", "Location services connection failed with code " + connectionResult.getErrorCode());
        }
    }

    protected void startLocationUpdates() {
        // Does nothing unless fine or coarse permission is held; each update arrives in
        // onLocationChanged.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the newest fix so that the posted runnable reads the latest position.
        mCurrentLocation = location;
        updateLatLongOnMap();
    }

    private void updateLatLongOnMap(){

        Log.e(TAG, "lat = " + mCurrentLocation.getLatitude());
        Log.e(TAG, "lat = " + mCurrentLocation.getLongitude());

        // Run javascript code on the map view's thread

        webViewMap.post(new Runnable() {
            @Override
            public void run() {

                // Latitude and longitude go in as plain numbers, e.g.
                // updateUserLocation(-34.9,138.6).
                final String js = "javascript:updateUserLocation(" + mCurrentLocation.getLatitude() + "," +  mCurrentLocation.getLongitude() + ")";
                webViewMap.loadUrl(js);
            }
        });

    }

    protected void stopLocationUpdates() {
        // Detaches this activity from fused location updates.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    protected void onStart() {
        // Before we request the LocationUpdates,
        // we want to be sure that connection exists.
        if(mGoogleApiClient != null){
            // Connects on every start; onConnected then restarts updates if they were on.
            mGoogleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {

        // In order to save battery, we disconnect googleApiClient,
        // which will stop receiving updates in the background.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Updates are removed while the client is still connected, then it disconnects; a
            // client that isn't connected is left alone.
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }

        super.onStop();
    }
}
