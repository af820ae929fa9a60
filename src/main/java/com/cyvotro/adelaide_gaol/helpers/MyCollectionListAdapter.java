/*
 * Lists CaptureObject entries from the list given to the constructor, inflating a left- or
 * right-thumbnail row by position parity. For each entry getView checks the subtype (photo, video,
 * text, audio or favourite), then sets the type icon, the title with a file-name fallback, the
 * timestamp and a preview through Picasso or Glide. It stores the object as the share button's
 * tag. That button's click handler reads the tag back and sends an ACTION_SEND intent: files
 * through the system chooser, text through CustomChooserIntent with textBlacklist, while
 * favourites have the button hidden.
 */
package com.cyvotro.adelaide_gaol.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvotro.adelaide_gaol.R;
import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureFavouriteObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureObject;
import com.cyvotro.adelaide_gaol.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureTextObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureVideoObject;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyCollectionListAdapter extends ArrayAdapter
{
    Context context;
    ImageView imageCaptureTypeIcon;
    /**
     * Overwritten on every getView call, so afterwards it points at the last row built; the click
     * handlers read the clicked view's tag instead of this field.
     */
    ImageView imageShare;
    private ApplicationGlobals appglobals;
    /**
     * The same list object the caller passed, not a copy; getCount and getView both read it.
     */
    ArrayList<CaptureObject> files;

    // Whitelist for sharing options
    List<String> whitelist = new ArrayList<String>(
            Arrays.asList("com.facebook.katana", "com.google.android.gm", "com.instagram.android", "com.twitter.android", "com.android.email")
    );

    // Video blacklist for sharing options
    List<String> videoBlacklist = new ArrayList<String>(
            Arrays.asList("com.google.android.youtube")
    );

    // Text blacklist for sharing options
    List<String> textBlacklist = new ArrayList<String>(
            Arrays.asList("com.facebook.katana")
    );

    public MyCollectionListAdapter(Context context, ArrayList<CaptureObject> _files)
    {
        // Only a layout id reaches the superclass, so its own item list stays empty and this
        // adapter works from files instead.
        super(context, R.layout.collection_list_item_left_thumb);
        this.context = context;
        // The application object must be ApplicationGlobals or this cast fails; it supplies the
        // placeholder icon lookups.
        this.appglobals = (ApplicationGlobals) context.getApplicationContext();
        this.files = _files;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored and each call inflates a new row, which keeps a row's layout tied
        // to its parity: positions 0, 2, 4 left-thumb, 1, 3, 5 right-thumb.
        View rowView = null;

        // Inflate a different layout for alternate rows (left-thumb vs right-thumb)
        if (position % 2 == 0)
            rowView = inflater.inflate(R.layout.collection_list_item_left_thumb, parent, false);
        else
            rowView = inflater.inflate(R.layout.collection_list_item_right_thumb, parent, false);

        // Get the TextViews for the title and timestamp
        TextView textCollectionTitle = (TextView) rowView.findViewById(R.id.textCollectionTitle);
        TextView textCollectionTimestamp = (TextView) rowView.findViewById(R.id.textCollectionTimestamp);

        // Get the ImageViews for the preview and share images
        ImageView imagePreview = (ImageView) rowView.findViewById(R.id.imagePreview);
        imageShare = (ImageView) rowView.findViewById(R.id.imageShare);
        // Made visible for every row; only the favourite branch below sets it to GONE.
        imageShare.setVisibility(View.VISIBLE);

        // Get the image view for the capture type
        imageCaptureTypeIcon = (ImageView) rowView.findViewById(R.id.imageCaptureTypeIcon);

        // Populate the data
        if(!files.isEmpty())
        {
            // Position stays below files.size() because getCount returns that size; an object of
            // none of the five subtypes leaves the row with only its layout defaults.
            CaptureObject thisFile = files.get(position);

            // Photo file
            if (thisFile instanceof CapturePhotoObject)
            {
                // The tag carries this object to the click handler, which reads it from the
                // clicked view.
                imageShare.setTag(thisFile);

                imageCaptureTypeIcon.setImageResource(R.drawable.nms_capture_type_icon_photo);
                textCollectionTitle.setText(((CapturePhotoObject) thisFile).getTitle());
                textCollectionTimestamp.setText(((CapturePhotoObject) thisFile).getTimestamp());
                // Falls back to the file name when the title is empty, e.g. a photo titled ""
                // shows getPhotoName().
                if (textCollectionTitle.getText().toString().isEmpty())
                    textCollectionTitle.setText(((CapturePhotoObject) thisFile).getPhotoName());
                // Loads the local file at getPhotoPath, cropped to fill the view; the placeholder
                // icon is chosen from the photo name.
                Picasso.with(this.context)
                        .load(new File(((CapturePhotoObject) thisFile).getPhotoPath()))
                        .placeholder(appglobals.getIconTypeResourceID(((CapturePhotoObject) thisFile).getPhotoName()))
                        .fit()
                        .centerCrop()
                        .into(imagePreview);

                // Share button handler
                imageShare.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        CapturePhotoObject thisPhotoObject = (CapturePhotoObject)v.getTag();

                        Intent share = new Intent(Intent.ACTION_SEND);
                        // Attaches a file Uri built from the stored path, typed image/jpeg, and
                        // opens the standard chooser.
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(thisPhotoObject.getPhotoPath())));
                        share.setType("image/jpeg");
                        context.startActivity(Intent.createChooser(share, context.getString(R.string.share_using)));

                    }
                });

            }

            // Video file
            else if (thisFile instanceof CaptureVideoObject)
            {
                imageShare.setTag(thisFile);

                imageCaptureTypeIcon.setImageResource(R.drawable.nms_capture_type_icon_video);
                textCollectionTitle.setText(((CaptureVideoObject) thisFile).getTitle());
                textCollectionTimestamp.setText(((CaptureVideoObject) thisFile).getTimestamp());
                if (textCollectionTitle.getText().toString().isEmpty())
                    textCollectionTitle.setText(((CaptureVideoObject) thisFile).getVideoName());

                // Videos use Glide with the path string and no fit or centerCrop, unlike the other
                // types.
                Glide.with(this.context)
                        .load(((CaptureVideoObject) thisFile).getVideoPath())
                        .placeholder(appglobals.getIconTypeResourceID(((CaptureVideoObject) thisFile).getVideoName()))
                        .into(imagePreview);

                // Share button handler
                imageShare.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Set up an Intent to share the video file
                        CaptureVideoObject thisVideoObject = (CaptureVideoObject)v.getTag();

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("video/*");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(thisVideoObject.getVideoPath())));

                        context.startActivity(Intent.createChooser(share, context.getString(R.string.share_using)));

                    }
                });
            }

            // Text file
            else if (thisFile instanceof CaptureTextObject)
            {
                imageShare.setTag(thisFile);

                imageCaptureTypeIcon.setImageResource(R.drawable.nms_capture_type_icon_text);
                textCollectionTitle.setText(((CaptureTextObject) thisFile).getTitle());
                textCollectionTimestamp.setText(((CaptureTextObject) thisFile).getTimestamp());
                if (textCollectionTitle.getText().toString().isEmpty())
                    textCollectionTitle.setText(((CaptureTextObject) thisFile).getTextfileName());

                // The text file path is passed to Picasso like an image, with the placeholder
                // chosen from the text file name.
                Picasso.with(context)
                        .load(new File(((CaptureTextObject) thisFile).getTextfilePath()))
                        .placeholder(appglobals.getIconTypeResourceID(((CaptureTextObject) thisFile).getTextfileName()))
                        .fit()
                        .centerCrop()
                        .into(imagePreview);

                // Share button handler
                imageShare.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        CaptureTextObject thisTextObject = (CaptureTextObject) v.getTag();

                        // Set up an Intent to share the text file.
                        Intent share = new Intent(Intent.ACTION_SEND);
                        // Sends the title and description as text instead of attaching the file,
                        // so no stream extra is set.
                        share.putExtra(Intent.EXTRA_SUBJECT, thisTextObject.getTitle());
                        share.putExtra(Intent.EXTRA_TEXT, thisTextObject.getDescription());
                        share.setType("text/plain");

                        // Build a chooser that leaves out the blacklisted apps
                        Intent chooserIntent = CustomChooserIntent.createWithBlacklist(context.getPackageManager(), share, context.getString(R.string.share_using), MyCollectionListAdapter.this.textBlacklist);
                        // Unlike the other share types, text does not go through
                        // Intent.createChooser.
                        context.startActivity(chooserIntent);

                    }
                });
            }

            // Audio
            else if (thisFile instanceof CaptureAudioObject)
            {
                imageShare.setTag(thisFile);

                imageCaptureTypeIcon.setImageResource(R.drawable.nms_capture_type_icon_audio);
                textCollectionTitle.setText(((CaptureAudioObject) thisFile).getTitle());
                textCollectionTimestamp.setText(((CaptureAudioObject) thisFile).getTimestamp());
                if (textCollectionTitle.getText().toString().isEmpty())
                    textCollectionTitle.setText(((CaptureAudioObject) thisFile).getAudioName());

                Picasso.with(this.context)
                        .load(new File(((CaptureAudioObject) thisFile).getAudioPath()))
                        .placeholder(appglobals.getIconTypeResourceID(((CaptureAudioObject) thisFile).getAudioPath()))
                        .fit()
                        .centerCrop()
                        .into(imagePreview);

                // Share button handler
                imageShare.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        CaptureAudioObject thisAudioObject = (CaptureAudioObject)v.getTag();

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(thisAudioObject.getAudioPath())));
                        share.setType("audio/*");
                        context.startActivity(Intent.createChooser(share, context.getString(R.string.share_using)));


                    }
                });

            }

            // Look up
            else if (thisFile instanceof CaptureFavouriteObject)
            {
                imageShare.setTag(thisFile);
                // Favourites cannot be shared: the button gets a tag but is hidden and gets no
                // click listener.
                imageShare.setVisibility(View.GONE);

                imageCaptureTypeIcon.setImageResource(R.drawable.nms_capture_type_icon_look_up);
                // Favourites get no timestamp and no title fallback.
                textCollectionTitle.setText(((CaptureFavouriteObject) thisFile).getTitle());

                // With no thumb path nothing is loaded, so the freshly inflated layout's own image
                // stays.
                if (((CaptureFavouriteObject) thisFile).getThumbPath() != null)
                {
                    // Loads the thumb path string directly rather than wrapping it in a File as
                    // the photo, text and audio branches do.
                    Picasso.with(this.context)
                            .load(((CaptureFavouriteObject) thisFile).getThumbPath())
                            .placeholder(appglobals.getIconTypeResourceID(((CaptureFavouriteObject) thisFile).getFavouriteName()))
                            .fit()
                            .centerCrop()
                            .into(imagePreview);
                }

            }
        }

        return rowView;
    }

    @Override
    public int getCount()
    {
        // Counts the files list, since the base ArrayAdapter holds no items.
        return files.size();
    }
}
