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
import com.cyvotro.adelaide_gaol.item_models.ElockerItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Rows of the open pinboard, read from the same global list that PinboardActivity indexes on a
 * click: topicItemsList, or eLockerItemsList when the pinboard came from a beacon or a code.
 */
public class PinboardListAdapter extends BaseAdapter
{
    Context context;
    protected ApplicationGlobals appglobals;

    public PinboardListAdapter(Context context)
    {
        this.context = context;
        this.appglobals = (ApplicationGlobals) context.getApplicationContext();
    }

    /**
     * The flag is read on every call, the same way PinboardActivity picks its list.
     */
    private ArrayList<ElockerItem> getItemsList()
    {
        return appglobals.pinboardBeaconOrCode ? appglobals.eLockerItemsList : appglobals.topicItemsList;
    }

    @Override
    public int getCount()
    {
        return getItemsList().size();
    }

    @Override
    public Object getItem(int position)
    {
        return getItemsList().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh row every call, so a recycled row never keeps an image still loading for
        // another item.
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.pinboard_list_item, parent, false);

        TextView textItemTitle = (TextView) rowView.findViewById(R.id.textItemTitle);
        ImageView imageItemPreview = (ImageView) rowView.findViewById(R.id.imageItemPreview);

        ElockerItem item = getItemsList().get(position);

        // The template title when there is one, otherwise the file name without its extension
        if (item.templateData != null)
            textItemTitle.setText(item.templateData.getTitle());
        else
            textItemTitle.setText(appglobals.checkAndTrimExtension(item.getName()));

        // A missing preview arrives as the text "null"; the row then keeps the layout's image.
        String previewUrl = item.getPreviewUrl();
        if (!"null".equals(previewUrl) && !previewUrl.isEmpty())
            Picasso.with(this.context).load(previewUrl).placeholder(R.drawable.icon_image).error(R.drawable.icon_empty_pinboard).fit().centerCrop().into(imageItemPreview);

        return rowView;
    }
}
