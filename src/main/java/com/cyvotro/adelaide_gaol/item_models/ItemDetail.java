/*
 * Builds the detail view of one item from a wrapper dictionary that must contain an "eLockerItem"
 * dictionary. It keeps an ElockerItem built from the same dictionary and reads the preview URL and
 * remote path directly from the inner item. Title and caption come from templateData entries whose
 * label is "Title" or "Caption". Zone coordinates and locationId come from the first map position
 * of each location whose storeTarget is "zone".
 */
package com.cyvotro.adelaide_gaol.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;

public class ItemDetail
{
    private ElockerItem thisElockerObject;
    private String previewUrl;
    private boolean isFavourited = false;
    private long itemId;
    private String title;
    private String caption;
    private String zone;
    private String zoneCoords;
    private String remoteFilePath;
    private ApplicationGlobals appglobals;
    /**
     * Stays 0 when no zone location with map positions is found.
     */
    private long locationId;

    public ItemDetail(NSDictionary _itemXML, ApplicationGlobals _appglobals)
    {
        appglobals = _appglobals;
        // ElockerItem performs its own unwrapping of "eLockerItem", so the whole wrapper is passed
        // in.
        thisElockerObject = new ElockerItem(_itemXML);
        // itemId is required: a missing key becomes the text "null" and makes parseLong throw.
        setId(Long.parseLong(String.valueOf(_itemXML.get("itemId"))));

        // Precondition: the wrapper must hold an "eLockerItem" dictionary, which is read directly
        // here without a null check.
        NSDictionary thisELockerItem = (NSDictionary) _itemXML.getHashMap().get("eLockerItem");
        previewUrl = String.valueOf(thisELockerItem.objectForKey("previewUrl"));
        remoteFilePath = String.valueOf(thisELockerItem.objectForKey("remoteFilePath"));

        NSArray thisTemplateData = (NSArray) thisELockerItem.getHashMap().get("templateData");
        if(thisTemplateData != null)
        {
            // Each matching label overwrites the previous one, so the last "Title" or "Caption"
            // entry wins; other labels are ignored.
            for(int i=1;i<=thisTemplateData.count();i++)
            {
                String labelCheck = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i - 1)).objectForKey("label"));
                if(labelCheck.equals("Title"))
                {
                    title = String.valueOf(((NSDictionary) thisTemplateData.objectAtIndex(i - 1)).objectForKey("value"));
                }
                else if(labelCheck.equals("Caption"))
                {
                    caption = String.valueOf(((NSDictionary) thisTemplateData.objectAtIndex(i - 1)).objectForKey("value"));
                }
            }
        }

        // Get the locations of this item, so we can get to each zone coordinate
        NSArray thisItemLocation = (NSArray) _itemXML.getHashMap().get("locations");
        // Search for the zone
        if(thisItemLocation != null)
        {
            for(int c=1;c<=thisItemLocation.count();c++)
            {
                // See if this storeTarget is set to 'zone'
                if(String.valueOf(((NSDictionary)thisItemLocation.getArray()[c-1]).get("storeTarget")).toLowerCase().equals("zone"))
                {
                    // It is a 'zone', so get coordsOther
                    NSArray mapPositions = (NSArray) ((NSDictionary)thisItemLocation.getArray()[c-1]).get("mapPositions");
                    // Zone entries with no positions are skipped, leaving earlier values
                    // untouched.
                    if(mapPositions != null && mapPositions.count() > 0)
                    {
                        // Only the first position of a zone is used, and a later matching zone
                        // overwrites the values taken from an earlier one.
                        zoneCoords = String.valueOf(((NSDictionary) mapPositions.getArray()[0]).get("coordsOther"));
                        locationId = Long.parseLong(String.valueOf(((NSDictionary) mapPositions.getArray()[0]).get("locationId")));
                    }
                }
            }
        }
    }

    public long getItemId()
    {
        return itemId;
    }

    public long getLocationId()
    {
        return locationId;
    }

    public String getPreviewUrl()
    {
        return previewUrl;
    }

    public void setId(long _itemId)
    {
        itemId = _itemId;
    }

    public void setZone(String _zone)
    {
        zone = _zone;
    }

    public String getZone()
    {
        return zone;
    }

    public void setTitle(String _title)
    {
        title = _title;
    }

    public String getTitle()
    {
        return title;
    }

    public String getCaption()
    {
        return caption;
    }

    public String getZoneCoords()
    {
        return zoneCoords;
    }

    public ElockerItem getThisElockerObject()
    {
        return thisElockerObject;
    }
}
