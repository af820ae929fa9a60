/*
 * Drives the collection screen in Robolectric. Favourites kept from an item view, and captures
 * saved the way their editors save them, are listed under a favourites filter and a media filter.
 * Tapping a row opens the capture's editor or loads the favourite's pinboard item, and share
 * buttons start the system chooser. Each test logs in first and stores the menu in the menu field,
 * because openCollection starts the collection from that menu. The row helpers rebuild a row's
 * view from the list adapter on every call, so each assertion sees the adapter's current data.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.adelaide_gaol.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureFavouriteObject;
import com.cyvotro.adelaide_gaol.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureTextObject;
import com.cyvotro.adelaide_gaol.item_models.CaptureVideoObject;
import com.cyvotro.adelaide_gaol.item_models.ElockerItem;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CollectionTest extends AppTestSupport {

    /**
     * Assigned by itemView, mediaCollection or the test itself; openCollection reads it, so one of
     * these must run before the collection is opened.
     */
    private MenuActivity menu;

    @Before
    public void mountStorage() {
        // Captures and favourites are written to external storage; PinboardTest shows that with
        // storage unmounted a keep only produces the no_external_storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Logs in, loads topic 18 from the drawer and opens its item at index in the item view. */
    private PinboardItemViewActivity itemView(int index) {
        // Drawer item 1 loads topic 18 (see drawerTopicsHomeFeedbackAndToolBarHome), and the
        // pinboard it opens is where the row at index is clicked.
        menu = loginToMenu();
        menu.navMenuItemSelected(menu.findViewById(R.id.layoutNavMenuItem1));
        waitForLoad(menu);
        PinboardActivity board = next(menu, PinboardActivity.class);
        ListView list = board.findViewById(R.id.listPinboard);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        return next(board, PinboardItemViewActivity.class);
    }

    /** The tool bar's collection button, once storage permission is held. */
    private CollectionActivity openCollection() {
        // The permission is granted before the tool button is pressed;
        // favouritesFilterListsTheItemKeptFromTheItemView shows that without it the button shows a
        // dialog and starts nothing.
        shadowOf(globals()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu.toolMenuItemSelected(menu.findViewById(R.id.imageCollection));
        return next(menu, CollectionActivity.class);
    }

    private static ListView list(CollectionActivity c) {
        return c.findViewById(R.id.listCollection);
    }

    private static View row(CollectionActivity c, int i) {
        return list(c).getAdapter().getView(i, null, list(c));
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textCollectionTitle)).getText().toString();
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the drawable resource the icon was built from, so the result
        // compares directly with R.drawable ids for each capture type.
        return shadowOf(((ImageView) row.findViewById(R.id.imageCaptureTypeIcon)).getDrawable()).getCreatedFromResId();
    }

    private static void click(CollectionActivity c, int i) {
        list(c).performItemClick(row(c, i), i, i);
        // Idling the main looper runs the work the click posted, such as an editor fragment
        // transaction, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String stamp(int second) {
        // Formats a fixed instant plus second seconds, so a larger argument is a later timestamp;
        // for example stamp(4) is three seconds after stamp(1), which makes the video the newest
        // capture.
        return new SimpleDateFormat("MMM dd yyyy - hh:mm:ss aa").format(new Date(1700000000000L + second * 1000L));
    }

    /** A photo (second 1), an untitled video (4), a text (3) and an audio capture (2), as their editors save them. */
    private Object[] captures() throws Exception {
        // Each capture first creates its file, then its fields are set and saveExtraFields
        // persists them. The array is returned newest first (video 4, text 3, audio 2, photo 1),
        // the order the media list is expected to show.
        Context app = globals();
        CapturePhotoObject p = new CapturePhotoObject();
        p.createImageFile(app);
        p.setTitle("Gallows");
        p.setTimestamp(stamp(1));
        p.saveExtraFields(app);
        CaptureVideoObject v = new CaptureVideoObject();
        v.createVideoFile(app);
        // An empty title makes the list fall back to the video's file name, as
        // mediaFilterListsCapturesNewestFirstInAlternatingRows checks with getVideoName.
        v.setTitle("");
        v.setTimestamp(stamp(4));
        v.saveExtraFields(app);
        CaptureTextObject t = new CaptureTextObject();
        t.createTextFile(app);
        t.setTitle("Notes");
        t.setDescription("Cold cells");
        t.setTimestamp(stamp(3));
        t.saveExtraFields(app);
        CaptureAudioObject a = new CaptureAudioObject();
        a.createAudioFile(app);
        a.setTitle("Bell");
        a.setTimestamp(stamp(2));
        a.saveExtraFields(app);
        return new Object[] {v, t, a, p};
    }

    private CollectionActivity mediaCollection() throws Exception {
        menu = loginToMenu();
        captures();
        CollectionActivity c = openCollection();
        // The collection opens on the favourites filter; this switches the list to the saved
        // captures.
        c.filterMedia(c.findViewById(R.id.layoutFilterMedia));
        return c;
    }

    @Test
    public void favouritesFilterListsTheItemKeptFromTheItemView() {
        PinboardItemViewActivity view = itemView(0);
        // The favourite button is pressed twice, and the latest toast still reads favourite_saved.
        view.itemSelected(view.findViewById(R.id.imageFavourite));
        view.itemSelected(view.findViewById(R.id.imageFavourite));
        assertEquals(view.getString(R.string.favourite_saved), ShadowToast.getTextOfLatestToast());

        // Storage permission has not been granted yet, so the collection button starts no activity
        // and shows an alert dialog instead.
        menu.toolMenuItemSelected(menu.findViewById(R.id.imageCollection));
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        CollectionActivity c = openCollection();
        assertEquals(View.VISIBLE, list(c).getVisibility());
        assertEquals(1, list(c).getAdapter().getCount());
        View r = row(c, 0);
        // A favourite row shows the item's template title and the look-up icon, and has no share
        // button.
        assertEquals(globals().selectedPinboardItem.templateData.getTitle(), title(r));
        assertEquals(R.drawable.nms_capture_type_icon_look_up, icon(r));
        assertEquals(View.GONE, r.findViewById(R.id.imageShare).getVisibility());

        c.filterMedia(c.findViewById(R.id.layoutFilterMedia));
        // No captures exist in this test, so the media filter hides the list.
        assertEquals(View.GONE, list(c).getVisibility());
    }

    @Test
    public void mediaFilterListsCapturesNewestFirstInAlternatingRows() throws Exception {
        menu = loginToMenu();
        Object[] made = captures();
        CollectionActivity c = openCollection();
        // Nothing has been kept as a favourite, so the default favourites view hides the list.
        assertEquals(View.GONE, list(c).getVisibility());

        c.filterMedia(c.findViewById(R.id.layoutFilterMedia));
        assertEquals(View.VISIBLE, list(c).getVisibility());
        assertEquals(4, list(c).getAdapter().getCount());
        String[] titles = {((CaptureVideoObject) made[0]).getVideoName(), "Notes", "Bell", "Gallows"};
        int[] icons = {R.drawable.nms_capture_type_icon_video, R.drawable.nms_capture_type_icon_text,
                R.drawable.nms_capture_type_icon_audio, R.drawable.nms_capture_type_icon_photo};
        for (int i = 0; i < 4; i++) {
            View r = row(c, i);
            assertEquals(titles[i], title(r));
            assertEquals(icons[i], icon(r));
            // Rows alternate between two layouts: an even row starts with imagePreview and an odd
            // row does not, so the video (0) and audio (2) rows lead with a preview and the text
            // (1) and photo (3) rows do not.
            assertEquals(i % 2 == 0, ((ViewGroup) r).getChildAt(0).getId() == R.id.imagePreview);
        }
    }

    @Test
    public void mediaRowOpensItsEditorAndTheListShowsSaveAndDelete() throws Exception {
        CollectionActivity c = mediaCollection();
        // Row indices follow the newest-first order: 0 video, 1 text, 2 audio and 3 photo.
        click(c, 0);
        assertTrue(editor(c) instanceof CaptureEditVideoFragment);
        click(c, 2);
        assertTrue(editor(c) instanceof CaptureEditAudioFragment);

        click(c, 1);
        CaptureEditTextFragment editor = (CaptureEditTextFragment) editor(c);
        assertEquals("Cold cells", editor.editDescription.getText().toString());
        editor.editTitle.setText("Cell notes");
        // Saving the text editor updates the row title at the same index once the looper has run.
        editor.getView().findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cell notes", title(row(c, 1)));

        // Deleting the photo from its editor removes one row, and no remaining row carries the
        // photo's title.
        click(c, 3);
        ((CaptureEditPhotoFragment) editor(c)).getView().findViewById(R.id.buttonDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list(c).getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertFalse("Gallows".equals(title(row(c, i))));
        }
    }

    private static Object editor(CollectionActivity c) {
        // Every capture editor is placed in tools_fragment_container, so the fragment found there
        // is the editor opened by the last click.
        return c.getSupportFragmentManager().findFragmentById(R.id.tools_fragment_container);
    }

    /** Keeps item as a favourite under parentTopicId, opens the collection and taps its row. */
    private CollectionActivity tapFavourite(ElockerItem item, int parentTopicId) {
        // Writes the favourite directly, so parentTopicId alone sets which topic is loaded when
        // the row is tapped; row 0 is tapped and the load is waited for.
        new CaptureFavouriteObject(item, parentTopicId).saveFavouriteObject(globals());
        CollectionActivity c = openCollection();
        click(c, 0);
        waitForLoad(c);
        return c;
    }

    @Test
    public void favouriteOpensItsItemOrReportsItRemovedFromTheServer() {
        PinboardItemViewActivity view = itemView(0);
        ElockerItem kept = globals().selectedPinboardItem;
        view.itemSelected(view.findViewById(R.id.imageFavourite));

        CollectionActivity c = openCollection();
        click(c, 0);
        waitForLoad(c);
        // The kept item from topic 18 opens in the folder view with a one-item list, and the
        // collection finishes.
        next(c, PinboardFolderViewActivity.class);
        assertEquals(1, globals().eLockerItemsList.size());
        assertEquals(kept.getObjectReferenceId(), globals().selectedPinboardItem.getObjectReferenceId());
        assertTrue(c.isFinishing());

        // The same item kept under topic 19 is not found there: the item_removed_from_server toast
        // shows, nothing starts and the collection stays open.
        c = tapFavourite(kept, 19);
        assertEquals(c.getString(R.string.item_removed_from_server), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(c).getNextStartedActivity());
        assertFalse(c.isFinishing());
    }

    @Test
    public void locationFavouriteOpensFromItsMapLocationAndBeaconFavouriteFromItsBeacon() {
        menu = loginToMenu();
        menu.navMenuItemSelected(menu.findViewById(R.id.layoutNavMenuItem3));
        waitForLoad(menu);
        // Picks item 3101 out of the topic loaded by drawer item 3.
        ElockerItem gate = null;
        for (ElockerItem item : globals().topicItemsList) {
            if (item.getObjectReferenceId() == 3101) {
                gate = item;
            }
        }

        // With the location flag set, tapping the favourite selects topic 101, the location id,
        // rather than the parent topic id.
        gate.setLocationId(true);
        CollectionActivity c = tapFavourite(gate, 101);
        next(c, PinboardFolderViewActivity.class);
        assertEquals(101, globals().selectedTopicID);
        assertEquals(3101, globals().selectedPinboardItem.getObjectReferenceId());
        assertTrue(globals().selectedPinboardItem.isLocationId());

        // The flag is cleared and the beacon whose internal id is "101" is attached, so this
        // favourite is reached through its beacon and opens as a one-item list even though it is
        // kept under parent 19.
        gate.setLocationId(false);
        for (SiteBeacon beacon : globals().siteBeaconList) {
            if (beacon.getInternalId().equals("101")) {
                gate.myBeacon = beacon;
            }
        }
        c = tapFavourite(gate, 19);
        next(c, PinboardFolderViewActivity.class);
        assertEquals(1, globals().eLockerItemsList.size());
        assertEquals(3101, globals().selectedPinboardItem.getObjectReferenceId());
    }

    @Test
    public void favouriteOfAFoldersChildOpensTheChild() {
        menu = loginToMenu();
        menu.itemSelected(menu.findViewById(R.id.layoutTopic2));
        waitForLoad(menu);
        // Opens the first child of topic 2's folder in the item view, whose id is recorded before
        // keeping it as a favourite.
        PinboardFolderViewActivity folder = next(menu, PinboardFolderViewActivity.class);
        ((ViewGroup) folder.findViewById(R.id.layoutOneItems)).getChildAt(0).performClick();
        PinboardItemViewActivity view = next(folder, PinboardItemViewActivity.class);
        int child = globals().selectedPinboardItem.getObjectReferenceId();
        view.itemSelected(view.findViewById(R.id.imageFavourite));

        CollectionActivity c = openCollection();
        click(c, 0);
        waitForLoad(c);
        next(c, PinboardFolderViewActivity.class);
        // The favourite opens the child that was kept, not the folder that contains it.
        assertEquals(child, globals().selectedPinboardItem.getObjectReferenceId());
    }

    private static Intent sentBy(CollectionActivity c, int rowIndex) {
        // Presses the share button on the rebuilt row and requires the started intent to be a
        // chooser.
        row(c, rowIndex).findViewById(R.id.imageShare).performClick();
        Intent chooser = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /** Apps of the given packages that take a text share. */
    private void textShareApps(String... packages) {
        // Registers one text/plain ACTION_SEND handler per package, with an activity name of
        // package plus ".Share", so the app's query for text share targets finds exactly these.
        for (String pkg : packages) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Share";
            shadowOf(globals().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
    }

    @Test
    public void textShareOffersEveryAppButTheBlacklistedOne() throws Exception {
        textShareApps("com.facebook.katana", "com.google.android.gm", "com.twitter.android");
        CollectionActivity c = mediaCollection();

        Intent chooser = sentBy(c, 1);
        List<Intent> offered = new ArrayList<>();
        // The chooser's main intent and each of its initial intents each count as one offered app.
        offered.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            offered.add((Intent) p);
        }
        HashSet<String> packages = new HashSet<>();
        for (Intent i : offered) {
            assertEquals("Cold cells", i.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("Notes", i.getStringExtra(Intent.EXTRA_SUBJECT));
            packages.add(i.getComponent().getPackageName());
        }
        // Three packages were registered but only two are offered; the first package is left out
        // of the list.
        assertEquals(new HashSet<>(Arrays.asList("com.google.android.gm", "com.twitter.android")), packages);
    }

    @Test
    public void textShareWithOnlyTheBlacklistedAppExcludesIt() throws Exception {
        textShareApps("com.facebook.katana");
        Intent chooser = sentBy(mediaCollection(), 1);
        // With only the left-out package registered, it is named in EXTRA_EXCLUDE_COMPONENTS by a
        // ComponentName of its package and the ".Share" activity that textShareApps gave it.
        assertArrayEquals(new Parcelable[] {new ComponentName("com.facebook.katana", "com.facebook.katana.Share")},
                chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS));
    }

    @Test
    public void photoVideoAndAudioShareTheirFileThroughTheSystemChooser() throws Exception {
        CollectionActivity c = mediaCollection();
        // Paths are read from the capture objects in the share buttons' tags, so each one matches
        // the file the row actually shares.
        String[][] expected = {
                {"video/*", ((CaptureVideoObject) captureAt(c, 0)).getVideoPath()},
                {"audio/*", ((CaptureAudioObject) captureAt(c, 2)).getAudioPath()},
                {"image/jpeg", ((CapturePhotoObject) captureAt(c, 3)).getPhotoPath()}};
        // Row 1 holds the text capture, which is shared as text rather than as a file, so it is
        // skipped here.
        int[] at = {0, 2, 3};
        for (int i = 0; i < 3; i++) {
            Intent share = sentBy(c, at[i]).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(expected[i][0], share.getType());
            // The shared stream is the file Uri of the capture's path, with a MIME type for each
            // media kind.
            assertEquals(Uri.fromFile(new File(expected[i][1])), share.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    private static Object captureAt(CollectionActivity c, int i) {
        // Each share button carries its row's capture object as its tag.
        return row(c, i).findViewById(R.id.imageShare).getTag();
    }
}
