/*
 * Robolectric tests of the nearby-beacon features, with the test playing the device's part. Before
 * each test, setup resets the beacon library's per-process manager, turns Bluetooth LE on, grants
 * fine location, and registers the siren sound. range hands made-up iBeacons to every registered
 * range notifier and then runs the main looper, and listed reads the names the app put in its
 * nearMeNowBeaconsList. Each test logs in through AppTestSupport and then checks ordering, thread
 * hand-off, the Bluetooth and permission gates, zone distances, secondary beacons or drop-out,
 * using the shared globals state.
 */
package com.cyvotro.adelaide_gaol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Nearby beacons and the beacon tool: the device's part is played here (BLE on, beacons handed to the range notifier). */
public class BeaconTest extends AppTestSupport {

    @Before
    public void enableBeacons() throws Exception {
        // the library keeps one manager per process; start each test with one for this application
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Clearing the static singleton makes the next getInstanceForApplication build a new
        // manager, so range notifiers registered in an earlier test are not called again.
        instance.set(null, null);
        // This static flag of the fragment also outlives a test in the same sandbox, so it is put
        // back to false here.
        NearMeNowFragment.nearMeNowOpen = false;
        // BLE support, an enabled adapter and the location grant are the three device conditions;
        // the gate tests below take them away one at a time.
        shadowOf(globals().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(globals()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The rssi-to-distance figures given for beacon come from this calculator together with
        // the beacon's txPower.
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(globals(), null));
        // Without media info for the siren's resource URI, the shadow player cannot prepare it.
        // The 500 ms duration with no preparation delay lets the first test see the player in
        // STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + globals().getPackageName() + "/" + R.raw.siren),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** A ranged iBeacon of the site's uuid and major 1; rssi -59 is about 1 m, -80 4 m, -90 8.5 m, -95 12 m. */
    static Beacon beacon(int minor, int rssi) {
        // txPower -59 is the rssi expected at 1 m, so rssi -59 gives about 1 m, and a weaker rssi
        // gives a greater distance.
        return new Beacon.Builder().setId1("6A1B2C3D-4E5F-4A6B-8C7D-9E0F1A2B3C4D").setId2("1")
                .setId3(String.valueOf(minor)).setTxPower(-59).setRssi(rssi).build();
    }

    /** One scan cycle: the beacons go to the range notifier that the fragment registered. */
    void range(Beacon... beacons) {
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(globals()).getRangingNotifiers()) {
            // The region is passed as null. Each notifier gets the same list, and an empty call
            // still counts as a scan cycle.
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), null);
        }
        // The notifiers post their list changes to the main looper, as the scan-thread test shows,
        // so the looper is idled before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> listed() {
        List<String> names = new ArrayList<>();
        for (SiteBeacon siteBeacon : globals().nearMeNowBeaconsList) {
            names.add(siteBeacon.getName());
        }
        return names;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void openFirstInGrid(Activity activity, int gridId, int expectedItem) {
        GridView grid = activity.findViewById(gridId);
        // Clicks the first row, waits for the pinboard load, then requires the folder view to open
        // with the expected item selected.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitForLoad(activity);
        next(activity, PinboardFolderViewActivity.class);
        assertEquals(expectedItem, globals().selectedPinboardItem.getObjectReferenceId());
    }

