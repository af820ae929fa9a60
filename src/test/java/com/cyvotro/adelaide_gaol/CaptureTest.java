/*
 * Robolectric tests of the capture tools reached from the menu. The storage permission is needed
 * before the tool panel opens, and camera or microphone permission is asked when a capture needs
 * it. Photo, video, audio and text captures each end in an editor whose save writes title and
 * description next to the media file. Cancel and delete remove both files, and the saved extras
 * keep their capture time and sort by it. setUpHost prepares one menu field that every test
 * shares: fake capture apps, mounted storage, the fake media provider, and camera and microphone
 * already granted. The helpers then open the tool, fill the editor and answer permission dialogs
 * against that menu.
 */
package com.cyvotro.adelaide_gaol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyvotro.adelaide_gaol.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureObject;
import com.cyvotro.adelaide_gaol.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureTextObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureVideoObject;
import com.cyvotro.adelaide_gaol.nav_drawer.NavDrawerBaseActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

public class CaptureTest extends AppTestSupport {

    private MenuActivity menu;

    @Before
    public void setUpHost() {
        // Registers one fake activity per capture action, with a filter in the default category
        // that implicit startActivity intents carry, so the camera and video intents resolve to an
        // app; e.g. the image action gets component "host." plus that action's string.
        ShadowPackageManager pm = shadowOf(globals().getPackageManager());
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ComponentName app = new ComponentName("host." + action, "host.CaptureApp");
            pm.addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(app, filter);
        }
        // Storage is reported mounted so the app's external-storage paths for the capture folders
        // can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Routes every content URI under the media authority to MediaScanner below, so the app's
        // queries on them return the file paths the tests choose.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Camera and microphone start granted but storage does not, so each test that needs the
        // tool calls grantStorage itself and captureButtonAsksForStorageFirst can see the request.
        shadowOf(globals()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        menu = loginToMenu();
    }

