/*
 * Base screen that adds a navigation drawer, a single tool-panel container and pinboard loading to
 * the activities that extend it. Menu and tool taps first store the selected topic on the shared
 * ApplicationGlobals, then start one LoadPinboardTask. Its completion callback narrows or checks
 * the loaded item lists and chooses the next screen, which is the map, the pinboard list or a
 * single folder view. Storage and location access are asked for through an explanation dialog
 * followed by a system request, and the results come back in onRequestPermissionsResult.
 * onCreateDrawer has to run before any other method here, because that is where the views and
 * helpers are fetched.
 */
package com.cyvotro.adelaide_gaol.nav_drawer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyvotro.adelaide_gaol.CaptureEditAudioFragment;
import com.cyvotro.adelaide_gaol.CaptureEditPhotoFragment;
import com.cyvotro.adelaide_gaol.CaptureEditTextFragment;
import com.cyvotro.adelaide_gaol.CaptureEditVideoFragment;
import com.cyvotro.adelaide_gaol.CaptureToolFragment;
import com.cyvotro.adelaide_gaol.CodeToolFragment;
import com.cyvotro.adelaide_gaol.CollectionActivity;
import com.cyvotro.adelaide_gaol.MapActivity;
import com.cyvotro.adelaide_gaol.MenuActivity;
import com.cyvotro.adelaide_gaol.NearMeNowToolFragment;
import com.cyvotro.adelaide_gaol.PinboardActivity;
import com.cyvotro.adelaide_gaol.PinboardFolderViewActivity;
import com.cyvotro.adelaide_gaol.R;
import com.cyvotro.adelaide_gaol.VideoSplashActivity;
import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_gaol.helpers.OfflineHelpers;
import com.cyvotro.adelaide_gaol.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureFavouriteObject;
import com.cyvotro.adelaide_gaol.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureTextObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureVideoObject;
import com.cyvotro.adelaide_gaol.item_models.ElockerItem;
import com.cyvotro.adelaide_gaol.item_models.PinboardItemStrip;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;

import java.util.ArrayList;

/**
 * A subclass must set a layout containing nav_drawer_layout, tools_fragment_container and
 * pinboard_progress, then call onCreateDrawer. The click methods that take a View are written for
 * view click handlers.
 */
public class NavDrawerBaseActivity extends FragmentActivity implements LoadPinboardTask.LoadPinboardListener {

    DrawerLayout drawerLayoutNav;

    FrameLayout toolsFragmentContainer;

    /**
     * Holds the one tool fragment currently shown in the container, or null when the panel is
     * closed. handleFragment uses it to decide between opening, switching and closing.
     */
    Fragment activeFragment;

    ApplicationGlobals appglobals;
    OfflineHelpers offlineHelpers;

    View mProgressView;

    /**
     * Becomes true once a storage check or a permission result confirms access. Only a denied
     * result sets it back to false.
     */
    private boolean writeAccessible = false;

    /**
     * These request codes are matched in onRequestPermissionsResult to tell the storage request
     * apart from the location request.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL = 5;
    private static final int PERMISSION_REQUEST_LOCATION = 6;

    /**
     * Looks up views, so it must be called after the content view is set. The tool container
     * starts hidden until a tool is opened.
     */
    public void onCreateDrawer() {
        appglobals = (ApplicationGlobals) getApplication();
        offlineHelpers = new OfflineHelpers(this);

        mProgressView = findViewById(R.id.pinboard_progress);
        toolsFragmentContainer = (FrameLayout) findViewById(R.id.tools_fragment_container);
        toolsFragmentContainer.setVisibility(View.GONE);

        drawerLayoutNav = (DrawerLayout) findViewById(R.id.nav_drawer_layout);
    }

    /**
     * Only opens the drawer, from the left. The menu handlers close it again.
     */
    public void openCloseNavDrawer(View v){
        drawerLayoutNav.openDrawer(Gravity.LEFT);
    }

