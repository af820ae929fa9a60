/*
 * Takes the first location entry that has at least one map position and records its name plus the
 * coordX, coordY and locationId of that first position. The loop then stops. Every field stays
 * null when no entry qualifies.
 */
package com.cyvotro.adelaide_gaol.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

public class LocationData
{
    private String mapPointName;
    private String coordX;
    private String coordY;
    /**
     * Boxed so that it can stay null when no location has map positions.
     */
    private Long locationId;

    public LocationData(NSArray thisLocationData)
    {
        // The counter is 1-based, so c - 1 is the array index.
        for(int c=1;c<=thisLocationData.count();c++)
        {
            NSArray mapPositions = (NSArray) ((NSDictionary) thisLocationData.getArray()[c-1]).get("mapPositions");
            if(mapPositions != null && mapPositions.count() > 0)
            {
                // Get the name of this map position group
                mapPointName = String.valueOf(((NSDictionary) thisLocationData.objectAtIndex(c - 1)).get("name"));
                // Get the coords from the first item in mapPositions
                coordX = String.valueOf(((NSDictionary) mapPositions.getArray()[0]).get("coordX"));
                coordY = String.valueOf(((NSDictionary) mapPositions.getArray()[0]).get("coordY"));
                // Get the locationId
                locationId = Long.parseLong(String.valueOf(((NSDictionary) mapPositions.getArray()[0]).get("locationId")));
                // Stops at the first qualifying location, so any later entries are ignored.
                break;
            }
        }
    }

    public String getMapPointName()
    {
        return mapPointName;
    }

    public String getCoordX()
    {
        return coordX;
    }

    public String getCoordY()
    {
        return coordY;
    }

    public Long getLocationId()
    {
        return locationId;
    }
}