    /** The media provider: content URIs for a camera app's file output and for a recorder's recording. */
    public static class MediaScanner extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + MediaStore.AUTHORITY + path));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a single row whose DATA column is the URI's path, so a content URI built from a
         * file path resolves back to that same file path.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }
        /**
         * The remaining operations do nothing and report nothing changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Only storage is granted here; camera and microphone were granted in setUpHost unless a test
     * denies them.
     */
    private void grantStorage() {
        shadowOf(globals()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Opens the capture tool through its menu item and idles the main looper so the fragment
     * transaction commits. Storage must already be granted, or the assertion fails because no tool
     * is shown.
     */
    private View toolButton(int id) {
        menu.toolMenuItemSelected(menu.findViewById(R.id.imageCapture));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tool = shown(menu);
        assertTrue(tool instanceof CaptureToolFragment);
        return tool.getView().findViewById(id);
    }

    /**
     * Idles first so pending fragment commits settle; returns null when the tools container holds
     * no fragment.
     */
    private static Fragment shown(NavDrawerBaseActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.tools_fragment_container);
    }

    /**
     * The failure message carries the fragment actually shown, which may be null.
     */
    private static <T extends Fragment> T editor(NavDrawerBaseActivity activity, Class<T> type) {
        Fragment fragment = shown(activity);
        assertTrue("editor " + fragment, type.isInstance(fragment));
        return type.cast(fragment);
    }

    /**
     * After the save click the editor must be gone and its container hidden, so callers can go
     * straight on to reading the saved object.
     */
    private static void saveAs(NavDrawerBaseActivity activity, Fragment editor, String title, String description) {
        ((EditText) editor.getView().findViewById(R.id.editTitle)).setText(title);
        ((EditText) editor.getView().findViewById(R.id.editDescription)).setText(description);
        editor.getView().findViewById(R.id.buttonSave).performClick();
        assertNull(shown(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.tools_fragment_container).getVisibility());
    }

    /**
     * getDeclaredField only looks at the runtime class itself, so a private field declared in a
     * superclass throws NoSuchFieldException here.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Places the companion file in a "Data" folder beside the media file, e.g.
     * "/x/Capture/Text/n.txt" becomes "/x/Capture/Text/Data/n.txt.fav".
     */
    private static File fav(String path) {
        File file = new File(path);
        return new File(new File(file.getParentFile(), "Data"), file.getName() + ".fav");
    }

    /** Shows the explanation dialog's message, dismisses it and answers the request it makes. */
    private String answerPermission(int result) {
        // The message is read before dismissing, since dismissal is what leads the activity to
        // request the permission once the looper idles.
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(explain).getMessage().toString();
        explain.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        // Drops queued started activities so a later getNextStartedActivity sees only what the
        // permission result starts.
        shadowOf(menu).clearNextStartedActivities();
        // Grants the permission before delivering the result, so any check the callback makes sees
        // the same answer as the result array.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(globals()).grantPermissions(request.requestedPermissions);
        }
        // A single result is sent, matching the one permission each dialog in these tests asks
        // for.
        menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private String latestDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Storage is asked first: with no grant nothing is shown, and a denial brings a second dialog
     * with the denied text. Granting afterwards lets the tool open.
     */
    @Test
    public void captureButtonAsksForStorageFirst() {
        menu.toolMenuItemSelected(menu.findViewById(R.id.imageCapture));
        assertNull(shown(menu));
        assertEquals(menu.getString(R.string.write_external_access_body), answerPermission(PackageManager.PERMISSION_DENIED));
        assertEquals(menu.getString(R.string.write_external_access_denied_body), latestDialog());
        assertNull(shown(menu));

        grantStorage();
        assertNotNull(toolButton(R.id.buttonCapturePhoto));
    }

    @Test
    public void cameraGrantGoesOnToTheTappedCaptureAndMicrophoneDenialIsExplained() {
        grantStorage();
        shadowOf(globals()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        View video = toolButton(R.id.buttonCaptureVideo);
        video.performClick();
        assertEquals(menu.getString(R.string.camera_access_body), answerPermission(PackageManager.PERMISSION_GRANTED));
        Intent recorder = shadowOf(menu).getNextStartedActivity();
        assertNotNull("no capture app started", recorder);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());

        ((View) video.getParent().getParent()).findViewById(R.id.buttonCaptureAudio).performClick();
        assertEquals(menu.getString(R.string.audio_access_body), answerPermission(PackageManager.PERMISSION_DENIED));
        assertEquals(menu.getString(R.string.audio_access_denied_body), latestDialog());
        assertTrue(shown(menu) instanceof CaptureToolFragment);
        assertNull(menu.captureAudioObjectHolder);
    }

    @Test
    public void photoIsCompressedEditedAndSaved() throws Exception {
        grantStorage();
        toolButton(R.id.buttonCapturePhoto).performClick();
        Intent camera = shadowOf(menu).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(menu.capturePhotoObjectHolder.getPhotoPath());
        // The photo goes to a Capture/Photo folder under the app's storage.
        assertTrue(photo.getParent().endsWith("/Capture/Photo"));

        // A seeded Random fills every pixel with noise so the JPEG is large and repeatable. The
        // app's rewrite must then come out smaller than cameraSize.
        BufferedImage image = new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < 2000; y++) {
            for (int x = 0; x < 3000; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(image, "jpg", new File(output.getPath()));
        // Reading the size from the holder's path relies on the camera's output URI pointing at
        // that same file.
        long cameraSize = photo.length();
        shadowOf(menu).receiveResult(camera, Activity.RESULT_OK, new Intent());

        CaptureEditPhotoFragment editor = editor(menu, CaptureEditPhotoFragment.class);
        assertTrue(photo.length() > 0 && photo.length() < cameraSize);
        BufferedImage compressed = ImageIO.read(photo);
        // A 3000 by 2000 picture is expected back at 750 by 500, a quarter on each side.
        assertEquals(750, compressed.getWidth());
        assertEquals(500, compressed.getHeight());

        saveAs(menu, editor, "Cell block", "Door of cell 4");
        CapturePhotoObject read = new CapturePhotoObject(menu, photo);
        assertEquals("Cell block", read.getTitle());
        assertEquals("Door of cell 4", read.getDescription());
        assertNotNull(read.getTimestamp());
    }

    @Test
    public void portraitPhotoReachesTheRecreatedScreenAndKeepsItsOrientation() throws Exception {
        grantStorage();
        toolButton(R.id.buttonCapturePhoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(menu).getNextStartedActivityForResult();
        String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // A 2048 by 1536 picture tagged rotate-90 in EXIF is expected back with width 1024 and the
        // same orientation tag.
        ImageIO.write(new BufferedImage(2048, 1536, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // the menu is recreated from its saved state while the camera app is in front
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(menu, state);
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class).setup(state).get();
        shadowOf(again).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());

        editor(again, CaptureEditPhotoFragment.class);
        String photo = again.capturePhotoObjectHolder.getPhotoPath();
        assertEquals(path, photo);
        assertEquals(1024, ImageIO.read(new File(photo)).getWidth());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(photo).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void cancelledCameraDeletesTheFiles() {
        grantStorage();
        toolButton(R.id.buttonCapturePhoto).performClick();
        Intent camera = shadowOf(menu).getNextStartedActivity();
        File photo = new File(menu.capturePhotoObjectHolder.getPhotoPath());
        assertTrue(photo.exists() && fav(photo.getPath()).exists());

        shadowOf(menu).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertFalse(photo.exists());
        assertFalse(fav(photo.getPath()).exists());
        assertTrue(shown(menu) instanceof CaptureToolFragment);
    }

    @Test
    public void videoIsCopiedPlayedAndSaved() throws Exception {
        grantStorage();
        toolButton(R.id.buttonCaptureVideo).performClick();
        Intent recorder = shadowOf(menu).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
        String videoPath = menu.captureVideoObjectHolder.getVideoPath();
        assertTrue(videoPath.contains("/Capture/Video/"));

        File recording = new File(menu.getCacheDir(), "recording.mp4");
        byte[] content = "recorded video".getBytes();
        Files.write(recording.toPath(), content);
        // The URI path is the cache file's absolute path, so MediaScanner.query hands that path
        // back as DATA.
        shadowOf(menu).receiveResult(recorder, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + MediaStore.AUTHORITY + recording.getPath())));

        CaptureEditVideoFragment editor = editor(menu, CaptureEditVideoFragment.class);
        assertArrayEquals(content, Files.readAllBytes(new File(videoPath).toPath()));
        VideoView videoView = editor.getView().findViewById(R.id.videoView);
        assertEquals(videoPath, shadowOf(videoView).getVideoPath());

        // An empty description must be kept as "" and not dropped.
        saveAs(menu, editor, "Yard", "");
        CaptureVideoObject read = new CaptureVideoObject(menu, new File(videoPath));
        assertEquals("Yard", read.getTitle());
        assertEquals("", read.getDescription());
    }

    @Test
    public void audioIsRecordedPlayedAndSaved() throws Exception {
        grantStorage();
        toolButton(R.id.buttonCaptureAudio).performClick();
        CaptureEditAudioFragment editor = editor(menu, CaptureEditAudioFragment.class);
        String audioPath = menu.captureAudioObjectHolder.getAudioPath();
        assertTrue(audioPath.contains("/Capture/Audio/"));

        android.widget.Button record = editor.getView().findViewById(R.id.buttonRecord);
        record.performClick();
        assertEquals(menu.getString(R.string.capture_audio_stop), record.getText().toString());
        ShadowMediaRecorder microphone = shadowOf((MediaRecorder) field(editor, "mediaRecorder"));
        assertEquals(audioPath, microphone.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, microphone.getState());
        // The shadow recorder writes no file, so the test writes the bytes itself; they must still
        // be unchanged after saving.
        Files.write(new File(audioPath).toPath(), "microphone".getBytes());
        // Registers a 2000 ms duration with no preparation delay for that path, so the player the
        // app creates can prepare the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioPath), new ShadowMediaPlayer.MediaInfo(2000, 0));
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(menu.getString(R.string.capture_audio_record), record.getText().toString());
        assertTrue(((MediaController) field(editor, "mediaController")).isShowing());

        saveAs(menu, editor, "Chapel bell", "Rings at noon");
        CaptureAudioObject read = new CaptureAudioObject(menu, new File(audioPath));
        assertEquals("Chapel bell", read.getTitle());
        assertEquals("Rings at noon", read.getDescription());
        assertEquals("microphone", new String(Files.readAllBytes(new File(audioPath).toPath())));
    }

    @Test
    public void textIsWrittenAndSaved() throws Exception {
        grantStorage();
        toolButton(R.id.buttonCaptureText).performClick();
        CaptureEditTextFragment editor = editor(menu, CaptureEditTextFragment.class);
        String textPath = menu.captureTextObjectHolder.getTextfilePath();
        assertTrue(textPath.contains("/Capture/Text/"));

        saveAs(menu, editor, "Note", "The gallows were\nrebuilt in 1894");
        CaptureTextObject read = new CaptureTextObject(menu, new File(textPath));
        assertEquals("Note", read.getTitle());
        assertEquals("The gallows were\nrebuilt in 1894", read.getDescription());
        assertEquals(read.getDescription(), new String(Files.readAllBytes(new File(textPath).toPath())));
    }

    @Test
    public void deleteFromCollectionRemovesFilesAndRow() {
        grantStorage();
        toolButton(R.id.buttonCaptureText).performClick();
        String textPath = menu.captureTextObjectHolder.getTextfilePath();
        saveAs(menu, editor(menu, CaptureEditTextFragment.class), "Note", "text");

        menu.toolMenuItemSelected(menu.findViewById(R.id.imageCollection));
        CollectionActivity collection = next(menu, CollectionActivity.class);
        collection.filterMedia(null);
        ListView list = collection.findViewById(R.id.listCollection);
        assertEquals(1, list.getAdapter().getCount());
        // The clicked row's view is built from the adapter, so the click reaches the list's item
        // listener as a tap on row 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        CaptureEditTextFragment editor = editor(collection, CaptureEditTextFragment.class);
        assertEquals("Note", ((EditText) editor.getView().findViewById(R.id.editTitle)).getText().toString());
        editor.getView().findViewById(R.id.buttonDelete).performClick();
        assertNull(shown(collection));
        assertFalse(new File(textPath).exists());
        assertFalse(fav(textPath).exists());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void extrasRoundTripKeepsTheCaptureTime() throws Exception {
        CaptureAudioObject audio = new CaptureAudioObject();
        File file = audio.createAudioFile(menu);
        CaptureAudioObject unsaved = new CaptureAudioObject(menu, file);
        assertNull(unsaved.getTitle());
        assertEquals(0, unsaved.getDate().getTime());

        audio.setTitle("Bell");
        audio.setDescription("");
        audio.saveExtraFields(menu);
        CaptureAudioObject read = new CaptureAudioObject(menu, file);
        assertEquals("Bell", read.getTitle());
        assertEquals(audio.getTimestamp(), read.getTimestamp());
        assertTrue(Math.abs(read.getDate().getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void timestampsParseAndSortNewestFirst() {
        CaptureTextObject morning = new CaptureTextObject();
        morning.setTimestamp("Mar 04 2025 - 11:30:00 AM");
        CaptureTextObject afternoon = new CaptureTextObject();
        afternoon.setTimestamp("Mar 04 2025 - 01:15:00 PM");
        CapturePhotoObject nextYear = new CapturePhotoObject();
        nextYear.setTimestamp("Jan 02 2026 - 09:00:00 AM");
        CaptureVideoObject unreadable = new CaptureVideoObject();
        unreadable.setTimestamp("yesterday");
        CaptureAudioObject missing = new CaptureAudioObject();

        assertEquals(0, unreadable.getDate().getTime());
        assertEquals(0, missing.getDate().getTime());
        assertEquals(105, (afternoon.getDate().getTime() - morning.getDate().getTime()) / 60000);

        List<CaptureObject> list = new ArrayList<>(Arrays.asList(unreadable, morning, nextYear, afternoon));
        // Sorting puts the newest first and the date-0 object last.
        Collections.sort(list);
        assertEquals(Arrays.asList(nextYear, afternoon, morning, unreadable), list);
    }
}
