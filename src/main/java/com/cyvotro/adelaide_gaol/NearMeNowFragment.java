/*
 * Runs the nearby-beacons and code-lookup panel: it ranges for Bluetooth beacons, keeps the shared
 * list of site beacons currently in range, and lets the user either tap a found beacon or type a
 * four-digit code to load a pinboard through the host activity. Ranging results arrive in a
 * notifier, are matched against the site beacon list in ApplicationGlobals, pruned, sorted by
 * distance and then pushed through updateBeaconCount, which redraws the count badges and every
 * beacon grid. Visibility of the code panel, beacon panel and count badges is kept in step by
 * hideShowAssistant, hideMyself and onResume, with nearMeNowOpen recording whether a panel is
 * open. Binding to the beacon service happens only after verifyBluetooth or a granted location
 * permission, and is undone in onPause and onDestroy.
 */
package com.cyvotro.adelaide_gaol;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.helpers.BeaconThumbnailListener;
import com.cyvotro.adelaide_gaol.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_gaol.helpers.NearMeNowAdapter;
import com.cyvotro.adelaide_gaol.helpers.NearMeNowToolAdapter;
import com.cyvotro.adelaide_gaol.helpers.OfflineHelpers;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.ArmaRssiFilter;

/**
 * Acts as its own BeaconConsumer, so the beacon service calls back into onBeaconServiceConnect and
 * uses the bind, unbind and context methods below.
 */
public class NearMeNowFragment extends Fragment implements AdapterView.OnItemClickListener, BeaconThumbnailListener, View.OnClickListener, BeaconConsumer {

