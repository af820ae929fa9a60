package com.cyvotro.adelaide_gaol;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;

import com.cyvotro.adelaide_gaol.helpers.MediaControllerAlwaysVisible;
import com.cyvotro.adelaide_gaol.item_models.CaptureVideoObject;
import com.cyvotro.adelaide_gaol.nav_drawer.NavDrawerBaseActivity;

/**
 * Editor for a captured video, opened by NavDrawerBaseActivity.editCapturedVideo. The video object
 * comes from the activity's captureVideoObjectHolder, which must be set before the editor opens.
 */
public class CaptureEditVideoFragment extends Fragment implements View.OnClickListener {
    private CaptureVideoObject captureVideoObject;
    protected EditText editTitle;
    protected EditText editDescription;
    protected VideoView videoView;
    private MediaControllerAlwaysVisible mediaController;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.capture_edit_video, container, false);
        captureVideoObject = ((NavDrawerBaseActivity) getActivity()).captureVideoObjectHolder;

        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        mediaController = new MediaControllerAlwaysVisible(getActivity());
        videoView.setMediaController(mediaController);
        // The controller is shown once the video is ready, when the view is attached to its
        // window.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mediaController.show(0);
            }
        });
        videoView.setVideoPath(captureVideoObject.getVideoPath());

        editTitle = (EditText) rootView.findViewById(R.id.editTitle);
        editTitle.setText(captureVideoObject.getTitle());

        editDescription = (EditText) rootView.findViewById(R.id.editDescription);
        editDescription.setText(captureVideoObject.getDescription());

        Button buttonSave = (Button) rootView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(CaptureEditVideoFragment.this);

        Button buttonDelete = (Button) rootView.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(CaptureEditVideoFragment.this);

        return rootView;
    }

    /**
     * The controller ignores hide(), so it is taken down here, or its window would stay on screen
     * after the editor closes. A touch on the video shows it again. The VideoView releases its
     * player itself when its surface goes.
     */
    @Override
    public void onPause() {
        super.onPause();
        mediaController.hideController();
        videoView.pause();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSave:
                captureVideoObject.setTitle(editTitle.getText().toString());
                captureVideoObject.setDescription(editDescription.getText().toString());
                captureVideoObject.saveExtraFields(getActivity());
                closeEditor();
                break;
            case R.id.buttonDelete:
                captureVideoObject.deleteFiles(getActivity());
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