    public void hideShowBeaconFragment(View v) {
        // A new instance is created on each tap. Because handleFragment compares classes, a second
        // tap on the same button closes the panel instead of stacking another copy.
        Fragment nearMeNowFragment = new NearMeNowToolFragment();
        handleFragment(nearMeNowFragment);
    }

    public void hideShowCaptureFragment() {
        // The permission answer comes back asynchronously. On the first tap without access,
        // writeAccessible stays false and nothing opens, so the user has to tap again after
        // granting.
        checkWriteExternalAccess();
        if(writeAccessible) {
            Fragment captureFragment = new CaptureToolFragment();
            handleFragment(captureFragment);
        }
    }

    /**
     * Each holder keeps the item being captured or edited while a tool fragment is open, and
     * closeToolFragment resets all of them to null. loadPinboardTaskComplete reads
     * captureFavouriteObject's reference ID for collection and map_topic loads.
     */
    public CapturePhotoObject capturePhotoObjectHolder = null;
    public CaptureVideoObject captureVideoObjectHolder = null;
    public CaptureTextObject captureTextObjectHolder = null;
    public CaptureAudioObject captureAudioObjectHolder = null;
    public CaptureFavouriteObject captureFavouriteObject = null;

    /**
     * The edit methods skip handleFragment's toggle. They always slide their fragment in over
     * whatever is in the container and record it as the active one.
     */
    public void editCapturedPhoto() {

        toolsFragmentContainer.setVisibility(View.VISIBLE);
        Fragment captureEditFragment = new CaptureEditPhotoFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.push_up_in, R.anim.stay_still);
        fragmentTransaction.replace(R.id.tools_fragment_container, captureEditFragment);

        fragmentTransaction.commit();