    @Test
    public void nearbyBeaconsAreListedNearestFirstAndOpenTheirPinboard() {
        MenuActivity menu = loginToMenu();
        NearMeNowFragment fragment = (NearMeNowFragment) menu.getFragmentManager().findFragmentById(R.id.fragmentNearMeNow);
        assertEquals("file:///android_asset/eye/eye.html", shadowOf(NearMeNowFragment.webAnimatedIcon).getLastLoadedUrl());

        // At roughly 8.5 m, 4 m and 1 m. Minor 9 is not listed, and minor 2 ("Cell block", about 4
        // m) comes before minor 1 ("Main gate", about 8.5 m), so the list is nearest first.
        range(beacon(1, -90), beacon(2, -80), beacon(9, -59));
        assertEquals(Arrays.asList("Cell block", "Main gate"), listed());
        assertEquals("2", text(menu, R.id.text_beacon_count_1));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.text_beacon_count_1).getVisibility());
        assertEquals("2", text(menu, R.id.textToolMenuBeaconCount));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.textToolMenuBeaconCount).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(fragment.mPlayer).getState());
        // A new nearby list also starts the siren and a 500 ms vibration.
        assertEquals(500, shadowOf((Vibrator) menu.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        GridView grid = menu.findViewById(R.id.gridBeacon);
        // The old adapter is kept so the wait can tell when the grid has been given a new one.
        Object ranged = grid.getAdapter();
        // the preview task hands its result to the fragment, which redraws the grid
        waitFor(() -> grid.getAdapter() != ranged && !globals().nearMeNowBeaconsList.get(0).getPreviewUrl().isEmpty());
        assertEquals(2, grid.getAdapter().getCount());
        // a row that scrolled away is reused for the other beacon
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Main gate", ((TextView) grid.getAdapter().getView(1, row, grid).findViewById(R.id.text_name)).getText().toString());
        openFirstInGrid(menu, R.id.gridBeacon, 3201);
    }

    @Test
    public void rangingReportedOnAScanThreadChangesTheListOnTheUiThread() throws Exception {
        loginToMenu();
        RangeNotifier notifier = BeaconManager.getInstanceForApplication(globals()).getRangingNotifiers().iterator().next();
        Thread scan = new Thread(() -> notifier.didRangeBeaconsInRegion(Arrays.asList(beacon(1, -59)), null));
        scan.start();
        scan.join();
        // Nothing is listed until the main looper runs the change the scan thread posted.
        assertTrue(listed().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Main gate"), listed());
    }

    @Test
    public void withoutBluetoothTheMenuToastsAndNothingRanges() {
        // No BLE feature: the menu shows a toast and registers no range notifier.
        shadowOf(globals().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MenuActivity menu = loginToMenu();
        assertEquals(menu.getString(R.string.bluetoothLE_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(BeaconManager.getInstanceForApplication(globals()).getRangingNotifiers().isEmpty());

        shadowOf(globals().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // BLE is present but the adapter is off: a new menu shows the disabled toast, and beacon
        // support stays off.
        Robolectric.buildActivity(MenuActivity.class).setup();
        assertEquals(menu.getString(R.string.bluetooth_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(BeaconManager.getInstanceForApplication(globals()).getRangingNotifiers().isEmpty());
        assertFalse(globals().beaconSupportEnabled);
    }

    @Test
    public void locationDenialKeepsRangingOffUntilGranted() {
        shadowOf(globals()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MenuActivity menu = loginToMenu();
        NearMeNowFragment fragment = (NearMeNowFragment) menu.getFragmentManager().findFragmentById(R.id.fragmentNearMeNow);
        assertEquals(menu.getString(R.string.location_access_body), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Request code 1 with a denial shows the second dialog and still registers no notifier; a
        // later grant lets ranging start.
        fragment.onRequestPermissionsResult(1, location, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(menu.getString(R.string.location_access_denied_body), dialogMessage());
        assertFalse(globals().beaconSupportEnabled);
        assertTrue(BeaconManager.getInstanceForApplication(globals()).getRangingNotifiers().isEmpty());

        fragment.onRequestPermissionsResult(1, location, new int[] {PackageManager.PERMISSION_GRANTED});
        range(beacon(1, -90));
        assertEquals(Arrays.asList("Main gate"), listed());
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void beaconToolGridFollowsRangingAndOpensThePinboard() {
        MenuActivity menu = loginToMenu();
        menu.hideShowBeaconFragment(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", text(menu, R.id.textToolFragmentBeaconCount));

        range(beacon(2, -80));
        assertEquals("1", text(menu, R.id.textToolFragmentBeaconCount));
        assertEquals(1, ((GridView) menu.findViewById(R.id.gridBeaconTool)).getAdapter().getCount());
        openFirstInGrid(menu, R.id.gridBeaconTool, 3201);
    }

    @Test
    public void zonesAndProximityDistancesDecideWhatIsInRange() {
        loginToMenu();
        SiteBeacon gate = globals().siteBeaconList.get(0), cells = globals().siteBeaconList.get(1),
                east = globals().siteBeaconList.get(2);
        // zones "1,2,3": the far distance (25 m); "2": near (8 m); "1": immediate (1.5 m)
        assertTrue(gate.isBeaconInRange(globals(), beacon(1, -95)));
        // Gate zones "1,2,3" allow up to 25 m: -95 (about 12 m) is in range and -110 is not. Cells
        // zone "2" allows 8 m: -80 (about 4 m) is in and -90 (about 8.5 m) is out. East zone "1"
        // allows 1.5 m: -59 (1 m) is in and -70 is out.
        assertFalse(gate.isBeaconInRange(globals(), beacon(1, -110)));
        assertTrue(cells.isBeaconInRange(globals(), beacon(2, -80)));
        assertFalse(cells.isBeaconInRange(globals(), beacon(2, -90)));
        assertTrue(east.isBeaconInRange(globals(), beacon(3, -59)));
        assertFalse(east.isBeaconInRange(globals(), beacon(3, -70)));

        range(beacon(1, -95), beacon(2, -90), beacon(3, -70));
        // Ranging the three out-of-zone and in-zone readings together lists only the gate, which
        // is the one reading still in range.
        assertEquals(Arrays.asList("Main gate"), listed());
    }

    @Test
    public void secondaryBeaconTakesItsPrimarysIdentityAndPreviews() {
        loginToMenu();
        range(beacon(1, -90), beacon(3, -59));
        // Minor 3 at about 1 m is nearest, so it comes first, listed under its primary's name, id
        // and zones.
        SiteBeacon east = globals().nearMeNowBeaconsList.get(0), gate = globals().nearMeNowBeaconsList.get(1);
        assertEquals("Cell block", east.getName());
        assertEquals("102", east.getInternalId());
        assertEquals("1", east.getValidZones());
        waitFor(() -> !east.getPreviewUrl().isEmpty() && !gate.getPreviewUrl().isEmpty());
        // the primary's only item; the gate's "beacon_preview" item rather than its first
        assertEquals("http://elockers.example/files/green.png", east.getPreviewUrl());
        assertEquals("http://elockers.example/files/green.png", globals().siteBeaconList.get(1).getPreviewUrl());
        assertEquals("http://elockers.example/files/amber.png", gate.getPreviewUrl());
    }

    @Test
    public void onTheMapBeaconsUnseenForElevenSecondsDropOut() {
        loginToMenu();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        range(beacon(1, -59));
        assertEquals("1", text(map, R.id.text_beacon_count_1));

        SiteBeacon gate = globals().nearMeNowBeaconsList.get(0);
        // Ten seconds unseen keeps the beacon and 11001 ms drops it, so the cut-off lies between
        // the two. An empty scan still runs this ageing.
        gate.setTimestamp(System.currentTimeMillis() - 10000);
        range();
        assertEquals(1, globals().nearMeNowBeaconsList.size());
        gate.setTimestamp(System.currentTimeMillis() - 11001);
        range();
        assertTrue(globals().nearMeNowBeaconsList.isEmpty());
        assertEquals(View.GONE, map.findViewById(R.id.text_beacon_count_1).getVisibility());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.textToolMenuBeaconCount).getVisibility());
    }
}
