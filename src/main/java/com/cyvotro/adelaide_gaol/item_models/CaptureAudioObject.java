package com.cyvotro.adelaide_gaol.item_models;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaptureAudioObject extends CaptureObject
{
    private String audioPath;           // The full path to the audio file. {storage location}/{folder}/{name}.3gp
    private String audioName;           // The name of the audio file itself. {name}.3gp
    private String title;
    private String description;
    private String timestamp;

    public CaptureAudioObject()
    {
    }

    /**
     * Rebuilds the object from an existing audio file. Title, description and timestamp come from
     * the matching "{name}.3gp.fav" file in the Data folder, which is found by file name alone.
     */
    public CaptureAudioObject(Context context, File _file)
    {
        audioName = _file.getName();
        audioPath = _file.getAbsolutePath();

        readFileExtras(context);
    }

    public File createAudioFile(Context context) throws IOException
    {
        // Prep other variables
        Date now = new Date();
        SimpleDateFormat sdf_timestamp = new SimpleDateFormat("MMM dd yyyy - hh:mm:ss aa");
        timestamp = sdf_timestamp.format(now);

        // Create the timestamp formatter required for files
        SimpleDateFormat sdf_filetimestamp = new SimpleDateFormat("MMM_dd_yyyy_hh-mm-ss-aa");
        // Both formats come from the same Date, so the display timestamp and the file name always
        // agree. The file form swaps spaces, colons and the " - " for underscores and hyphens so
        // it can sit in a file name.
        String filetimestamp = sdf_filetimestamp.format(now);

        // Create the audio file
        audioName = "Audio_" + filetimestamp + ".3gp";

        File storageDir        = getPublicDataFolder(context, "/Capture/Audio/");
        File storageDirExtraData = getPublicDataFolder(context, "/Capture/Audio//Data/");
        File audio = new File(storageDir, audioName);                // Create the new file
        // Creates an empty audio file and an empty extras file. The caller fills the audio, and
        // saveExtraFields writes the extras later.
        audio.createNewFile();
        File data = new File(storageDirExtraData, audioName + ".fav");  // Create normal data
        data.createNewFile();

        audioPath = audio.getAbsolutePath();

        return audio;
    }

    public void saveExtraFields(Context context)
    {
        File storageDirExtraData = getPublicDataFolder(context, "/Capture/Audio//Data/");
        File data = new File(storageDirExtraData, audioName+".fav");

        // Field order must match readFileExtras, which splits on the same marker and reads by
        // position. A null field is written as the text "null".
        String dataToSave = title + "-=!GAOL!=-" + description + "-=!GAOL!=-" + timestamp;

        try
        {
            FileOutputStream stream = new FileOutputStream(data);
            stream.write(dataToSave.getBytes());
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void readFileExtras(Context context)
    {
        File storageDirExtraData = getPublicDataFolder(context, "/Capture/Audio//Data/");
        File data = new File(storageDirExtraData, audioName+".fav");

        // A missing extras file has length 0, which gives an empty buffer. The open then throws,
        // the exception is caught, and the fields keep their current values.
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

        // The fields are only overwritten when the marker is present. Otherwise the existing
        // values stay.
        if(data_string.contains("-=!GAOL!=-"))
        {
            // Strip out field data, and save in object. 0 for title, 1 for description, and 2 for date
            String[] split = data_string.split("-=!GAOL!=-");
            title = split[0];
            description = split[1];
            timestamp = split[2];
        }
    }

    public void deleteFiles(Context context)
    {
        deleteFilesFunction(context, audioPath, audioName);
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getAudioPath()
    {
        return audioPath;
    }

    public String getAudioName()
    {
        return audioName;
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