        activeFragment = captureEditFragment;
    }

    public void editCapturedVideo() {

        toolsFragmentContainer.setVisibility(View.VISIBLE);
        Fragment captureEditVideoFragment = new CaptureEditVideoFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.push_up_in, R.anim.stay_still);
        fragmentTransaction.replace(R.id.tools_fragment_container, captureEditVideoFragment);

        fragmentTransaction.commit();

        activeFragment = captureEditVideoFragment;
    }

    public void editTextItem() {

        toolsFragmentContainer.setVisibility(View.VISIBLE);
        Fragment captureEditTextFragment = new CaptureEditTextFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.push_up_in, R.anim.stay_still);
        fragmentTransaction.replace(R.id.tools_fragment_container, captureEditTextFragment);

        fragmentTransaction.commit();

        activeFragment = captureEditTextFragment;
    }

    public void editAudioItem() {

        toolsFragmentContainer.setVisibility(View.VISIBLE);
        Fragment captureEditAudioFragment = new CaptureEditAudioFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.push_up_in, R.anim.stay_still);
        fragmentTransaction.replace(R.id.tools_fragment_container, captureEditAudioFragment);

        fragmentTransaction.commit();

        activeFragment = captureEditAudioFragment;
    }

    public void hideShowCodeFragment(View v) {
        Fragment codeFragment = new CodeToolFragment();
        handleFragment(codeFragment);
    }

    public void closeTool(View v) {
        closeToolFragment();
    }

    /**
     * Removes the active fragment, hides the container and clears every capture holder. Anything
     * still needed from a holder has to be read before this runs.
     */
    public void closeToolFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.push_down_out, R.anim.push_down_out);
        fragmentTransaction.remove(activeFragment);
        fragmentTransaction.commit();
        activeFragment = null;
        toolsFragmentContainer.setVisibility(View.GONE);

        capturePhotoObjectHolder = null;
        captureVideoObjectHolder = null;
        captureAudioObjectHolder = null;
        captureTextObjectHolder = null;
        captureFavouriteObject = null;

    }

    /**
     * Three cases. With an empty panel, the fragment slides up into view. With the same tool class
     * already showing, the panel closes. With a different tool showing, the new one cross-fades
     * in.
     */
    public void handleFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if(activeFragment == null) {
            toolsFragmentContainer.setVisibility(View.VISIBLE);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.push_up_in, R.anim.stay_still);
            fragmentTransaction.replace(R.id.tools_fragment_container, fragment);

            fragmentTransaction.commit();

            activeFragment = fragment;
        } else {
            // Classes are compared, not instances. For example, if NearMeNowToolFragment is
            // showing and the user taps the code button, the CodeToolFragment replaces it, while
            // tapping the beacon button again closes the panel.
            if(activeFragment.getClass() == fragment.getClass()) {
                closeToolFragment();
            } else {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                fragmentTransaction.replace(R.id.tools_fragment_container, fragment);
                fragmentTransaction.commit();
                activeFragment = fragment;
            }
        }
    }

    public void toolMenuItemSelected(View v) {

        // The progress view is shown while a pinboard load runs, so taps are ignored until
        // loadPinboardTaskComplete hides it.
        if(mProgressView.getVisibility() != View.VISIBLE) {

            drawerLayoutNav.closeDrawer(Gravity.LEFT);

            Intent intent;

            switch (v.getId()) {
                case R.id.imageHome:
                    // MenuActivity is never finished, since it is the home screen. Other screens
                    // finish, which returns the user to the screen below them.
                    if (!(NavDrawerBaseActivity.this instanceof MenuActivity)) {
                        finish();
                        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
                    }
                    break;
                case R.id.imageCapture:
                    hideShowCaptureFragment();
                    break;
                case R.id.imageCollection:
                    // Does nothing when already on the collection screen. Otherwise it opens only
                    // if storage access is already confirmed, just as capture does.
                    if (!(NavDrawerBaseActivity.this instanceof CollectionActivity)) {

                        checkWriteExternalAccess();

                        if (writeAccessible) {
                            drawerLayoutNav.closeDrawer(Gravity.LEFT);
                            intent = new Intent(this, CollectionActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);

                            // Finishing every screen except MenuActivity keeps the back stack
                            // short: the menu stays underneath, and the screen it left is
                            // replaced.
                            if (!(NavDrawerBaseActivity.this instanceof MenuActivity)) {
                                finish();
                            }
                        }
                    }

                    break;
                default:
                    break;
            }

        }

    }

    public void navMenuItemSelected(View v) {

        // Like the tool menu, this is blocked while a load is in progress. That prevents a second
        // navigation or a second load from starting mid-request.
        if(mProgressView.getVisibility() != View.VISIBLE) {

            switch (v.getId()) {

                case R.id.layoutNavMenuHome:

                    if (NavDrawerBaseActivity.this instanceof MenuActivity) {
                        drawerLayoutNav.closeDrawer(Gravity.LEFT);
                    } else {
                        finish();
                        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
                    }

                    break;

                case R.id.layoutNavMenuItem1:

                    drawerLayoutNav.closeDrawer(Gravity.LEFT);
                    // Each topic entry stores a fixed topic ID and its menu label on the globals
                    // before loading. LoadPinboardTask receives appglobals and is given no topic
                    // of its own.
                    appglobals.selectedTopicID = 18;
                    appglobals.selectedTopicName = getString(R.string.nav_menu_item_1);
                    loadPinboard("topic", null);

                    break;

                case R.id.layoutNavMenuItem2:

                    drawerLayoutNav.closeDrawer(Gravity.LEFT);
                    appglobals.selectedTopicID = 19;
                    appglobals.selectedTopicName = getString(R.string.nav_menu_item_2);
                    loadPinboard("topic", null);

                    break;

                case R.id.layoutNavMenuItem3:

                    drawerLayoutNav.closeDrawer(Gravity.LEFT);
                    appglobals.selectedTopicID = 20;
                    appglobals.selectedTopicName = getString(R.string.nav_menu_item_3);
                    loadPinboard("topic", null);

                    break;

                case R.id.layoutNavMenuItem4:

                    drawerLayoutNav.closeDrawer(Gravity.LEFT);
                    appglobals.selectedTopicID = 21;
                    appglobals.selectedTopicName = getString(R.string.nav_menu_item_4);
                    loadPinboard("topic", null);

                    break;

                case R.id.layoutNavMenuItem5:

                    // On the map screen, this entry only closes the drawer, so the map is not
                    // reopened on top of itself.
                    if(NavDrawerBaseActivity.this instanceof MapActivity) {
                        drawerLayoutNav.closeDrawer(Gravity.LEFT);
                        break;
                    }

                    drawerLayoutNav.closeDrawer(Gravity.LEFT);
                    // Topic ID 0 is stored for the map entry. If the map points are not prepared
                    // yet, the pinboard is loaded first. Otherwise the map opens straight away.
                    appglobals.selectedTopicID = 0;
                    appglobals.selectedTopicName = getString(R.string.nav_menu_item_5);

                    if(appglobals.mapPointPopup == null){
                        loadPinboard("map", null);
                    }else{
                        openNextActivity("map");
                    }

                    break;

                case R.id.layoutNavMenuItem6:

                    drawerLayoutNav.closeDrawer(Gravity.LEFT);
                    appglobals.selectedTopicID = 22;
                    appglobals.selectedTopicName = getString(R.string.nav_menu_item_6);
                    loadPinboard("topic", null);

                    break;

                case R.id.layoutNavMenuItem7:

                    drawerLayoutNav.closeDrawer(Gravity.LEFT);
                    appglobals.selectedTopicID = 14;
                    appglobals.selectedTopicName = getString(R.string.nav_menu_item_7);
                    loadPinboard("topic", null);

                    break;

                case R.id.layoutNavMenuItem8:

                    drawerLayoutNav.closeDrawer(Gravity.LEFT);

                    // Opens the feedback page in a Custom Tab with the footer colour. The getColor
                    // overload that takes a theme exists only from API 23, so older devices use
                    // the single-argument form.
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                    // modify toolbar color
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        builder.setToolbarColor(getResources().getColor(R.color.footer_bar, this.getTheme()));
                    } else {
                        builder.setToolbarColor(getResources().getColor(R.color.footer_bar));
                    }
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(this, Uri.parse("http://feedback-form.example/"));

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Only one load can run at a time. A call made while mPinboardTask is set does nothing at all,
     * and the request type and beacon of that call are dropped.
     */
    public void loadPinboard(String requestType, SiteBeacon beacon) {

        if(mPinboardTask == null) {

            appglobals.showProgress(mProgressView, true);

            mPinboardTask = new LoadPinboardTask(requestType, beacon, this, appglobals);
            mPinboardTask.execute();
        }
    }

    private LoadPinboardTask mPinboardTask = null;

    @Override
    public void loadPinboardTaskComplete(String response, String requestType) {

        // Clearing the task first lets a new load start, whichever branch follows.
        mPinboardTask = null;

        appglobals.showProgress(mProgressView, false);
        boolean itemFound = false;

        // Errors are recognised by matching the response text exactly against the string
        // resources. An unknown host or no network shows the message. An authentication failure
        // sends the user back to the splash screen.
        if(response.contentEquals(getString(R.string.login_unknownhost)) || response.contentEquals(getString(R.string.no_network))){

            Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG).show();

        }else if(response.contentEquals(getString(R.string.login_authfailed))){

            Toast.makeText(getBaseContext(), getString(R.string.session_expired_redirect), Toast.LENGTH_LONG).show();
            redirectToSplash();

        }else{

            // For these request types, the list is cut down to the single item matching
            // captureFavouriteObject, so openNextActivity opens it directly. For example, a match
            // at position 3 of 5 items leaves a one-item list. Since "map_topic" is not "map",
            // that list opens PinboardFolderViewActivity.
            if(requestType.contentEquals("collection_topic") || requestType.contentEquals("map_topic") || requestType.contentEquals("collection_beacon")) {

                // pinboardBeaconOrCode picks which global list is searched and replaced, just as
                // openNextActivity picks which list to read.
                if(appglobals.pinboardBeaconOrCode){
                    for(ElockerItem thisItem : appglobals.eLockerItemsList) {
                        if (thisItem.getObjectReferenceId() == captureFavouriteObject.getObjectReferenceId()) {
                            appglobals.eLockerItemsList = new ArrayList<ElockerItem>();
                            appglobals.eLockerItemsList.add(thisItem);
                            itemFound = true;
                            break;
                        }
                    }
                }else {
                    for (ElockerItem thisItem : appglobals.topicItemsList) {
                        if (thisItem.getObjectReferenceId() == captureFavouriteObject.getObjectReferenceId()) {
                            appglobals.topicItemsList = new ArrayList<ElockerItem>();
                            appglobals.topicItemsList.add(thisItem);
                            itemFound = true;
                            break;
                        }
                    }
                }

                // A favourite kept from a folder's child is looked for among the loaded items' strips
                ArrayList<ElockerItem> loadedItems = appglobals.pinboardBeaconOrCode ? appglobals.eLockerItemsList : appglobals.topicItemsList;
                // The child search runs only if no top-level item matched, and it stops at the
                // first matching child. For example, a favourite stored from a folder's strip
                // replaces the list with that one child.
                for (int c = 0; !itemFound && c < loadedItems.size(); c++) {
                    for (PinboardItemStrip strip : loadedItems.get(c).getStripItemsList()) {
                        for (ElockerItem child : strip.getChildItems()) {
                            if (!itemFound && child.getObjectReferenceId() == captureFavouriteObject.getObjectReferenceId()) {
                                ArrayList<ElockerItem> childList = new ArrayList<ElockerItem>();
                                childList.add(child);
                                if (appglobals.pinboardBeaconOrCode) {
                                    appglobals.eLockerItemsList = childList;
                                } else {
                                    appglobals.topicItemsList = childList;
                                }
                                itemFound = true;
                            }
                        }
                    }
                }

                // When nothing matches, the user is told the item was removed, and no screen is
                // opened.
                if(itemFound) {
                    openNextActivity(requestType);
                }else{
                    Toast.makeText(getBaseContext(), R.string.item_removed_from_server, Toast.LENGTH_LONG).show();
                }

            }else{
                openNextActivity(requestType);
            }

        }
    }

    /**
     * Opens the screen for a finished load. That is the map, the pinboard list when there are
     * several items, or the folder view when there is exactly one. A null or empty list shows a
     * message instead, unless the map is asked for and its points are already set up.
     */
    public void openNextActivity(String requestType) {

        ArrayList<ElockerItem> itemsListToUse;

        Intent i;

        if(!appglobals.pinboardBeaconOrCode) {
            itemsListToUse = appglobals.topicItemsList;
        }else{
            itemsListToUse = appglobals.eLockerItemsList;
        }

        // && binds tighter than ||, so this reads as (a non-empty list) or (a map request whose
        // points are already set up). A map request with an empty list still goes ahead once
        // mapPointPopup exists.
        if(itemsListToUse != null && itemsListToUse.size() >= 1 || requestType.contentEquals("map") && appglobals.mapPointPopup != null) {

            if(requestType.contentEquals("map")) {
                // Map points are built only when not yet prepared. Later map requests reuse them.
                if(appglobals.mapPointPopup == null) {
                    appglobals.setUpMapPoints();
                }

                // Below API 23 location permission is granted at install, so it is recorded as
                // granted straight away. While the permission is asked for, this screen stays;
                // openMapActivity makes it give way when the map opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkLocationPermission();
                } else {
                    offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", true);
                    openMapActivity();
                }
                // Returns before the finish below, because finishing for the map is left to
                // openMapActivity, which runs only once location access is settled.
                return;
            }else {
                // A single item opens directly, several items open the pinboard list.
                if (itemsListToUse.size() > 1) {
                    i = new Intent(this, PinboardActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                } else {
                    // The single item is stored on the globals as selectedPinboardItem before the
                    // folder view starts.
                    appglobals.selectedPinboardItem = itemsListToUse.get(0);

                    i = new Intent(this, PinboardFolderViewActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                }
            }

            // MenuActivity stays open underneath. Any other screen is replaced by the one just
            // started.
            if(!(NavDrawerBaseActivity.this instanceof MenuActivity)) {
                finish();
            }

        } else{
            // The message depends on the request type: an exact "beacon", any type containing
            // "code", and everything else. For example, "collection_beacon" is not exactly
            // "beacon" and has no "code", so it gets the topic message.
            if(requestType.contentEquals("beacon")) {
                Toast.makeText(getBaseContext(), R.string.no_pinboard_items_beacon, Toast.LENGTH_LONG).show();
            }else {
                if(requestType.contains("code")) {
                    Toast.makeText(getBaseContext(), R.string.no_pinboard_items_code, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getBaseContext(), R.string.no_pinboard_items_topic, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns true only when access is already granted, and in that case it opens the map itself.
     * Otherwise the system request is made only once the explanation dialog is dismissed, and the
     * outcome arrives in onRequestPermissionsResult under PERMISSION_REQUEST_LOCATION.
     */
    public boolean checkLocationPermission() {

        boolean permissionGranted = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.location_access_title));
            builder.setMessage(getString(R.string.location_access_body));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @TargetApi(Build.VERSION_CODES.M)

                @Override
                public void onDismiss(DialogInterface dialog) {
                    ActivityCompat.requestPermissions(NavDrawerBaseActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_REQUEST_LOCATION);
                }
            });
            builder.show();
        }else {
            permissionGranted = true;
            offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", true);
            openMapActivity();
        }

        return permissionGranted;
    }

    /**
     * This only sets writeAccessible when the answer is known at once, meaning below API 23 or
     * when access is already granted. Callers that read the flag right after this call therefore
     * see a grant only if it was made earlier.
     */
    public void checkWriteExternalAccess() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The Activity's own checkSelfPermission exists only from API 23, which is why it is
            // guarded by the version check above.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.write_external_access_title));
                builder.setMessage(getString(R.string.write_external_access_body));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @TargetApi(Build.VERSION_CODES.M)

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_REQUEST_WRITE_EXTERNAL);
                    }
                });
                builder.show();

            }else{
                writeAccessible = true;
            }
        } else {
            writeAccessible = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    // A grant only updates the flag. The capture or collection screen that asked
                    // for it is not opened here.
                    writeAccessible = true;
                } else {
                    writeAccessible = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.write_external_access_denied_title));
                    builder.setMessage(getString(R.string.write_external_access_denied_body));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    builder.show();
                }
                break;
            }

            case PERMISSION_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is checked again before the map opens, and the recorded
                    // preference is set only on that check.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", true);
                        openMapActivity();
                    }

                } else {
                    // A refusal is recorded as false, but the map still opens once the denial
                    // dialog is dismissed, so the map is reached either way.
                    offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.location_access_denied_title));
                    builder.setMessage(getString(R.string.location_access_denied_body));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            openMapActivity();
                        }
                    });
                    builder.show();
                }

                break;
            }
        }
    }

    /**
     * Shared by every path that ends on the map. Like the other navigation, it finishes the
     * current screen unless that screen is MenuActivity.
     */
    private void openMapActivity() {
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
        if(!(NavDrawerBaseActivity.this instanceof MenuActivity)) {
            finish();
        }
    }

    // Called if authentication or session expires
    private void redirectToSplash() {

        // Finishes only this activity after starting the splash screen, because the intent carries
        // no flags that would clear others.
        Intent i = new Intent(this, VideoSplashActivity.class);
        startActivity(i);
        finish();
    }



}
