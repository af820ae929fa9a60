package com.cyvotro.adelaide_gaol.item_models;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaptureTextObject extends CaptureObject
{
    private String textfilePath;        // The full path to the text file. {storage location}/{folder}/{name}.txt
    private String textfileName;        // The name of the text file itself. {name}.txt
    private String title;
    private String description;
    private String timestamp;

    public CaptureTextObject()
    {
    }

    /**
     * Rebuilds the object from an existing text file. Title, description and timestamp come from
     * the matching "{name}.txt.fav" file in the Data folder, which is found by file name alone.
     */
    public CaptureTextObject(Context context, File _file)
    {
        textfileName = _file.getName();
        textfilePath = _file.getAbsolutePath();

        readFileExtras(context);
    }

    public File createTextFile(Context context) throws IOException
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

        // Create the text file
        textfileName = "Text_" + filetimestamp + ".txt";

        File storageDir        = getPublicDataFolder(context, "/Capture/Text/");
        File storageDirExtraData = getPublicDataFolder(context, "/Capture/Text//Data/");
        File text = new File(storageDir, textfileName);                // Create the new file
        // Creates an empty text file and an empty extras file. saveExtraFields writes both later.
        text.createNewFile();
        File data = new File(storageDirExtraData, textfileName + ".fav");  // Create normal data
        data.createNewFile();

        textfilePath = text.getAbsolutePath();

        return text;
    }

    public void saveExtraFields(Context context)
    {
        File storageDirExtraData = getPublicDataFolder(context, "/Capture/Text//Data/");
        File data = new File(storageDirExtraData, textfileName+".fav");

        // Field order must match readFileExtras, which splits on the same marker and reads by
        // position. A null field is written as the text "null".
        String dataToSave = title + "-=!GAOL!=-" + description + "-=!GAOL!=-" + timestamp;

        try
        {
            FileOutputStream stream = new FileOutputStream(data);
            stream.write(dataToSave.getBytes());
            stream.close();

            // The visitor's text is the description, so the text file itself holds it too
            FileOutputStream textStream = new FileOutputStream(textfilePath);
            if (description != null)
                textStream.write(description.getBytes());
            textStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void readFileExtras(Context context)
    {
        File storageDirExtraData = getPublicDataFolder(context, "/Capture/Text//Data/");
        File data = new File(storageDirExtraData, textfileName+".fav");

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
        deleteFilesFunction(context, textfilePath, textfileName);
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getTextfilePath()
    {
        return textfilePath;
    }

    public String getTextfileName()
    {
        return textfileName;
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
