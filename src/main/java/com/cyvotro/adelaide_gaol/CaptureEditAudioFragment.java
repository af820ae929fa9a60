package com.cyvotro.adelaide_gaol;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;

import com.cyvotro.adelaide_gaol.helpers.MediaControllerAlwaysVisible;
import com.cyvotro.adelaide_gaol.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_gaol.nav_drawer.NavDrawerBaseActivity;

import java.io.File;
import java.io.IOException;

/**
 * Editor for an audio capture, opened by NavDrawerBaseActivity.editAudioItem. The audio object
 * comes from the activity's captureAudioObjectHolder, which must be set before the editor opens.
 * The record control records into the object's file, and the recording plays back through an
 * always visible media controller.
 */
public class CaptureEditAudioFragment extends Fragment implements View.OnClickListener {
    private CaptureAudioObject captureAudioObject;
    protected EditText editTitle;
    protected EditText editDescription;
    protected Button buttonRecord;
    private MediaRecorder mediaRecorder = null;
    private MediaPlayer mediaPlayer = null;
    private MediaControllerAlwaysVisible mediaController;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.capture_edit_audio, container, false);
        captureAudioObject = ((NavDrawerBaseActivity) getActivity()).captureAudioObjectHolder;

        buttonRecord = (Button) rootView.findViewById(R.id.buttonRecord);
        buttonRecord.setOnClickListener(CaptureEditAudioFragment.this);

        // The controller floats over the bottom of the playback area.
        mediaController = new MediaControllerAlwaysVisible(getActivity());
        mediaController.setMediaPlayer(playerControl);
        mediaController.setAnchorView(rootView.findViewById(R.id.layoutPlayback));

        editTitle = (EditText) rootView.findViewById(R.id.editTitle);
        editTitle.setText(captureAudioObject.getTitle());

        editDescription = (EditText) rootView.findViewById(R.id.editDescription);
        editDescription.setText(captureAudioObject.getDescription());

        Button buttonSave = (Button) rootView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(CaptureEditAudioFragment.this);

        Button buttonDelete = (Button) rootView.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(CaptureEditAudioFragment.this);

        return rootView;
    }

    /**
     * By now the view is in its window, so the controller can be shown for what is already
     * recorded.
     */
    @Override
    public void onResume() {
        super.onResume();
        preparePlayer();
    }

    /**
     * Recorder and player are released whenever the editor leaves the screen, which includes
     * being closed.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopRecording();
        releasePlayer();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRecord:
                if (mediaRecorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                    preparePlayer();
                }
                break;
            case R.id.buttonSave:
                // The recording is finished first so the saved file is complete.
                stopRecording();
                captureAudioObject.setTitle(editTitle.getText().toString());
                captureAudioObject.setDescription(editDescription.getText().toString());
                captureAudioObject.saveExtraFields(getActivity());
                closeEditor();
                break;
            case R.id.buttonDelete:
                stopRecording();
                captureAudioObject.deleteFiles(getActivity());
                closeEditor();
                break;
            default:
                break;
        }
    }

    /**
     * Records over the object's audio file. Any playback is dropped first, since the file is
     * rewritten.
     */
    private void startRecording() {
        releasePlayer();

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(captureAudioObject.getAudioPath());

        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }

        mediaRecorder.start();
        buttonRecord.setText(R.string.capture_audio_stop);
    }

    private void stopRecording() {
        if (mediaRecorder == null)
            return;

        // stop() throws when nothing was recorded yet.
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mediaRecorder.release();
        mediaRecorder = null;
        buttonRecord.setText(R.string.capture_audio_record);
    }

    /**
     * A new capture's file stays empty until something is recorded, and then there is nothing to
     * play.
     */
    private void preparePlayer() {
        if (mediaPlayer != null || new File(captureAudioObject.getAudioPath()).length() == 0)
            return;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mediaController.show(0);
            }
        });

        try {
            mediaPlayer.setDataSource(captureAudioObject.getAudioPath());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            releasePlayer();
        }
    }

    /**
     * The controller ignores hide(), so it is taken down here, before its player goes.
     */
    private void releasePlayer() {
        mediaController.hideController();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The controller is only showing while the player is prepared.
     */
    private final MediaController.MediaPlayerControl playerControl = new MediaController.MediaPlayerControl() {
        public void start() {
            mediaPlayer.start();
        }

        public void pause() {
            mediaPlayer.pause();
        }

        public int getDuration() {
            return mediaPlayer.getDuration();
        }

        public int getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        public void seekTo(int pos) {
            mediaPlayer.seekTo(pos);
        }

        public boolean isPlaying() {
            return mediaPlayer.isPlaying();
        }

        public int getBufferPercentage() {
            return 100;
        }

        public boolean canPause() {
            return true;
        }

        public boolean canSeekBackward() {
            return true;
        }

        public boolean canSeekForward() {
            return true;
        }

        public int getAudioSessionId() {
            return mediaPlayer.getAudioSessionId();
        }
    };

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
