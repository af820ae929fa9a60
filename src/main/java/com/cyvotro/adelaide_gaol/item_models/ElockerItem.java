/*
 * Builds an item from a plist dictionary that is either a wrapper holding an "eLockerItem"
 * dictionary or the item dictionary itself. Item fields come from the inner dictionary, while
 * datePinned, locations and rank come from the outer one. Child entries that have their own
 * children become PinboardItemStrip objects, and each strip builds ElockerItems in turn, so nested
 * structures are built recursively. compareTo puts ranked items first in ascending rank, followed
 * by unranked items with the most recently pinned first.
 */
package com.cyvotro.adelaide_gaol.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

public class ElockerItem implements Comparable<ElockerItem>
{
    private String name;
    /**
     * Stays false unless setLocationId is called; the constructor never sets it.
     */
    private boolean isLocationId = false;
    private String previewUrl;
    private String fileViewUrl;
    private String thumbnailUrl;
    private String remoteFilePath;
    private boolean isFolder;
    private NSDictionary thisElockerItemDictionary;
    private ArrayList<PinboardItemStrip> stripItemsList = new ArrayList<>();
    private int objectReferenceId;
    /**
     * Zero means unranked, and compareTo places such items after every ranked one.
     */
    private int rank = 0;
    /**
     * Remains 0 when the outer dictionary has no datePinned key.
     */
    private Long datePinned = 0L;
    /**
     * Each of these stays null when its source array is absent from the dictionary.
     */
    public TemplateData templateData;
    public LocationData locationData;
    public SiteBeacon myBeacon;

    public ElockerItem(NSDictionary _elockerObjectDictionary)
    {
        // Collect the variables exposed from the eLockerItem object
        if(_elockerObjectDictionary.getHashMap().get("eLockerItem") != null)
        {
            // eLockerItem object exists, so use the supplied eLockerItem object for details
            thisElockerItemDictionary = (NSDictionary) _elockerObjectDictionary.getHashMap().get("eLockerItem");
        }
        else
        {
            // eLockerItem object does not exist, so directly use the supplied dictionary
            thisElockerItemDictionary = _elockerObjectDictionary;
        }

        // String.valueOf turns a missing key into the text "null", so these string fields are
        // never Java null.
        name = String.valueOf(thisElockerItemDictionary.objectForKey("name"));
        previewUrl = String.valueOf(thisElockerItemDictionary.objectForKey("previewUrl"));
        fileViewUrl = String.valueOf(thisElockerItemDictionary.objectForKey("fileViewUrl"));
        thumbnailUrl = String.valueOf(thisElockerItemDictionary.objectForKey("thumbnailUrl"));
        remoteFilePath = String.valueOf(thisElockerItemDictionary.objectForKey("remoteFilePath"));
        // parseBoolean returns true only for "true" in any case, so a missing key gives false.
        isFolder = Boolean.parseBoolean(String.valueOf(thisElockerItemDictionary.get("isFolder")));
        // A missing or non-numeric id reaches parseInt as non-numeric text and throws
        // NumberFormatException, so every item dictionary must carry objectReferenceId.
        objectReferenceId = Integer.parseInt(String.valueOf(thisElockerItemDictionary.get("objectReferenceId")));
        // Read from the outer dictionary, because the pin date belongs to the wrapper rather than
        // to the inner item.
        if(_elockerObjectDictionary.getHashMap().containsKey("datePinned"))
        {
            datePinned = Long.parseLong(String.valueOf(_elockerObjectDictionary.getHashMap().get("datePinned")));
        }

        NSArray resourceStripArray = (NSArray) thisElockerItemDictionary.getHashMap().get("childItems");
        if(resourceStripArray != null)
        {
            // This resourceStrip has child items assigned, so process them into strips
            for(int c=1;c <= resourceStripArray.count();c++)
            {
                NSDictionary testStrip = (NSDictionary) resourceStripArray.objectAtIndex(c - 1);
                // Only children that have their own childItems become strips; leaf children are
                // skipped here.
                if(testStrip.containsKey("childItems"))
                {
                    stripItemsList.add(new PinboardItemStrip(testStrip));
                }
            }
        }

        NSArray thisTemplateData = (NSArray) thisElockerItemDictionary.getHashMap().get("templateData");
        if(thisTemplateData != null)
        {
            templateData = new TemplateData(thisTemplateData);
        }

        // Locations are taken from the outer dictionary, not from the unwrapped item.
        NSArray thisItemLocations = (NSArray) _elockerObjectDictionary.getHashMap().get("locations");
        if(thisItemLocations != null)
        {
            locationData = new LocationData(thisItemLocations);
        }

        // Rank is read only when the outer dictionary has the key; otherwise it stays 0.
        if(_elockerObjectDictionary.containsKey("rank"))
        {
            rank = Integer.parseInt(String.valueOf(_elockerObjectDictionary.get("rank")));
        }
    }

    @Override
    public int compareTo(ElockerItem otherObject)
    {
        int comparison;
        Integer o1 = this.getRank();
        Integer o2 = otherObject.getRank();

        // The arguments are reversed so that newer pins sort first: a datePinned of 200 is placed
        // before one of 100.
        if(o1==0 && o2==0)
        {
            // if both objects have a rank of 0, compare their datePinned times instead (newest first)
            Long o1DatePinned = this.getDatePinned();
            Long o2DatePinned = otherObject.getDatePinned();
            comparison = o2DatePinned.compareTo(o1DatePinned);
        }
        else if(o1>0 && o2>0)
        {
            // both objects have rank values so compare them normally
            comparison = o1.compareTo(o2);
        }

        else if(o1==0)
        {
            // If either object is zero, it loses, so report it to come after the other objects
            comparison = 1;
        }
        else
            {
            // report it to come before the other objects
            comparison = -1;
        }

        return comparison;
    }

    public String getName()
    {
        return name;
    }

    public String getPreviewUrl()
    {
        return previewUrl;
    }

    public String getFileViewUrl()
    {
        return fileViewUrl;
    }

    public String getThumbnailUrl()
    {
        return thumbnailUrl;
    }

    public String getRemoteFilePath()
    {
        return remoteFilePath;
    }

    public boolean isFolder()
    {
        return isFolder;
    }

    public NSDictionary getThisElockerItemDictionary()
    {
        return thisElockerItemDictionary;
    }

    public ArrayList<PinboardItemStrip> getStripItemsList()
    {
        return stripItemsList;
    }

    public int getObjectReferenceId()
    {
        return objectReferenceId;
    }

    public boolean isLocationId()
    {
        return isLocationId;
    }

    public void setLocationId(boolean locationId)
    {
        isLocationId = locationId;
    }

    public int getRank()
    {
        return rank;
    }

    public Long getDatePinned()
    {
        return datePinned;
    }
}
