/*
 * Shows one captured photo scaled to fit its view, prefills the title and description, and waits
 * for a button. The photo object is read once from the activity when the view is built and kept in
 * a field, so onClick works on the same instance the fields were filled from. Save copies both
 * texts into that object and stores them with saveExtraFields; Delete removes the object's files.
 * Both paths then close the editor and refresh the collection when the host is CollectionActivity.
 */
package com.cyvotro.adelaide_gaol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyvotro.adelaide_gaol.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_gaol.nav_drawer.NavDrawerBaseActivity;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Editor for a captured photo, opened by NavDrawerBaseActivity.editCapturedPhoto. The photo object
 * comes from the activity's capturePhotoObjectHolder, which must be set before the editor opens.
 */
public class CaptureEditPhotoFragment extends Fragment implements View.OnClickListener {
    private CapturePhotoObject capturePhotoObject;
    protected EditText editTitle;
    protected EditText editDescription;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.capture_edit_photo, container, false);
        // Each new view takes whatever the holder holds at that moment, so the holder has to point
        // at the photo to edit before the fragment's view is created.
        capturePhotoObject = ((NavDrawerBaseActivity) getActivity()).capturePhotoObjectHolder;

        ImageView imagePhoto = (ImageView) rootView.findViewById(R.id.imagePhoto);
        // fit() waits until the ImageView has its size and decodes the photo to that size, and
        // centerInside() keeps the whole photo in view, unscaled past its bounds, with no
        // cropping.
        Picasso.with(getActivity()).load(new File(capturePhotoObject.getPhotoPath())).fit().centerInside().into(imagePhoto);

        editTitle = (EditText) rootView.findViewById(R.id.editTitle);
        editTitle.setText(capturePhotoObject.getTitle());

        editDescription = (EditText) rootView.findViewById(R.id.editDescription);
        editDescription.setText(capturePhotoObject.getDescription());

        Button buttonSave = (Button) rootView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(CaptureEditPhotoFragment.this);

        Button buttonDelete = (Button) rootView.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(CaptureEditPhotoFragment.this);

        return rootView;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSave:
                // The edited texts reach the object only here, before saveExtraFields runs, so
                // that call stores the new values; leaving the editor any other way keeps what was
                // stored before.
                capturePhotoObject.setTitle(editTitle.getText().toString());
                capturePhotoObject.setDescription(editDescription.getText().toString());
                capturePhotoObject.saveExtraFields(getActivity());
                closeEditor();
                break;
            case R.id.buttonDelete:
                // The editor closes straight after the files go, so the refreshed collection no
                // longer lists the item.
                capturePhotoObject.deleteFiles(getActivity());
                closeEditor();
                break;
            default:
                break;
        }
    }

    /**
     * Closing clears the activity's holders. The collection is then re-read from storage so it
     * shows the change.
     */
    private void closeEditor() {
        NavDrawerBaseActivity activity = (NavDrawerBaseActivity) getActivity();
        activity.closeToolFragment();
        if (activity instanceof CollectionActivity) {
            ((CollectionActivity) activity).updateFileList();
        }
    }
}
