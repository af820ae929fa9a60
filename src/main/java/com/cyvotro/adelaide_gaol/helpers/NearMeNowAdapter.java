/*
 * Grid adapter that shows one cell per beacon in appglobals.nearMeNowBeaconsList, with its name
 * and a preview image loaded by Picasso. Count and rows are read from that global list on every
 * call, so the list passed to the constructor is not used, and cells are reused through
 * convertView.
 */
package com.cyvotro.adelaide_gaol.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotro.adelaide_gaol.R;
import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NearMeNowAdapter extends BaseAdapter
{
    private static final String TAG = "NearMeNowAdapter";
    Context context;
    protected ApplicationGlobals appglobals;

    /**
     * The list argument is not stored; rows follow appglobals.nearMeNowBeaconsList, so updates
     * must go there.
     */
    public NearMeNowAdapter(Context context, ArrayList<SiteBeacon> _nearMeNowBeaconsList)
    {
        this.context = context;
        this.appglobals = (ApplicationGlobals) context.getApplicationContext();
    }
    @Override
    public int getCount()
    {
        // A null global list counts as zero rows.
        return this.appglobals.nearMeNowBeaconsList == null ? 0 : appglobals.nearMeNowBeaconsList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // No item or id is exposed; callers needing the beacon must index the global list
        // themselves.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView;

        // convertView is reused when given, so every view below is set again on each call.
        if (convertView == null)
        {
            gridView = inflater.inflate(R.layout.near_me_now_grid_item, null);
        }
        else
        {
            gridView = convertView;
        }

        // set value into textview
        TextView textName = (TextView) gridView.findViewById(R.id.text_name);

        // Get the thumb image for this listing
        ImageView thumbImage = (ImageView) gridView.findViewById(R.id.image_thumb);

        // Populate the data
        SiteBeacon beacon = appglobals.nearMeNowBeaconsList.get(position);
        textName.setText(beacon.getName());
        textName.setSelected(true);

        // A null URL is not equal to "", so it takes the load branch and falls to the error
        // drawable if the load fails.
        String beaconPreviewUrl = beacon.getPreviewUrl();

        // Only an empty string skips the image load, and a reused row then gets the layout's image
        // back; the error drawable covers a failed download.
        if (!"".equals(beaconPreviewUrl))
            Picasso.with(this.context).load(beaconPreviewUrl).error(R.drawable.icon_empty_pinboard).placeholder(R.drawable.icon_unknown).fit().centerCrop().into(thumbImage);
        else
            Picasso.with(this.context).load((String) null).placeholder(R.drawable.icon_image).into(thumbImage);

        return gridView;
    }
}
