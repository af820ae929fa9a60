/*
 * Offers four capture buttons (photo, video, audio and text). For each, it creates a capture
 * object that owns a new file, passes that object to the hosting NavDrawerBaseActivity through its
 * holder fields, and then either launches a system capture app or asks the activity to open an
 * editor. On Android M and later, camera and microphone use first passes a runtime permission
 * check, and a grant arriving in onRequestPermissionsResult resumes the capture the button asked
 * for. Photo and video results return through onActivityResult, which either hands the file on for
 * editing or deletes it. The pending photo and video objects are kept in the saved instance state
 * so a recreated fragment can still finish a capture.
 */
package com.cyvotro.adelaide_gaol;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_gaol.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureTextObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureVideoObject;
import com.cyvotro.adelaide_gaol.nav_drawer.NavDrawerBaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CaptureToolFragment extends Fragment implements View.OnClickListener {
    ApplicationGlobals appglobals;
    protected ImageButton buttonCapturePhoto;
    protected ImageButton buttonCaptureVideo;
    protected ImageButton buttonCaptureAudio;
    protected ImageButton buttonCaptureText;
    /**
     * These flags are set true by a successful check or grant and set false only by a denial, so
     * after the first grant, later clicks go straight to capture.
     */
    private boolean cameraAccessible = false;
    private boolean audioAccessible = false;
    private CapturePhotoObject capturePhotoObject = null;
    private CaptureVideoObject captureVideoObject = null;
    private CaptureTextObject captureTextObject = null;
    private CaptureAudioObject captureAudioObject = null;
    /**
     * Both the camera and video request codes ask for the CAMERA permission; the separate codes
     * only tell onRequestPermissionsResult which capture to resume.
     */
    static final private int PERMISSION_REQUEST_CAMERA = 1;
    static final private int PERMISSION_REQUEST_VIDEO = 2;
    static final private int PERMISSION_REQUEST_AUDIO = 3;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult to choose between the
     * photo and video branches.
     */
    static private final int CURRENT_CAPTURE_PHOTO = 1111;
    static private final int CURRENT_CAPTURE_VIDEO = 2222;
    static private final int FILE_EXTRA_TYPE_PHOTO = 11;
    static private final int FILE_EXTRA_TYPE_VIDEO = 22;
    static private final int FILE_EXTRA_TYPE_AUDIO = 33;
    static private final int FILE_EXTRA_TYPE_TEXT = 44;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen recreated while the camera or recorder app was in front gets back the capture
        // that waits for its result
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState; either value is null
            // when no capture of that kind was pending.
            capturePhotoObject = (CapturePhotoObject) savedInstanceState.getSerializable("capturePhotoObject");
            captureVideoObject = (CaptureVideoObject) savedInstanceState.getSerializable("captureVideoObject");
            ((NavDrawerBaseActivity) getActivity()).capturePhotoObjectHolder = capturePhotoObject;
            ((NavDrawerBaseActivity) getActivity()).captureVideoObjectHolder = captureVideoObject;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable needs the capture objects to be Serializable; a null is stored when
        // nothing is pending, and onCreate restores it as null.
        outState.putSerializable("capturePhotoObject", capturePhotoObject);
        outState.putSerializable("captureVideoObject", captureVideoObject);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The cast requires the application class to be ApplicationGlobals; any other application
        // class throws ClassCastException here.
        appglobals = (ApplicationGlobals) getActivity().getApplication();
        View rootView = inflater.inflate(R.layout.capture_tool_menu_layout, container, false);

        buttonCapturePhoto = (ImageButton) rootView.findViewById(R.id.buttonCapturePhoto);
        // All four buttons share this fragment as their listener, and onClick tells them apart by
        // view id.
        buttonCapturePhoto.setOnClickListener(CaptureToolFragment.this);

        buttonCaptureVideo = (ImageButton) rootView.findViewById(R.id.buttonCaptureVideo);
        buttonCaptureVideo.setOnClickListener(CaptureToolFragment.this);

        buttonCaptureAudio = (ImageButton) rootView.findViewById(R.id.buttonCaptureAudio);
        buttonCaptureAudio.setOnClickListener(CaptureToolFragment.this);

        buttonCaptureText = (ImageButton) rootView.findViewById(R.id.buttonCaptureText);
        buttonCaptureText.setOnClickListener(CaptureToolFragment.this);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCapturePhoto:
                // When the permission is missing, checkCameraPermissions only shows a dialog and
                // returns, leaving cameraAccessible false; the capture then starts later from
                // onRequestPermissionsResult instead of here.
                checkCameraPermissions(PERMISSION_REQUEST_CAMERA);
                if (cameraAccessible) {
                    dispatchTakePictureIntent();
                }
                break;
            case R.id.buttonCaptureVideo:
                checkCameraPermissions(PERMISSION_REQUEST_VIDEO);
                if (cameraAccessible) {
                    dispatchTakeVideoIntent();
                }
                break;
            case R.id.buttonCaptureAudio:
                // Same pattern as the camera: without the permission, recording is opened only
                // after a grant arrives in onRequestPermissionsResult.
                checkAudioPermissions();
                if (audioAccessible) {
                    openAudioCaptureFragment();
                }
                break;
            case R.id.buttonCaptureText:
                ((NavDrawerBaseActivity) getActivity()).closeToolFragment();
                // Text capture needs no permission; the tool menu is closed first, then a new text
                // file is created for the editor.
                captureTextObject = new CaptureTextObject();
                File textFile = null;

                try {
                    textFile = captureTextObject.createTextFile(getActivity());
                } catch (IOException ex) {
                    Toast.makeText(getActivity(), "Failed to create text file", Toast.LENGTH_SHORT).show();
                }

                // If file creation threw, only the toast appears, and the holder and editor are
                // left untouched.
                if (textFile != null) {
                    ((NavDrawerBaseActivity) getActivity()).captureTextObjectHolder = captureTextObject;
                    ((NavDrawerBaseActivity) getActivity()).editTextItem();
                }
                break;
            default:
                break;
        }
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity returns null when no installed app handles the capture intent; in that
        // case nothing happens and no file is created.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            capturePhotoObject = new CapturePhotoObject();

            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = capturePhotoObject.createImageFile(getActivity());
            } catch (IOException ex) {
                Toast.makeText(getActivity(), "Failed to create file for photo", Toast.LENGTH_SHORT).show();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                ((NavDrawerBaseActivity) getActivity()).capturePhotoObjectHolder = capturePhotoObject;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, CURRENT_CAPTURE_PHOTO);
            }
        }
    }

    private void dispatchTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            captureVideoObject = new CaptureVideoObject();

            // Create the File where the video should go
            File videoFile = null;
            try {
                videoFile = captureVideoObject.createVideoFile(getActivity());
            } catch (IOException ex) {
                Toast.makeText(getActivity(), "Failed to create file for video", Toast.LENGTH_SHORT).show();
            }

            // Continue only if the File was successfully created
            if (videoFile != null) {
                ((NavDrawerBaseActivity) getActivity()).captureVideoObjectHolder = captureVideoObject;
                // The video intent carries no output location, so the recorder saves wherever it
                // chooses and reports that location in the result; onActivityResult then copies
                // the file into this object's file.
                startActivityForResult(takeVideoIntent, CURRENT_CAPTURE_VIDEO);
            }
        }
    }

    /**
     * Opens the in-app audio recorder rather than a system app; it is reached from a click when
     * audio is already allowed, or from a grant in onRequestPermissionsResult.
     */
    private void openAudioCaptureFragment() {
        ((NavDrawerBaseActivity) getActivity()).closeToolFragment();
        captureAudioObject = new CaptureAudioObject();
        File audioFile = null;

        try {
            audioFile = captureAudioObject.createAudioFile(getActivity());
        } catch (IOException ex) {
            Toast.makeText(getActivity(), "Failed to create audio file", Toast.LENGTH_SHORT).show();
        }

        if (audioFile != null) {
            ((NavDrawerBaseActivity) getActivity()).captureAudioObjectHolder = captureAudioObject;
            ((NavDrawerBaseActivity) getActivity()).editAudioItem();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK compresses the image and opens the editor; any other result code for the
        // photo request, such as a cancel, deletes the prepared files and drops the object.
        if (requestCode == CURRENT_CAPTURE_PHOTO && resultCode == getActivity().RESULT_OK) {
            capturePhotoObject.compressCapturedImage(getActivity());
            ((NavDrawerBaseActivity) getActivity()).editCapturedPhoto();
        } else if (requestCode == CURRENT_CAPTURE_PHOTO) {
            capturePhotoObject.deleteFiles(getActivity());
            capturePhotoObject = null;
        }

        if (requestCode == CURRENT_CAPTURE_VIDEO && resultCode == getActivity().RESULT_OK) {
            /* No returned data: edit the captured video file as it is */
            if (data == null) {
                ((NavDrawerBaseActivity) getActivity()).editCapturedVideo();
                return;
            }

            /* Get the path of the captured video file, via the ContentResolver for content URIs */
            String returnedDataFilePath;
            if (!data.getData().toString().contains("file:/")) {
                returnedDataFilePath = getFilePathFromContentUri(
                        Uri.parse(data.getData().toString()), getActivity().getContentResolver()
                );
            } else {
                returnedDataFilePath = data.getData().getPath();
            }

            FileChannel inputChannel = null;
            FileChannel outputChannel = null;
            try {
                // Opening the FileOutputStream creates the object's video file or truncates it, so
                // the copy replaces any earlier content.
                outputChannel = new FileOutputStream(captureVideoObject.getVideoPath()).getChannel();
                inputChannel = new FileInputStream(returnedDataFilePath).getChannel();
                // Copies from position 0 for the full size of the returned file into the object's
                // file.
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                // Closing here and again in finally is harmless, because closing an already closed
                // channel has no effect.
                inputChannel.close();

                /* We now have a copy of the video file in our temp object */
                ((NavDrawerBaseActivity) getActivity()).editCapturedVideo();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputChannel != null)
                        inputChannel.close();
                    if (outputChannel != null)
                        outputChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == CURRENT_CAPTURE_VIDEO) {
            captureVideoObject.deleteFiles(getActivity());
            captureVideoObject = null;
        }
    }

    /**
     * Reads the file path from the first row of the DATA column; this column constant names the
     * same file-path column shared by all media tables.
     */
    private String getFilePathFromContentUri(Uri selectedVideoUri, ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = contentResolver.query(selectedVideoUri, proj, null, null, null);
            // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no DATA
            // column; finally still closes the cursor.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Below M, permissions are granted at install, so the flag is set directly. On M and later, a
     * missing grant shows an explanation dialog, and the system request is made only when that
     * dialog is dismissed. The request code passed in is forwarded so the result knows whether to
     * resume photo or video.
     */
    private void checkCameraPermissions(final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.camera_access_title));
                builder.setMessage(getString(R.string.camera_access_body));
                builder.setPositiveButton(android.R.string.ok, null);
                // Pressing OK also dismisses the dialog, so both OK and back lead to the system
                // permission request.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(
                                new String[]{Manifest.permission.CAMERA},
                                requestCode
                        );
                    }
                });
                builder.show();
            } else {
                cameraAccessible = true;
            }
        } else {
            cameraAccessible = true;
        }
    }

    /**
     * Mirrors the camera check for RECORD_AUDIO, but always uses PERMISSION_REQUEST_AUDIO, since
     * there is only one audio action.
     */
    private void checkAudioPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.audio_access_title));
                builder.setMessage(getString(R.string.audio_access_body));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                PERMISSION_REQUEST_AUDIO
                        );
                    }
                });
                builder.show();
            } else {
                audioAccessible = true;
            }
        } else {
            audioAccessible = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The video and photo codes share one branch because both need only CAMERA. An empty
        // grantResults, which the platform returns when the request is interrupted, is handled as
        // a denial.
        switch (requestCode) {
            case PERMISSION_REQUEST_VIDEO:
            case PERMISSION_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraAccessible = true;
                    // After a grant, the same capture the button asked for is started, so the user
                    // does not have to tap again.
                    if (requestCode == PERMISSION_REQUEST_VIDEO)
                        dispatchTakeVideoIntent();
                    else
                        dispatchTakePictureIntent();
                } else {
                    cameraAccessible = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.camera_access_denied_title));
                    builder.setMessage(getString(R.string.camera_access_denied_body));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {}
                    });
                    builder.show();
                }
                break;
            }
            case PERMISSION_REQUEST_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    audioAccessible = true;
                    // A granted microphone permission opens the recorder straight away, matching
                    // the click path in onClick.
                    openAudioCaptureFragment();
                } else {
                    audioAccessible = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.audio_access_denied_title));
                    builder.setMessage(getString(R.string.audio_access_denied_body));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {}
                    });
                    builder.show();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
