package com.cyvotro.adelaide_gaol.item_models;

import android.content.Context;

import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the captures kept in the collection. Captures sort newest first by getDate, and are kept
 * in a screen's saved state while the camera or recorder app is in front.
 */
public abstract class CaptureObject implements Comparable<CaptureObject>, Serializable
{
    public CaptureObject()
    {
    }

    public abstract Date getDate();

    /**
     * Newer captures come before older ones.
     */
    @Override
    public int compareTo(CaptureObject otherObject)
    {
        return otherObject.getDate().compareTo(getDate());
    }

    public File getPublicDataFolder(Context context, String folder)
    {
        return ((ApplicationGlobals) context.getApplicationContext()).getPublicDataFolder(folder);
    }

    /**
     * Deletes the capture file at path and its extras file, Data/{name}.fav in the same folder.
     */
    public void deleteFilesFunction(Context context, String path, String name)
    {
        File file = new File(path);
        File data = new File(new File(file.getParentFile(), "Data"), name + ".fav");

        file.delete();
        data.delete();
    }

    /**
     * Reads a timestamp in the captures' display format. A null or unreadable one gives the
     * start of the epoch, so it sorts last.
     */
    public Date getDateFromTimestampString(String timestamp)
    {
        if (timestamp != null)
        {
            SimpleDateFormat sdf_timestamp = new SimpleDateFormat("MMM dd yyyy - hh:mm:ss aa");
            try
            {
                return sdf_timestamp.parse(timestamp);
            }
            catch (ParseException e)
            {
                // Falls through to the epoch below
            }
        }

        return new Date(0);
    }
}
