/*
 * Copies an ElockerItem's preview URLs, template text and first map location into flat fields for
 * a map popup. Fields whose source (templateData or locationData) is null keep their defaults.
 */
package com.cyvotro.adelaide_gaol.item_models;

public class MapPointPopupDetails
{
    ElockerItem thisELockerItem;
    private long locationId;
    private String title;
    private String summary;
    /**
     * Starts empty rather than null, which lets getMapSummary fall back to summary when no
     * template data exists.
     */
    private String mapSummary = "";
    private String previewUrl;
    private String thumbnailUrl;
    private String coordX;
    private String coordY;
    private String mapPointName;

    public MapPointPopupDetails(ElockerItem thisItem)
    {
        thisELockerItem = thisItem;

        previewUrl = thisELockerItem.getPreviewUrl();
        thumbnailUrl = thisELockerItem.getThumbnailUrl();

        if(thisELockerItem.templateData != null)
        {
            title = thisELockerItem.templateData.getTitle();
            summary = thisELockerItem.templateData.getSummary();
            mapSummary = thisELockerItem.templateData.getMapSummary();
        }

        if(thisELockerItem.locationData != null)
        {
            mapPointName = thisELockerItem.locationData.getMapPointName();
            coordX = thisELockerItem.locationData.getCoordX();
            coordY = thisELockerItem.locationData.getCoordY();
            // Unboxes the Long taken from LocationData into the primitive field.
            locationId = thisELockerItem.locationData.getLocationId();
        }
    }

    public long getLocationId()
    {
        return locationId;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getCoordX()
    {
        return coordX;
    }

    public String getCoordY()
    {
        return coordY;
    }

    public String getPreviewUrl()
    {
        return previewUrl;
    }

    public String getThumbnailUrl()
    {
        return thumbnailUrl;
    }

    public String getMapPointName()
    {
        return mapPointName;
    }

    public String getMapSummary()
    {
        // Prefers the map-specific summary, falling back to the general one when it is empty; with
        // mapSummary "" and summary "X" it returns "X".
        return mapSummary.isEmpty() ? summary : mapSummary;
    }
}
