package com.cyvotro.adelaide_gaol.item_models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CapturePhotoObject extends CaptureObject
{
    private String photoPath;           // The full path to the photo file. {storage location}/{folder}/{name}.jpg
    private String photoName;           // The name of the photo file itself. {name}.jpg
    private String title;
    private String description;
    private String timestamp;

    public CapturePhotoObject()
    {
    }

    /**
     * Rebuilds the object from an existing photo file. Title, description and timestamp come from
     * the matching "{name}.jpg.fav" file in the Data folder, which is found by file name alone.
     */
    public CapturePhotoObject(Context context, File _file)
    {
        photoName = _file.getName();
        photoPath = _file.getAbsolutePath();

        readFileExtras(context);
    }

    public File createImageFile(Context context) throws IOException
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

        // Create the photo file
        photoName = "Photo_" + filetimestamp + ".jpg";

        File storageDir        = getPublicDataFolder(context, "/Capture/Photo/");
        File storageDirExtraData = getPublicDataFolder(context, "/Capture/Photo//Data/");
        File photo = new File(storageDir, photoName);                // Create the new file
        // Creates an empty photo file and an empty extras file. The camera app fills the photo, and
        // saveExtraFields writes the extras later.
        photo.createNewFile();
        File data = new File(storageDirExtraData, photoName + ".fav");  // Create normal data
        data.createNewFile();

        photoPath = photo.getAbsolutePath();

        return photo;
    }

    /**
     * Shrinks the full-size JPEG the camera app wrote to photoPath: it is decoded at a power-of-two
     * sample size that brings the longer side to 1024 px or less, and written back over the same
     * file as JPEG at quality 70, with the camera's EXIF orientation set on it again. A file that
     * cannot be decoded is left as it is.
     */
    public void compressCapturedImage(Context context)
    {
        // Read the size alone first
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
        {
            return;
        }

        int longerSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (longerSide / sampleSize > 1024)
        {
            sampleSize *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
        if (bitmap == null)
        {
            return;
        }

        try
        {
            // Bitmap.compress writes no EXIF, so the orientation is read first and set again after
            String orientation = new ExifInterface(photoPath).getAttribute(ExifInterface.TAG_ORIENTATION);
            FileOutputStream stream = new FileOutputStream(photoPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            stream.close();
            if (orientation != null)
            {
                ExifInterface exif = new ExifInterface(photoPath);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                exif.saveAttributes();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            bitmap.recycle();
        }
    }

    public void saveExtraFields(Context context)
    {
        File storageDirExtraData = getPublicDataFolder(context, "/Capture/Photo//Data/");
        File data = new File(storageDirExtraData, photoName+".fav");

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
        File storageDirExtraData = getPublicDataFolder(context, "/Capture/Photo//Data/");
        File data = new File(storageDirExtraData, photoName+".fav");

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
        deleteFilesFunction(context, photoPath, photoName);
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getPhotoPath()
    {
        return photoPath;
    }

    public String getPhotoName()
    {
        return photoName;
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
