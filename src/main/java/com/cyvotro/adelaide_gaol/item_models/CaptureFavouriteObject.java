package com.cyvotro.adelaide_gaol.item_models;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A pinboard item the visitor kept from the item view. It is saved whole by Java serialisation as
 * "Favourite_{objectReferenceId}.fav" in the Favourites folder, so keeping the same item again
 * overwrites the earlier favourite.
 */
public class CaptureFavouriteObject extends CaptureObject implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String title;
    private String thumbPath;           // Thumbnail url of the item, or its preview url when it has no thumbnail
    private String favouriteName;       // The name of the saved file. Favourite_{objectReferenceId}.fav
    private String timestamp;
    private int objectReferenceId;
    private boolean isLocationId;
    private int parentTopicId;
    private SiteBeacon myBeacon;

    public CaptureFavouriteObject()
    {
    }

    /**
     * Copies what is needed to open the item's pinboard again. Only the item's fields are kept,
     * not the item itself, which cannot be serialised.
     */
    public CaptureFavouriteObject(ElockerItem item, int parentTopicId)
    {
        objectReferenceId = item.getObjectReferenceId();
        isLocationId = item.isLocationId();
        myBeacon = item.myBeacon;
        this.parentTopicId = parentTopicId;

        if (item.templateData != null && !item.templateData.getTitle().isEmpty())
            title = item.templateData.getTitle();
        else
            title = item.getName();

        // The item's urls hold the text "null" when the server sent none
        if (item.getThumbnailUrl().contentEquals("null") || item.getThumbnailUrl().isEmpty())
            thumbPath = item.getPreviewUrl();
        else
            thumbPath = item.getThumbnailUrl();

        SimpleDateFormat sdf_timestamp = new SimpleDateFormat("MMM dd yyyy - hh:mm:ss aa");
        timestamp = sdf_timestamp.format(new Date());

        favouriteName = "Favourite_" + objectReferenceId + ".fav";
    }

    /**
     * Writes this favourite into the Favourites folder. Returns false when storage is not available
     * or the file could not be written.
     */
    public boolean saveFavouriteObject(Context context)
    {
        File folder = getPublicDataFolder(context, "/Capture/Favourites/");
        if (folder == null)
            return false;

        try
        {
            ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(new File(folder, favouriteName)));
            stream.writeObject(this);
            stream.close();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the favourite saved in the file. When it cannot be read, this object is returned
     * instead.
     */
    public CaptureFavouriteObject restoreFavouriteObject(Context context, File _file)
    {
        CaptureFavouriteObject restoredObject = this;

        try
        {
            ObjectInputStream stream = new ObjectInputStream(new FileInputStream(_file));
            restoredObject = (CaptureFavouriteObject) stream.readObject();
            stream.close();
        }
        catch (IOException | ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        return restoredObject;
    }

    public String getTitle()
    {
        return title;
    }

    public String getThumbPath()
    {
        return thumbPath;
    }

    public String getFavouriteName()
    {
        return favouriteName;
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public int getObjectReferenceId()
    {
        return objectReferenceId;
    }

    public boolean isLocationId()
    {
        return isLocationId;
    }

    public int getParentTopicId()
    {
        return parentTopicId;
    }

    public SiteBeacon getMyBeacon()
    {
        return myBeacon;
    }

    public Date getDate()
    {
        return getDateFromTimestampString(timestamp);
    }
}
