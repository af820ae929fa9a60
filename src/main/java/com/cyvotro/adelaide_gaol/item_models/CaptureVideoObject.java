/*
 * Models one captured video as two files: the .mp4 itself and a companion ".fav" text file in a
 * Data subfolder that holds the title, description and timestamp. The no-argument constructor
 * leaves every field unset, while the File constructor adopts an existing video and loads its
 * companion fields. createVideoFile stamps a new name from the current time and creates both empty
 * files. saveExtraFields and readFileExtras find the companion file from videoName alone, so
 * videoName must be set before either is called, and changing it points them at a different file.
 */
package com.cyvotro.adelaide_gaol.item_models;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaptureVideoObject extends CaptureObject
{
    private String videoPath;           // The full path to the video file. {storage location}/{folder}/{name}.mp4
    private String videoName;           // The name of the video file itself. {name}.mp4
    private String title;
    private String description;
    /**
     * Human-readable capture time, set by createVideoFile or read back from the companion file;
     * getDate parses it through the inherited getDateFromTimestampString.
     */
    private String timestamp;

    public CaptureVideoObject()
    {
    }

    /**
     * The name and path are assigned first because readFileExtras builds the companion file name
     * from videoName.
     */
    public CaptureVideoObject(Context context, File _file)
    {
        videoName = _file.getName();
        videoPath = _file.getAbsolutePath();

        readFileExtras(context);
    }

    public File createVideoFile(Context context) throws IOException
    {
        // Prep other variables
        Date now = new Date();
        // hh is the 12-hour hour, so the aa AM/PM marker is what keeps morning and evening
        // captures apart; the formatter uses the default locale.
        SimpleDateFormat sdf_timestamp = new SimpleDateFormat("MMM dd yyyy - hh:mm:ss aa");
        timestamp = sdf_timestamp.format(now);

        // Create the timestamp formatter required for files
        SimpleDateFormat sdf_filetimestamp = new SimpleDateFormat("MMM_dd_yyyy_hh-mm-ss-aa");
        // Same instant as the display timestamp, but with underscores and hyphens in place of
        // spaces and colons so the text can be used in a file name.
        String filetimestamp = sdf_filetimestamp.format(now);

        // Create the video file
        videoName = "Video_" + filetimestamp + ".mp4";

        File storageDir        = getPublicDataFolder(context, "/Capture/Video/");
        File storageDirExtraData = getPublicDataFolder(context, "/Capture/Video//Data/");
        // Both files start empty; createNewFile returns false without error when a file of that
        // name already exists.
        File video = new File(storageDir, videoName);                // Create the new file
        video.createNewFile();
        // The companion file is named after the full video name, for example "Video_X.mp4.fav",
        // which is the name saveExtraFields and readFileExtras rebuild later.
        File data = new File(storageDirExtraData, videoName + ".fav");  // Create normal data
        data.createNewFile();

        videoPath = video.getAbsolutePath();

        return video;
    }

    public void saveExtraFields(Context context)
    {
        File storageDirExtraData = getPublicDataFolder(context, "/Capture/Video//Data/");
        File data = new File(storageDirExtraData, videoName+".fav");

        // Fields are joined with the separator in title, description, timestamp order; a null
        // field is written as the text "null".
        String dataToSave = title + "-=!GAOL!=-" + description + "-=!GAOL!=-" + timestamp;

        try
        {
            // Opening without append replaces the whole companion file, so each save overwrites
            // the previous fields.
            FileOutputStream stream = new FileOutputStream(data);
            stream.write(dataToSave.getBytes());
            stream.close();
        }
        catch (IOException e)
        {
            // A write failure is only printed; the fields stay in memory but are not persisted.
            e.printStackTrace();
        }
    }

    public void readFileExtras(Context context)
    {
        File storageDirExtraData = getPublicDataFolder(context, "/Capture/Video//Data/");
        File data = new File(storageDirExtraData, videoName+".fav");

        // A missing companion file has length 0, giving an empty array and an empty string that
        // fails the separator check below.
        int data_size = (int) data.length();

        byte[] data_in_bytes = new byte[data_size];

        try
        {
            FileInputStream in = new FileInputStream(data);
            in.read(data_in_bytes);
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        String data_string = new String(data_in_bytes);

        // When the separator is absent the fields keep whatever values they already had.
        if(data_string.contains("-=!GAOL!=-"))
        {
            // Strip out field data, and save in object. 0 for title, 1 for description, and 2 for date
            String[] split = data_string.split("-=!GAOL!=-");
            // Indexes follow the order used by saveExtraFields.
            title = split[0];
            description = split[1];
            timestamp = split[2];
        }
    }

    public void deleteFiles(Context context)
    {
        // The inherited helper receives both the full path and the bare name.
        deleteFilesFunction(context, videoPath, videoName);
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getVideoPath()
    {
        return videoPath;
    }

    public void setVideoPath(String videoPath)
    {
        this.videoPath = videoPath;
    }

    public String getVideoName()
    {
        return videoName;
    }

    public void setVideoName(String videoName)
    {
        this.videoName = videoName;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Date getDate()
    {
        return getDateFromTimestampString(timestamp);
    }
}
