/*
 * Tests the map screen by recording every URL its WebView loads through the RecordingWebView
 * shadow, which shows the javascript calls the activity makes to the page and their order. The
 * page never loads in the test, so page() calls onPageFinished itself to start the activity's
 * marker setup. The tests cover location granted or denied, a ranged beacon making markers bounce,
 * user location updates, marker taps opening pinboards, escaping in the popup HTML, and map points
 * built from plist item data. The recorded list is static, so clearLoaded empties it before every
 * test.
 */
package com.cyvotro.adelaide_gaol;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.webkit.WebView;

import com.cyvotro.adelaide_gaol.helpers.OfflineHelpers;
import com.cyvotro.adelaide_gaol.item_models.ElockerItem;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@Config(shadows = MapTest.RecordingWebView.class)
public class MapTest extends AppTestSupport {

    /** The real WebView shadow, keeping every URL the app loads, as the page would receive them. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so one list is shared by all WebView instances; it holds only the current test's
         * calls because clearLoaded runs first.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // The call is passed on so the shadow's own last-loaded URL is kept as well, which the
            // location check reads with getLastLoadedUrl.
            super.loadUrl(url);
        }
    }

    @Before
    public void clearLoaded() {
        RecordingWebView.loaded.clear();
    }

    private static MapActivity mapFrom(MenuActivity menu) {
        // The map starts after other work runs, so this waits until an activity start is pending
        // before taking it.
        waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        return next(menu, MapActivity.class);
    }

    private static MapActivity openMap(MenuActivity menu) {
        menu.findViewById(R.id.layoutNavMenuItem5).performClick();
        return mapFrom(menu);
    }

    private static WebView page(MapActivity map) {
        WebView web = map.findViewById(R.id.webViewMap);
        // Firing onPageFinished by hand stands for the page finishing its load, which makes the
        // activity send init and the markers.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/map/map.html");
        return web;
    }

    @Test
    public void mapShowsPointsBouncesBeaconsFollowsLocationAndOpensMarkerPinboard() {
        Application app = globals();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Location permission, Bluetooth LE and an enabled adapter are all set before login so the
        // map starts with location and beacon ranging on.
        MenuActivity menu = loginToMenu();

        menu.findViewById(R.id.layoutNavMenuItem5).performClick();
        MapActivity map = mapFrom(menu);
        assertNotNull(map.mGoogleApiClient);
        WebView web = page(map);
        List<String> js = RecordingWebView.loaded;
        // Expected order: init with the language, markers for locations 102 and then 101, then
        // createMarkerFinished. Each marker call is cut at ",\"<a " so only coordinates, name and
        // location id are compared, not the popup HTML.
        assertEquals(List.of("javascript:init('en')", "javascript:createMarker([-34.9203,138.5874],\"Cell block\",102",
                "javascript:createMarker([-34.9197,138.5868],\"Main gate\",101", "javascript:createMarkerFinished()"),
                js.stream().filter(u -> u.startsWith("javascript:")).map(u -> u.split(",\"<a ")[0]).toList());
        // The second-to-last call is marker 101, whose popup link calls AndroidCallback with that
        // location id.
        assertTrue(js.get(js.size() - 2).contains(",\"<a href='#' onclick='AndroidCallback(101);"));

        // Gives the shadow media player data for the siren raw resource, so a player pointed at
        // that resource has media info to use.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.siren),
                new ShadowMediaPlayer.MediaInfo());
        // Gives the beacon model a distance calculator built from the app context.
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(app, null));
        Beacon gate = new Beacon.Builder().setId1("6A1B2C3D-4E5F-4A6B-8C7D-9E0F1A2B3C4D")
                .setId2("1").setId3("1").setRssi(-60).setTxPower(-59).build();
        // The first ranging notifier registered with the BeaconManager is handed the gate beacon
        // directly, as if a ranging cycle had found it.
        BeaconManager.getInstanceForApplication(app).getRangingNotifiers().iterator().next()
                .didRangeBeaconsInRegion(List.of(gate), null);
        // Once stopBouncing has been sent, the last call makes only the markers with location id
        // 101 bounce, the location of the ranged beacon.
        waitFor(() -> js.contains("javascript:stopBouncing();"));
        assertEquals("javascript:bounceStartForMarkersByLids([101]);", js.get(js.size() - 1));

        Location here = new Location("fused");
        here.setLatitude(-34.92);
        here.setLongitude(138.587);
        map.onLocationChanged(here);
        // The page receives latitude first and then longitude.
        waitFor(() -> "javascript:updateUserLocation(-34.92,138.587)".equals(shadowOf(web).getLastLoadedUrl()));

        // Tapping marker 102 opens item 3201 in the item view and finishes the map.
        tapMarker(web, 102);
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        next(map, PinboardItemViewActivity.class);
        assertEquals(3201, globals().selectedPinboardItem.getObjectReferenceId());
        assertTrue(map.isFinishing());
    }

    @Test
    public void deniedLocationStillOpensWorkingMap() {
        MenuActivity menu = loginToMenu();
        menu.findViewById(R.id.layoutNavMenuItem5).performClick();
        // A dialog comes first; dismissing it leads to the ACCESS_FINE_LOCATION request.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(menu).getNextStartedActivity();
        // Request code 6 with a denial starts nothing at once; a second dialog is shown, and
        // dismissing it lets the map start.
        menu.onRequestPermissionsResult(6, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(menu).peekNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        MapActivity map = mapFrom(menu);
        // The denial is stored as false under locationPermissionGranted (the lookup default is
        // true), and the map builds no location client.
        assertFalse(new OfflineHelpers(map).getBooleanFromSharedPrefs("locationPermissionGranted", true));
        assertNull(map.mGoogleApiClient);
        // Without location, tapping marker 101 still opens a pinboard, listing three items.
        tapMarker(page(map), 101);
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        next(map, PinboardActivity.class);
        assertEquals(3, globals().eLockerItemsList.size());
    }

    @Test
    public void mapOpensAgainAfterALoadThatFoundNothing() {
        shadowOf(globals()).grantPermissions(ACCESS_FINE_LOCATION);
        MenuActivity menu = loginToMenu();
        // Topic 3's load finds no items (see PinboardTest); the second openMap still finds the map
        // started again.
        openMap(menu);
        menu.findViewById(R.id.layoutTopic3).performClick();
        waitForLoad(menu);
        openMap(menu);
    }

    @Test
    public void popupShowsTheSummaryAsTextAndLeavesAMissingOneOut() {
        shadowOf(globals()).grantPermissions(ACCESS_FINE_LOCATION);
        page(openMap(loginToMenu()));
        // Calls end with init, marker 102, marker 101 and createMarkerFinished, so third-from-last
        // is the cell block popup and second-from-last is the gate popup.
        String cells = RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 3);
        // Markup in the summary arrives escaped as text, and the gate has no summary, so its info
        // line follows the heading directly.
        assertTrue(cells, cells.contains("</h1>Three storeys of &lt;b&gt;cells&lt;/b&gt;.<span class='info-line'>"));
        String gate = RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 2);
        assertTrue(gate, gate.contains("<h1>Gatehouse</h1><span class='info-line'>"));
    }

    @Test
    public void itemWithoutAMapPositionIsNoMapPoint() {
        // Of two items, only the one whose location has mapPositions becomes a popup point; the
        // one with just a storeTarget does not.
        NSDictionary position = new NSDictionary();
        position.put("coordX", "-34.92");
        position.put("coordY", "138.58");
        position.put("locationId", 101);
        NSDictionary placed = new NSDictionary(), unplaced = new NSDictionary();
        placed.put("mapPositions", new NSArray(position));
        unplaced.put("storeTarget", "beacon");
        globals().eLockerItemsList = new ArrayList<>();
        for (NSDictionary location : List.of(unplaced, placed)) {
            NSDictionary item = new NSDictionary();
            item.put("name", "item.png");
            item.put("objectReferenceId", 1);
            item.put("locations", new NSArray(location));
            globals().eLockerItemsList.add(new ElockerItem(item));
        }
        globals().setUpMapPoints();
        assertEquals(1, globals().mapPointPopup.size());
        assertEquals(101, globals().mapPointPopup.get(0).getLocationId());
    }

    @Test
    public void mapFromAPinboardWaitsForTheLocationAnswer() {
        MenuActivity menu = loginToMenu();
        menu.findViewById(R.id.layoutTopic1).performClick();
        waitForLoad(menu);
        PinboardActivity pinboard = next(menu, PinboardActivity.class);
        pinboard.findViewById(R.id.layoutNavMenuItem5).performClick();
        waitForLoad(pinboard);
        // From a pinboard the map button first shows the location_access_body dialog and leaves
        // the pinboard open until the permission answer comes.
        assertEquals(pinboard.getString(R.string.location_access_body), BeaconTest.dialogMessage());
        assertFalse(pinboard.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(globals()).grantPermissions(ACCESS_FINE_LOCATION);
        // A grant under request code 6 starts MapActivity and finishes the pinboard.
        pinboard.onRequestPermissionsResult(6, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MapActivity.class.getName(), shadowOf(pinboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pinboard.isFinishing());
    }

    /**
     * Calls the interface the activity registered under "JSInterface", as a marker's popup link
     * would from the page.
     */
    private static void tapMarker(WebView web, int locationId) {
        ((MapActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("JSInterface")).mapLocationClicked(locationId);
    }
}
