/*
 * Side tool panel for the near-me-now beacons. onCreateView inflates the panel and writes the
 * beacon count. onActivityCreated fills a grid in the host activity's layout with the beacons. A
 * grid tap passes the chosen SiteBeacon to the host's loadPinboard with the "beacon" request type.
 * The host must implement LoadPinboardTask.LoadPinboardInterface: both onAttach overloads throw
 * ClassCastException otherwise and keep the cast host as mCallback. The view fields are static, so
 * they are shared by all instances of this fragment.
 */
package com.cyvotro.adelaide_gaol;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_gaol.helpers.NearMeNowToolAdapter;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;

public class NearMeNowToolFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "NearMeNowToolFragment";
    ApplicationGlobals appglobals;
    protected static GridView gridBeacon;
    protected static TextView textToolFragmentBeaconCount;
    protected static TextView textToolMenuBeaconCount;
    private LoadPinboardTask.LoadPinboardInterface mCallback;
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the view
        View rootView = inflater.inflate(R.layout.near_me_now_tool, container, false);

        appglobals = (ApplicationGlobals) getActivity().getApplication();

        activity = getActivity();

        // Set beacon count in right toolbar
        if (appglobals.nearMeNowBeaconsList != null) {

            // The count is written only when the list exists; otherwise the layout's own text
            // remains.
            textToolFragmentBeaconCount = (TextView) rootView.findViewById(R.id.textToolFragmentBeaconCount);
            textToolFragmentBeaconCount.setText(String.valueOf(appglobals.nearMeNowBeaconsList.size()));

        }

        rootView.setOnClickListener(this);

        return rootView;

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These views are found in the activity's layout, not in rootView, so the lookup must wait
        // until the activity's content view exists, which onActivityCreated provides.
        textToolMenuBeaconCount = (TextView) getActivity().findViewById(R.id.textToolMenuBeaconCount);
        textToolMenuBeaconCount.setOnClickListener(this);

        // Initiate layout
        gridBeacon = (GridView) getActivity().findViewById(R.id.gridBeaconTool);

        gridBeacon.setVisibility(View.VISIBLE);
        // The adapter is given nearMeNowBeaconsList directly, so grid positions line up with list
        // indexes, which onItemClick relies on.
        gridBeacon.setAdapter(new NearMeNowToolAdapter(getActivity(), appglobals.nearMeNowBeaconsList));
        gridBeacon.setOnItemClickListener(this);

    }


    /**
     *
     * General View Clicked listener
     *
     * @param v
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.layout.near_me_now_tool:

                break;

        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // This progress view belongs to the host activity; while it is visible a pinboard load is
        // running and taps are ignored.
        View rootProgressView = getActivity().findViewById(R.id.pinboard_progress);

        if (rootProgressView.getVisibility() != View.VISIBLE) {

            switch (parent.getId()) {
                case R.id.gridBeaconTool: // Finds the selected Beacon and loads its pinboard

                    // position indexes nearMeNowBeaconsList directly, so the third cell (position
                    // 2) loads the third beacon in the list.
                    SiteBeacon currentBeacon = appglobals.nearMeNowBeaconsList.get(position);
                    // The beacon's name becomes the topic name, which PinboardActivity later shows
                    // as the banner heading.
                    appglobals.selectedTopicName = currentBeacon.getName();

                    mCallback.loadPinboard("beacon", currentBeacon);

                    break;
            }

        }
    }


    /**
     *
     * Attach to the activity & cast it into the LoadPinboardInterface to call
     * its loadPinboard method
     *
     * @param context
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Falls back to the context only when no activity has been stored yet.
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
        // The other overload's super.onAttach(context) can lead here as well, so both checks may
        // run on one attach; each stores the same host.
        super.onAttach(activity);

        if (!(activity instanceof LoadPinboardTask.LoadPinboardInterface)) {
            throw new ClassCastException(activity.toString() + " must implement LoadPinboardTask.LoadPinboardInterface");
        }

        mCallback = (LoadPinboardTask.LoadPinboardInterface) activity;
    }
}