	/**
	 * Application-wide manager, so the parser added in onCreate and the range notifier set on
	 * connect apply to every consumer of the same manager.
	 */
	private BeaconManager beaconManager;
	private static final String TAG = "NearMeNowFragment";
	/**
	 * Shared application state holding the site beacon list, the in-range list, the support flag,
	 * the entered code and the selected topic name.
	 */
	ApplicationGlobals appglobals;
	OfflineHelpers offlineHelpers;
	/**
	 * Views are static, so every instance of this fragment writes to whichever views were last
	 * looked up in onCreateView or onResume.
	 */
	static protected TextView textBeaconCountBG;
	static protected TextView textBeaconCount1;
	static protected TextView textBeaconCount2;
	static protected TextView textBeaconCount3;
	static protected TextView textToolMenuBeaconCount;
	static protected TextView textToolFragmentBeaconCount;
	static protected ImageView imageBeaconIcon;
	static protected ImageView imageBeaconIcon_disabled;
	static protected GridView gridBeacon;
	static protected TextView textCodeBox;
	static protected TextView textCode0;
	static protected TextView textCode1;
	static protected TextView textCode2;
	static protected TextView textCode3;
	static protected TextView textCode4;
	static protected TextView textCode5;
	static protected TextView textCode6;
	static protected TextView textCode7;
	static protected TextView textCode8;
	static protected TextView textCode9;
	static protected TextView textCodeClear;
	static protected ImageView imageCodeSubmit;
	static protected TextView textAssistantHeading;
	static protected ImageView imageCodeIcon;
	static protected ImageView imageCodeIcon_disabled;
	static protected RelativeLayout layoutAssistant;
	static protected RelativeLayout layoutCode;
	static protected RelativeLayout layoutBeacon;
	/**
	 * True while the code or beacon panel is open; updateBeaconCount and onResume then keep the
	 * count badge hidden.
	 */
	static protected boolean nearMeNowOpen;
	/**
	 * Host activity that performs pinboard loads for both code lookups and beacon taps; assigned
	 * in onAttach.
	 */
	private LoadPinboardTask.LoadPinboardInterface mCallback;
	protected static WebView webAnimatedIcon = null;
	/**
	 * Plays the alert sound; created anew for each alert and released before replacement and in
	 * onDestroy.
	 */
	MediaPlayer mPlayer;
    /**
     * Host activity captured at creation and attach time so callbacks from the beacon service can
     * still reach the UI thread.
     */
    private Activity activity;
	/**
	 * Request code matched in onRequestPermissionsResult to recognise the location permission
	 * reply.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same manager instance is fetched again inside verifyBluetooth for its availability
		// check.
		beaconManager = BeaconManager.getInstanceForApplication(getActivity());

		// iBeacon layout
		beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the panel and wires every control to this fragment, starting with both panels,
		// the heading and the main count badge hidden.
		View rootView = inflater.inflate(R.layout.near_me_now, container, false);
		appglobals = (ApplicationGlobals)getActivity().getApplication();
		offlineHelpers = new OfflineHelpers(getActivity());
		activity = getActivity();

		layoutAssistant = (RelativeLayout)rootView.findViewById(R.id.layoutAssistant);
		layoutAssistant.setOnClickListener(this);
		layoutCode = (RelativeLayout)rootView.findViewById(R.id.layoutCode);
		layoutCode.setVisibility(View.GONE);
		layoutBeacon = (RelativeLayout)rootView.findViewById(R.id.layoutBeacon);
		layoutBeacon.setVisibility(View.GONE);
		textAssistantHeading  = (TextView)rootView.findViewById(R.id.textAssistantHeading);
		textAssistantHeading.setVisibility(View.GONE);
		imageBeaconIcon  = (ImageView)rootView.findViewById(R.id.imageBeaconIcon);
		imageBeaconIcon.setOnClickListener(this);
		imageBeaconIcon_disabled  = (ImageView)rootView.findViewById(R.id.imageBeaconIcon_disabled);
		imageBeaconIcon_disabled.setOnClickListener(this);
		imageCodeIcon  = (ImageView)rootView.findViewById(R.id.imageCodeIcon);
		imageCodeIcon.setOnClickListener(this);
		imageCodeIcon_disabled  = (ImageView)rootView.findViewById(R.id.imageCodeIcon_disabled);
		imageCodeIcon_disabled.setOnClickListener(this);
		textBeaconCountBG  = (TextView)rootView.findViewById(R.id.text_beacon_count_bg);
		textBeaconCountBG.setVisibility(View.GONE);
		textBeaconCount1  = (TextView)rootView.findViewById(R.id.text_beacon_count_1);
		textBeaconCount1.setVisibility(View.GONE);
		textBeaconCount1.setOnClickListener(this);
		textBeaconCount2  = (TextView)rootView.findViewById(R.id.text_beacon_count_2);
		textBeaconCount2.setOnClickListener(this);
		textBeaconCount3  = (TextView)rootView.findViewById(R.id.text_beacon_count_3);
		textBeaconCount3.setOnClickListener(this);
		gridBeacon = (GridView)rootView.findViewById(R.id.gridBeacon);
		gridBeacon.setOnItemClickListener(this);
		textCodeBox  = (TextView)rootView.findViewById(R.id.textCodeBox);
		// Starts the code entry empty so the four-digit length checks in onClick begin from zero.
		textCodeBox.setText("");

		textCode0 = (TextView)rootView.findViewById(R.id.code_key_0);
		// The shared tag lets onClick handle all ten digit keys in one branch by appending the
		// key's own text, without a case per id.
		textCode0.setTag("CodeNumber");
		textCode0.setOnClickListener(this);
		textCode1 = (TextView)rootView.findViewById(R.id.code_key_1);
		textCode1.setTag("CodeNumber");
		textCode1.setOnClickListener(this);
		textCode2 = (TextView)rootView.findViewById(R.id.code_key_2);
		textCode2.setTag("CodeNumber");
		textCode2.setOnClickListener(this);
		textCode3 = (TextView)rootView.findViewById(R.id.code_key_3);
		textCode3.setTag("CodeNumber");
		textCode3.setOnClickListener(this);
		textCode4 = (TextView)rootView.findViewById(R.id.code_key_4);
		textCode4.setTag("CodeNumber");
		textCode4.setOnClickListener(this);
		textCode5 = (TextView)rootView.findViewById(R.id.code_key_5);
		textCode5.setTag("CodeNumber");
		textCode5.setOnClickListener(this);
		textCode6 = (TextView)rootView.findViewById(R.id.code_key_6);
		textCode6.setTag("CodeNumber");
		textCode6.setOnClickListener(this);
		textCode7 = (TextView)rootView.findViewById(R.id.code_key_7);
		textCode7.setTag("CodeNumber");
		textCode7.setOnClickListener(this);
		textCode8 = (TextView)rootView.findViewById(R.id.code_key_8);
		textCode8.setTag("CodeNumber");
		textCode8.setOnClickListener(this);
		textCode9 = (TextView)rootView.findViewById(R.id.code_key_9);
		textCode9.setTag("CodeNumber");
		textCode9.setOnClickListener(this);
		textCodeClear = (TextView)rootView.findViewById(R.id.code_key_clear);
		textCodeClear.setOnClickListener(this);
		imageCodeSubmit  = (ImageView)rootView.findViewById(R.id.code_key_submit);
		imageCodeSubmit.setOnClickListener(this);

		// Binding only after verifyBluetooth succeeds; the list is created first so the ranging
		// callback always has a list to add to.
		if (verifyBluetooth(true)) {
			if (appglobals.nearMeNowBeaconsList == null) {
				appglobals.nearMeNowBeaconsList = new ArrayList<SiteBeacon>();
			}
			beaconManager.bind(this);
		}

		webAnimatedIcon = (WebView)rootView.findViewById(R.id.webAnimatedIcon);
		webAnimatedIcon.setVisibility(View.VISIBLE);

		// JavaScript is enabled so the local animated icon page can run its scripts.
		webAnimatedIcon.getSettings().setJavaScriptEnabled(true);
		webAnimatedIcon.setPadding(0, 0, 0, 0);
		webAnimatedIcon.setVerticalScrollBarEnabled(false);
		webAnimatedIcon.setHorizontalScrollBarEnabled(false);
        webAnimatedIcon.setBackgroundColor(Color.TRANSPARENT);
		// Scale 1 together with overview mode and a wide viewport makes the page shrink to fit the
		// small view instead of showing at full size.
		webAnimatedIcon.setInitialScale(1);
		webAnimatedIcon.getSettings().setLoadWithOverviewMode(true);
		webAnimatedIcon.getSettings().setUseWideViewPort(true);
		webAnimatedIcon.loadUrl("file:///android_asset/eye/eye.html");
		// Returning false leaves the event to the WebView; only the finger lifting off toggles the
		// assistant, so a single tap toggles it once.
		webAnimatedIcon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						hideShowAssistant();
						break;
					default:
						break;
				}
				return false;
			}
		});

		// Restores the grid from beacons found earlier, since the in-range list lives in the
		// application object and outlives this view.
		if (appglobals.nearMeNowBeaconsList != null && appglobals.nearMeNowBeaconsList.size() > 0) {
			gridBeacon.setVisibility(View.VISIBLE);
			gridBeacon.setAdapter(new NearMeNowAdapter(getActivity(), appglobals.nearMeNowBeaconsList));
		}

		updateIconAlignment();
		rootView.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (appglobals.nearMeNowBeaconsList != null) {
			updateBeaconCount(appglobals.nearMeNowBeaconsList.size(),false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Digit keys append their label until four characters are present; for example "123" plus
		// 4 gives "1234", and any further digit is ignored.
		if (v.getTag() != null && v.getTag().toString().contentEquals("CodeNumber")) {
			if (textCodeBox.getText().length() < 4) {
				textCodeBox.append(((TextView) v).getText());
			}
		} else {
			switch (v.getId()) {
				// The assistant area and all three count badges share one action: toggling the
				// panels.
				case R.id.layoutAssistant:
					hideShowAssistant();
					break;
				case R.id.text_beacon_count_1:
					hideShowAssistant();
					break;
				case R.id.text_beacon_count_2:
					hideShowAssistant();
					break;
				case R.id.text_beacon_count_3:
					hideShowAssistant();
					break;
				// Switching to the beacon panel discards any partly typed code.
				case R.id.imageBeaconIcon:
					layoutCode.setVisibility(View.GONE);
					layoutBeacon.setVisibility(View.VISIBLE);
					textAssistantHeading.setText(R.string.beacon);
					textCodeBox.setText("");
					break;
				case R.id.imageCodeIcon:
					layoutCode.setVisibility(View.VISIBLE);
					layoutBeacon.setVisibility(View.GONE);
					textAssistantHeading.setText(R.string.look_up_code);
					break;
				// A code shorter than four digits only shows a toast; a visible progress view
				// means a pinboard load is already running, so the tap is ignored.
				case R.id.code_key_submit:
					if (textCodeBox.getText().length() < 4){
						Toast.makeText(getActivity(), R.string.code_too_short, Toast.LENGTH_LONG).show();
					} else {
						View rootProgressView = getActivity().findViewById(R.id.pinboard_progress);
						if (rootProgressView.getVisibility() != View.VISIBLE){
							// The code is stored in the globals before the load is started so the
							// load can read it from there.
							appglobals.codeEntered = textCodeBox.getText().toString();
							mCallback.loadPinboard("code_this", null);
						}
					}
					break;
				// Works as backspace: "1234" becomes "123", and an empty box is left as it is.
				case R.id.code_key_clear:
					String codeEntered = textCodeBox.getText().toString();
					if (codeEntered.length() > 0) {
						StringBuilder sb = new StringBuilder(codeEntered);
						String newCodeString = sb.deleteCharAt(codeEntered.length() - 1).toString();
						textCodeBox.setText(newCodeString);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Toggles between three states: if the beacon panel is open it closes, else if the code panel
	 * is open it closes, else the code panel opens with an empty code box.
	 */
	private void hideShowAssistant(){
		// On closing, the count badge reappears only when at least one beacon is in range.
		if (layoutBeacon.getVisibility() == View.VISIBLE) {
			nearMeNowOpen = false;
			layoutBeacon.setVisibility(View.GONE);
			textAssistantHeading.setVisibility(View.GONE);
			if (appglobals.nearMeNowBeaconsList != null) {
				if (appglobals.nearMeNowBeaconsList.size() > 0) {
					textBeaconCountBG.setVisibility(View.VISIBLE);
					textBeaconCount1.setVisibility(View.VISIBLE);
				} else {
					textBeaconCountBG.setVisibility(View.GONE);
					textBeaconCount1.setVisibility(View.GONE);
				}
			} else {
				textBeaconCountBG.setVisibility(View.GONE);
				textBeaconCount1.setVisibility(View.GONE);
			}
		} else if (layoutCode.getVisibility() == View.VISIBLE) {
			nearMeNowOpen = false;
			layoutCode.setVisibility(View.GONE);
			textAssistantHeading.setVisibility(View.GONE);
			// On this path a null list leaves both badge views at their current visibility.
			if (appglobals.nearMeNowBeaconsList != null) {
				if (appglobals.nearMeNowBeaconsList.size() > 0) {
					textBeaconCountBG.setVisibility(View.VISIBLE);
					textBeaconCount1.setVisibility(View.VISIBLE);
				} else {
					textBeaconCountBG.setVisibility(View.GONE);
					textBeaconCount1.setVisibility(View.GONE);
				}
			}
		} else {
			// Opening the panel hides the count badge, matching the rule that the badge shows only
			// while nearMeNowOpen is false.
			nearMeNowOpen = true;
			layoutCode.setVisibility(View.VISIBLE);
			textAssistantHeading.setVisibility(View.VISIBLE);
			textAssistantHeading.setText(R.string.look_up_code);
			textCodeBox.setText("");
			textBeaconCountBG.setVisibility(View.GONE);
			textBeaconCount1.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Closes both panels at once and restores the count badge from the current list, for callers
	 * outside this fragment.
	 */
	public void hideMyself(){
		nearMeNowOpen = false;
		layoutBeacon.setVisibility(View.GONE);
		layoutCode.setVisibility(View.GONE);
		textAssistantHeading.setVisibility(View.GONE);
		if (appglobals.nearMeNowBeaconsList != null) {
			if (appglobals.nearMeNowBeaconsList.size() > 0) {
				textBeaconCountBG.setVisibility(View.VISIBLE);
				textBeaconCount1.setVisibility(View.VISIBLE);
			} else {
				textBeaconCountBG.setVisibility(View.GONE);
				textBeaconCount1.setVisibility(View.GONE);
			}
		} else {
			textBeaconCountBG.setVisibility(View.GONE);
			textBeaconCount1.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while a pinboard load shows its progress view.
		View rootProgressView = getActivity().findViewById(R.id.pinboard_progress);
		if (rootProgressView.getVisibility() != View.VISIBLE) {
			switch (parent.getId()) {
				case R.id.gridBeacon:
					// An empty or missing list means the grid is out of date, so the grid is reset
					// to a fresh empty list and the badges are redrawn instead of loading
					// anything.
					if (appglobals.nearMeNowBeaconsList == null || appglobals.nearMeNowBeaconsList.isEmpty()) {
						appglobals.nearMeNowBeaconsList = new ArrayList<SiteBeacon>();
						gridBeacon.setAdapter(new NearMeNowAdapter(getActivity(), appglobals.nearMeNowBeaconsList));
						updateBeaconCount(appglobals.nearMeNowBeaconsList.size(), false);
					} else {
						// The grid adapter is built from this same list, so the tapped position
						// indexes the matching beacon.
						SiteBeacon selectedBeacon = appglobals.nearMeNowBeaconsList.get(position);
						appglobals.selectedTopicName = selectedBeacon.getName();
						mCallback.loadPinboard("beacon", selectedBeacon);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns and stores appglobals.beaconSupportEnabled and saves the same value under
	 * "locationPermissionGranted". Toasts appear only when showAlert is set and the host's
	 * toString contains "MenuActivity".
	 */
	public boolean verifyBluetooth(boolean showAlert) {
		try {
			if (!BeaconManager.getInstanceForApplication(getActivity()).checkAvailability()) {
				appglobals.beaconSupportEnabled = false;
				// An unavailable adapter records both the flag and the saved preference as false.
				offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted",false);
				if (showAlert) {
					if (activity.toString().contains("MenuActivity")) {
						Toast.makeText(getApplicationContext(), R.string.bluetooth_disabled, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Before Android M location access has no runtime grant, so it counts as enabled.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						// With showAlert set and no grant, the flag is not changed here; the
						// outcome is settled later in onRequestPermissionsResult.
						if (showAlert) {

							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
							builder.setTitle(getString(R.string.location_access_title));
							builder.setMessage(getString(R.string.location_access_body));
							builder.setPositiveButton(android.R.string.ok, null);
							// The permission request waits until the explanation dialog is
							// dismissed, so the user reads it before the system prompt.
							builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@TargetApi(Build.VERSION_CODES.M)
								@Override
								public void onDismiss(DialogInterface dialog) {
									requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
								}
							});
							builder.show();
						} else {
							// Without showAlert, a missing grant still records beacon support as
							// enabled.
							appglobals.beaconSupportEnabled = true;
							offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", true);
						}
					} else {
						appglobals.beaconSupportEnabled = true;
						offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", true);
					}
				} else {
					appglobals.beaconSupportEnabled = true;
					offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted", true);
				}
			}
		} catch(RuntimeException runtimeException) {
			// Any RuntimeException from the checks counts as no Bluetooth LE support, with its own
			// toast text.
			if (showAlert) {
				if (activity.toString().contains("MenuActivity")) {
					Toast.makeText(getApplicationContext(), R.string.bluetoothLE_unavailable, Toast.LENGTH_LONG).show();
				}
			}
			appglobals.beaconSupportEnabled = false;
			offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted",false);
		}
		return appglobals.beaconSupportEnabled;
	}
	

	@Override
	public void onBeaconServiceConnect() {
		// The ARMA filter class smooths raw signal readings before distances are computed; the
		// speed value is passed to it unchanged.
		BeaconManager.setRssiFilterImplClass(ArmaRssiFilter.class);
        ArmaRssiFilter.setDEFAULT_ARMA_SPEED(0.5d);

		beaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {
				// Ranging may call back on a worker thread, so the list is changed on the UI thread,
				// where the grids and their taps read it.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Set only when a beacon joins the in-range list, so a scan that just
						// refreshes known beacons makes no sound.
						boolean playSound = false;

						if (appglobals.siteBeaconList != null) {
							if (beacons.size() > 0) {
								// Each ranged beacon is checked against each site beacon; a match
								// refreshes its timestamp and distance, and only a beacon not yet
								// listed is added and has its preview requested with this fragment
								// as listener.
								for (Beacon beacon: beacons) {
									for (SiteBeacon siteBeacon: appglobals.siteBeaconList) {
										if (siteBeacon.isBeaconOurs(beacon) && siteBeacon.isBeaconInRange(appglobals, beacon)) {
											Date now = new Date();
											siteBeacon.setTimestamp(now.getTime());
											siteBeacon.setDistance(beacon.getDistance());
											if (!appglobals.nearMeNowBeaconsList.contains(siteBeacon)) {
												appglobals.nearMeNowBeaconsList.add(siteBeacon);
												siteBeacon.assignMyPreviewUrl(appglobals, NearMeNowFragment.this);
												playSound = true;
											}
										}
									}
								}

							}
						}

						// Copy first so beacons can be removed from the live list while iterating
						ArrayList<SiteBeacon> tempNearMeNowBeaconsList = new ArrayList<SiteBeacon>();
						for (SiteBeacon siteBeacon: appglobals.nearMeNowBeaconsList){
							tempNearMeNowBeaconsList.add(siteBeacon);
						}

						// Each entry, including any not seen in this scan, is kept or dropped by
						// its own retainBeacon.
						for (SiteBeacon siteBeacon: tempNearMeNowBeaconsList){
							if (!(siteBeacon.retainBeacon())) {
								appglobals.nearMeNowBeaconsList.remove(siteBeacon);
							}
						}

						// Ascending distance puts the nearest beacon first; for example distances
						// 2.5 and 0.8 end up ordered 0.8, 2.5.
						Collections.sort(appglobals.nearMeNowBeaconsList, new Comparator<SiteBeacon>() {
							@Override
							public int compare(SiteBeacon siteBeacon1, SiteBeacon siteBeacon2) {
								return Double.compare(siteBeacon1.getDistance(), siteBeacon2.getDistance());
							}
						});

						updateBeaconCount(appglobals.nearMeNowBeaconsList.size(),playSound);

						// On the map screen the listed internal ids are joined with ", ", for
						// example ids 3 and 7 give "3, 7", and sent to bounceMarker only when at
						// least one beacon is listed.
						if (activity instanceof MapActivity) {
							String visibleBeacons = "";
							for (int i = 1; i <= appglobals.nearMeNowBeaconsList.size(); i++) {
								if (i == 1) {
									visibleBeacons += appglobals.nearMeNowBeaconsList.get(i - 1).getInternalId();
								} else {
									visibleBeacons += ", " + appglobals.nearMeNowBeaconsList.get(i - 1).getInternalId();
								}
							}
							if (appglobals.nearMeNowBeaconsList.size() > 0){
								((MapActivity) activity).bounceMarker(visibleBeacons);
							}
						}
					}
				});
			}
		});

		try {
			// A region with no identifiers matches every beacon the registered parsers can decode;
			// a RemoteException is only printed, leaving ranging off.
			beaconManager.startRangingBeaconsInRegion(new Region("TopicMenuRanging", null, null, null));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	@Override
	public void unbindService(ServiceConnection serviceConnection) {
		getActivity().unbindService(serviceConnection);
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
		return getActivity().bindService(intent, serviceConnection, i);
	}
	
	/**
	 * Redraws every count and beacon grid for the given count on the UI thread, and does nothing
	 * when the fragment has no activity.
	 */
	public void updateBeaconCount(final int count, final boolean playSound) {
		
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					textBeaconCount1.setText(String.valueOf(count));
					textBeaconCount2.setText(String.valueOf(count));
					textBeaconCount3.setText(String.valueOf(count));
					// The toolbar badge and the tool grid belong to the host activity and may be
					// absent, so they are looked up on each update and used only when found.
					textToolMenuBeaconCount  = (TextView)getActivity().findViewById(R.id.textToolMenuBeaconCount);
					if (appglobals.nearMeNowBeaconsList != null && appglobals.nearMeNowBeaconsList.size() > 0) {
						if (textToolMenuBeaconCount != null) {
							// The alert plays only when playSound is set and the toolbar badge is
							// still invisible, that is, before this update reveals it below.
							if (textToolMenuBeaconCount.getVisibility() == View.INVISIBLE) {
								if (playSound) {
									playSound();
								}
							}
						}
						// A new adapter is built on every update so the grid shows the current
						// order and contents of the list.
						gridBeacon.setAdapter(new NearMeNowAdapter(getActivity(), appglobals.nearMeNowBeaconsList));
					} else {
						textBeaconCount1.setVisibility(View.GONE);
						textBeaconCountBG.setVisibility(View.GONE);
					}

					if (textToolMenuBeaconCount != null) {
						if (count > 0) {
							textToolMenuBeaconCount.setVisibility(View.VISIBLE);
							textToolMenuBeaconCount.setText(String.valueOf(count));
						} else {
							textToolMenuBeaconCount.setVisibility(View.INVISIBLE);
						}
					}
					textToolFragmentBeaconCount  = (TextView)getActivity().findViewById(R.id.textToolFragmentBeaconCount);
					if (textToolFragmentBeaconCount != null) {
						textToolFragmentBeaconCount.setText(String.valueOf(count));
					}
					GridView gridToolFragmentBeacon = (GridView) getActivity().findViewById(R.id.gridBeaconTool);
					if (gridToolFragmentBeacon != null) {
						gridToolFragmentBeacon.setAdapter(new NearMeNowToolAdapter(getActivity(), appglobals.nearMeNowBeaconsList));
					}

					// The main badge follows the list only while no panel is open; while one is
					// open its visibility is left to hideShowAssistant.
					if (nearMeNowOpen == false) {
						if (appglobals.nearMeNowBeaconsList.size() > 0) {
							textBeaconCount1.setVisibility(View.VISIBLE);
							textBeaconCountBG.setVisibility(View.VISIBLE);
						} else {
							textBeaconCount1.setVisibility(View.GONE);
							textBeaconCountBG.setVisibility(View.GONE);
						}
					}

					updateIconAlignment();
				}
			});
		}
	}
	
	private void playSound() {
        // A sound still playing is left alone, which also skips the vibration; otherwise any
        // finished player is released before a new one is created.
        if (mPlayer == null || !mPlayer.isPlaying()) {
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = MediaPlayer.create(getActivity(), R.raw.siren);
            mPlayer.start();
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 500 milliseconds alongside the sound.
            v.vibrate(500);
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_LOCATION: {
				// An empty result array counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "location permission granted");
					appglobals.beaconSupportEnabled = true;
					offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted",true);
					// A fresh list is created before binding so the first ranging results start
					// from no beacons.
					appglobals.nearMeNowBeaconsList = new ArrayList<SiteBeacon>();
					beaconManager.bind(this);
				} else {
					appglobals.beaconSupportEnabled = false;
					offlineHelpers.saveBooleanToSharedPrefs("locationPermissionGranted",false);
					// On denial support is recorded as off and a dialog explains it; ranging is
					// not bound.
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.location_access_denied_title));
					builder.setMessage(getString(R.string.location_access_denied_body));
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					builder.show();
				}
				return;
			}
		}
	}

	@Override
	public void beaconThumbnailTaskComplete(String url) {
		if (getActivity() != null) {
			gridBeacon.setAdapter(new NearMeNowAdapter(getActivity(), appglobals.nearMeNowBeaconsList));
			updateIconAlignment();
			GridView gridToolFragmentBeacon = (GridView) getActivity().findViewById(R.id.gridBeaconTool);
			if (gridToolFragmentBeacon != null) {
				gridToolFragmentBeacon.setAdapter(new NearMeNowToolAdapter(getActivity(), appglobals.nearMeNowBeaconsList));
			}
		}
	}
	
	/**
	 * Shows the grid only when beacons are listed, and anchors the bottom of the disabled beacon
	 * icon to the grid or to the no-beacons text; addRule replaces the previous bottom anchor.
	 */
	private void updateIconAlignment(){
		if (appglobals.nearMeNowBeaconsList != null && appglobals.nearMeNowBeaconsList.size() > 0){
			gridBeacon.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageBeaconIcon_disabled.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.gridBeacon);
			imageBeaconIcon_disabled.setLayoutParams(layoutParams);
		} else {
			gridBeacon.setVisibility(View.GONE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageBeaconIcon_disabled.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.textNoBeacons);
			imageBeaconIcon_disabled.setLayoutParams(layoutParams);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
        if (beaconManager.isBound(this)) {
			beaconManager.unbind(this);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (activity == null) {
			activity = (Activity) context;
		}
		try {
			mCallback = (LoadPinboardTask.LoadPinboardInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement LoadPinboardInterface");
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof LoadPinboardTask.LoadPinboardInterface)) {
			throw new ClassCastException(activity.toString() + " must implement LoadPinboardTask.LoadPinboardInterface");
		}
		mCallback = (LoadPinboardTask.LoadPinboardInterface) activity;
	}
	
	@Override
    public void onResume(){
        super.onResume();
        layoutAssistant  = (RelativeLayout)getActivity().findViewById(R.id.layoutAssistant);
        layoutCode  = (RelativeLayout)getActivity().findViewById(R.id.layoutCode);
        layoutBeacon  = (RelativeLayout)getActivity().findViewById(R.id.layoutBeacon);
		textAssistantHeading  = (TextView)getActivity().findViewById(R.id.textAssistantHeading);
		imageBeaconIcon  = (ImageView)getActivity().findViewById(R.id.imageBeaconIcon);
		imageBeaconIcon.setOnClickListener(this);
		imageBeaconIcon_disabled  = (ImageView)getActivity().findViewById(R.id.imageBeaconIcon_disabled);
		imageBeaconIcon_disabled.setOnClickListener(this);
		imageCodeIcon  = (ImageView)getActivity().findViewById(R.id.imageCodeIcon);
		imageCodeIcon.setOnClickListener(this);
		imageCodeIcon_disabled  = (ImageView)getActivity().findViewById(R.id.imageCodeIcon_disabled);
		imageCodeIcon_disabled.setOnClickListener(this);
		textBeaconCountBG  = (TextView)getActivity().findViewById(R.id.text_beacon_count_bg);
		textBeaconCountBG.setVisibility(View.GONE);
		textBeaconCount1  = (TextView)getActivity().findViewById(R.id.text_beacon_count_1);
		textBeaconCount1.setOnClickListener(this);
		textBeaconCount1.setVisibility(View.GONE);
		textBeaconCount2  = (TextView)getActivity().findViewById(R.id.text_beacon_count_2);
		textBeaconCount2.setOnClickListener(this);
		textBeaconCount3  = (TextView)getActivity().findViewById(R.id.text_beacon_count_3);
		textBeaconCount3.setOnClickListener(this);
		gridBeacon = (GridView)getActivity().findViewById(R.id.gridBeacon);
		gridBeacon.setOnItemClickListener(this);
		// The code box is found through this fragment's own view, while the other views are found
		// through the activity.
		textCodeBox  = (TextView)getView().findViewById(R.id.textCodeBox);
		textCodeBox.setText("");
		if (appglobals.nearMeNowBeaconsList != null) {
			if (nearMeNowOpen == false && appglobals.nearMeNowBeaconsList.size() > 0){
				textBeaconCountBG.setVisibility(View.VISIBLE);
				textBeaconCount1.setVisibility(View.VISIBLE);
			} else {
				textBeaconCountBG.setVisibility(View.GONE);
				textBeaconCount1.setVisibility(View.GONE);
			}
		} else {
			textBeaconCountBG.setVisibility(View.GONE);
			textBeaconCount1.setVisibility(View.GONE);
		}
		if (appglobals.nearMeNowBeaconsList != null) {
			updateBeaconCount(appglobals.nearMeNowBeaconsList.size(), false);
		}
		// Binding is skipped when already bound, so a second bind is never requested for the same
		// consumer.
		if (!(beaconManager.isBound(this)) && appglobals.beaconSupportEnabled == true) {
			beaconManager.bind(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        if (beaconManager.isBound(this)) {
			beaconManager.unbind(this);
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
	}
}
