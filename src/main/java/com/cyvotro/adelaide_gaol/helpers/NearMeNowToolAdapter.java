/*
 * Grid adapter that shows one cell per beacon in the list passed to its constructor, with the
 * beacon's name and a Picasso-loaded preview. It keeps that list by reference, so count and rows
 * follow the caller's list object. Cells are reused through convertView, and on Lollipop and later
 * the thumbnail is clipped to its outline.
 */
package com.cyvotro.adelaide_gaol.helpers;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotro.adelaide_gaol.R;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NearMeNowToolAdapter extends BaseAdapter
{
    private static final String TAG = "NearMeNowAdapter";
    Context context;
    /**
     * The caller's list object itself, not a copy; getCount and getView both index it.
     */
    ArrayList<SiteBeacon> localNearMeNowBeaconsList;

    public NearMeNowToolAdapter(Context context, ArrayList<SiteBeacon> _nearMeNowBeaconsList)
    {
        this.context = context;
        this.localNearMeNowBeaconsList = _nearMeNowBeaconsList;
    }
    @Override
    public int getCount()
    {
        // A null list counts as zero rows.
        return localNearMeNowBeaconsList == null ? 0 : localNearMeNowBeaconsList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // No item or id is exposed; callers needing the beacon must index their own list.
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
            gridView = inflater.inflate(R.layout.near_me_now_tool_grid_item, null);
        }
        else {
            gridView = convertView;
        }

        // set value into textview
        TextView textName = (TextView) gridView.findViewById(R.id.text_name);

        // Get the thumb image for this listing
        ImageView thumbImage = (ImageView) gridView.findViewById(R.id.image_thumb);

        // Clip ImageView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            thumbImage.setClipToOutline(true);

        // Populate the data
        SiteBeacon beacon = localNearMeNowBeaconsList.get(position);
        textName.setText(beacon.getName());
        textName.setSelected(true);

        // String.valueOf turns a null URL into the text "null", which is not empty, so it takes
        // the load branch rather than the placeholder branch.
        String beaconPreviewUrl = String.valueOf(beacon.getPreviewUrl());

        if (!"".equals(beaconPreviewUrl))
            Picasso.with(this.context).load(beaconPreviewUrl).error(R.drawable.icon_empty_pinboard).placeholder(R.drawable.icon_unknown).fit().centerCrop().into(thumbImage);
        else // a reused row gets the layout's image back
            Picasso.with(this.context).load((String) null).placeholder(R.drawable.icon_image).into(thumbImage);

        return gridView;
    }
}
