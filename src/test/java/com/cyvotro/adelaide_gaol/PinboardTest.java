/*
 * Tests navigation from the menu tiles and drawer into pinboard lists, folder views and item views
 * against the topics the test server returns. It also tests ElockerItem ordering and TemplateData
 * parsing on plist dictionaries built by entry and field. click performs a click, waits for any
 * pinboard load and takes the next started activity of the given class, or passes null when the
 * test checks that nothing opened. Favourites are checked through the file written to external
 * storage and read back. Removing the network, setting a bad proxy port and expiring sessions
 * bring out the error toasts.
 */
package com.cyvotro.adelaide_gaol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.adelaide_gaol.item_models.CaptureFavouriteObject;
import com.cyvotro.adelaide_gaol.item_models.ElockerItem;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;
import com.cyvotro.adelaide_gaol.item_models.TemplateData;
import com.cyvotro.adelaide_gaol.nav_drawer.NavDrawerBaseActivity;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class PinboardTest extends AppTestSupport {

    /** Clicks a view of a drawer screen; a pinboard load it starts is waited for. */
    private static <T extends Activity> T click(NavDrawerBaseActivity from, int id, Class<T> opens) {
        from.findViewById(id).performClick();
        waitForLoad(from);
        // A null class skips taking a started activity, leaving it to the caller to check that
        // nothing was started.
        return opens == null ? null : next(from, opens);
    }

    private static List<String> rows(ListView list) {
        // Row titles are read from views rebuilt by the adapter, in adapter order.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.textItemTitle)).getText().toString());
        }
        return titles;
    }

    private static void tap(ListView list, int index) {
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int header(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.imageHeader)).getDrawable()).getCreatedFromResId();
    }

    private static ShadowWebView.LoadDataWithBaseURL caption(Activity a) {
        WebView web = a.findViewById(R.id.webViewCaption);
        // A hidden caption WebView gives null, so tests can check that no caption is shown.
        return web.getVisibility() == View.VISIBLE ? shadowOf(web).getLastLoadDataWithBaseURL() : null;
    }

    private CaptureFavouriteObject keepFavourite(PinboardItemViewActivity view, int objectReferenceId) {
        // Storage is mounted, the favourite button pressed, and the file expected at
        // AdelaideGaol/Capture/Favourites/Favourite_<id>.fav, for example Favourite_2301.fav, is
        // read back into a fresh object.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        view.findViewById(R.id.imageFavourite).performClick();
        assertEquals(view.getString(R.string.favourite_saved), ShadowToast.getTextOfLatestToast());
        File saved = new File(Environment.getExternalStorageDirectory(),
                "AdelaideGaol/Capture/Favourites/Favourite_" + objectReferenceId + ".fav");
        assertTrue(saved.isFile());
        return new CaptureFavouriteObject().restoreFavouriteObject(view, saved);
    }

    @Test
    public void menuTilesOpenListFolderOrNoItemsAndBackLeavesTheApp() {
        MenuActivity menu = loginToMenu();
        click(menu, R.id.layoutTopic1, PinboardActivity.class);
        // Topic 1 opens a list of four items, and topic 2 opens the folder view for item 2401.
        assertEquals(4, globals().topicItemsList.size());
        click(menu, R.id.layoutTopic2, PinboardFolderViewActivity.class);
        assertEquals(2401, globals().selectedPinboardItem.getObjectReferenceId());
        // Topic 3 has no items: a toast and no started activity.
        click(menu, R.id.layoutTopic3, null);
        assertEquals(menu.getString(R.string.no_pinboard_items_topic), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // This security manager turns System.exit into a SecurityException carrying the status and
        // allows every other check, so the exit in onBackPressed can be caught and the manager
        // reset to null.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            menu.onBackPressed();
            fail("no exit");
        } catch (SecurityException e) {
            // The back press on the menu exits with status 0 and also finishes the activity.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(menu.isFinishing());
    }

    @Test
    public void drawerTopicsHomeFeedbackAndToolBarHome() {
        MenuActivity menu = loginToMenu();
        menu.openCloseNavDrawer(null);
        int[] items = {R.id.layoutNavMenuItem1, R.id.layoutNavMenuItem2, R.id.layoutNavMenuItem3,
                R.id.layoutNavMenuItem4, R.id.layoutNavMenuItem6, R.id.layoutNavMenuItem7};
        // Topic ids in the order of the drawer items; items 5 and 8 are not topics, since item 5
        // opens the map and item 8 the feedback form.
        int[] topics = {18, 19, 20, 21, 22, 14};
        PinboardActivity pinboard = null;
        for (int i = 0; i < items.length; i++) {
            pinboard = click(menu, items[i], PinboardActivity.class);
            assertEquals(topics[i], globals().selectedTopicID);
        }
        // The last drawer topic, 14, shows the events header and three rows.
        assertEquals(R.drawable.adelaide_gaol_header_events, header(pinboard));
        assertEquals(Arrays.asList("Twilight tour", "Holiday trail", "Ghost tour"), rows(pinboard.findViewById(R.id.listPinboard)));

        // from a pinboard a drawer topic replaces it; Home and the tool bar's Home go back
        click(pinboard, R.id.layoutNavMenuItem1, PinboardActivity.class);
        // Choosing a drawer topic from a pinboard finishes that pinboard.
        assertTrue(pinboard.isFinishing());
        PinboardActivity history = click(menu, R.id.layoutNavMenuItem1, PinboardActivity.class);
        assertEquals(R.drawable.adelaide_gaol_header_about, header(history));
        // The drawer's Home and the tool bar's Home each finish the pinboard they are pressed on.
        history.findViewById(R.id.layoutNavMenuHome).performClick();
        assertTrue(history.isFinishing());
        PinboardActivity buildings = click(menu, R.id.layoutNavMenuItem2, PinboardActivity.class);
        buildings.findViewById(R.id.imageHome).performClick();
        assertTrue(buildings.isFinishing());

        menu.findViewById(R.id.layoutNavMenuHome).performClick();
        menu.findViewById(R.id.imageHome).performClick();
        // On the menu itself both Home buttons leave the menu open.
        assertFalse(menu.isFinishing());
        menu.findViewById(R.id.layoutNavMenuItem8).performClick();
        // Drawer item 8 opens the feedback URL with a view intent.
        Intent tab = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://feedback-form.example/", tab.getDataString());
    }

    @Test
    public void pinboardListRowsOpenWeblocFolderAndItem() {
        MenuActivity menu = loginToMenu();
        PinboardActivity pinboard = click(menu, R.id.layoutTopic1, PinboardActivity.class);
        // The banner shows the menu_1 string and the list keeps the server's order.
        assertEquals(menu.getString(R.string.menu_1), text(pinboard, R.id.textBannerHeading));
        assertEquals(R.drawable.adelaide_gaol_header_plan_your_visit, header(pinboard));
        ListView list = pinboard.findViewById(R.id.listPinboard);
        assertEquals(Arrays.asList("Opening hours", "Getting here", "Gaol website", "Guided tours"), rows(list));

        // Row 0 is item 2301, row 3 a folder with a summary and no caption, and row 2 a webloc
        // whose URL opens in a view intent after its load.
        tap(list, 0);
        next(pinboard, PinboardItemViewActivity.class);
        assertEquals(2301, globals().selectedPinboardItem.getObjectReferenceId());
        tap(list, 3);
        PinboardFolderViewActivity folder = next(pinboard, PinboardFolderViewActivity.class);
        assertEquals("Tours run every day.", text(folder, R.id.txtSummary));
        assertNull(caption(folder));
        tap(list, 2);
        waitForLoad(pinboard);
        Intent tab = shadowOf(pinboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://gaol-website.example/", tab.getDataString());

        // the server gone: the toast says why
        System.setProperty("http.proxyPort", "1");
        tap(list, 2);
        waitForLoad(pinboard);
        // With http.proxyPort set to 1, the same webloc row shows login_othererror and opens
        // nothing.
        assertEquals(menu.getString(R.string.login_othererror), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pinboard).getNextStartedActivity());

        pinboard.findViewById(R.id.imageBack).performClick();
        assertTrue(pinboard.isFinishing());
    }

    @Test
    public void folderViewOpenedWithoutLoadedStateGoesBackThroughTheSplash() {
        // as after the process was ended: no beacon list and no selected item
        Activity folder = Robolectric.buildActivity(PinboardFolderViewActivity.class).setup().get();
        // With no loaded state the folder view finishes at once and restarts the app at
        // VideoSplashActivity.
        assertTrue(folder.isFinishing());
        assertEquals(VideoSplashActivity.class.getName(), shadowOf(folder).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weblocFileWithoutAPlistSaysItHoldsNoUrl() {
        MenuActivity menu = loginToMenu();
        PinboardActivity pinboard = click(menu, R.id.layoutTopic1, PinboardActivity.class);
        // Builds a png entry whose file URL is processed as a webloc directly through the
        // pinboard's ProcessWebLoc task; that file holds no plist, so webloc_no_url is toasted.
        NSDictionary plain = entry("picture.webloc", 9, null, null, null);
        ((NSDictionary) plain.get("eLockerItem")).put("fileViewUrl", "http://elockers.example/files/amber.png");
        pinboard.new ProcessWebLoc(new ElockerItem(plain)).execute();
        waitForLoad(pinboard);
        assertEquals(menu.getString(R.string.webloc_no_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderViewShowsCaptionAndStripsAndOpensAChild() throws Exception {
        MenuActivity menu = loginToMenu();
        PinboardFolderViewActivity folder = click(menu, R.id.layoutTopic2, PinboardFolderViewActivity.class);
        assertEquals(View.VISIBLE, folder.findViewById(R.id.imgHeaderThumb).getVisibility());
        assertEquals("The gaol tour", text(folder, R.id.txtTitle));
        assertEquals("1001", text(folder, R.id.txtAppNo));
        assertEquals(View.VISIBLE, folder.findViewById(R.id.txtAppNo).getVisibility());
        assertEquals(View.GONE, folder.findViewById(R.id.txtSummary).getVisibility());
        // The caption is loaded as HTML with the asset folder as its base URL and links the
        // nms-styles.css stylesheet.
        ShadowWebView.LoadDataWithBaseURL html = caption(folder);
        assertEquals("file:///android_asset/", html.baseUrl);
        assertTrue(html.data.contains("href=\"nms-styles.css\""));
        assertTrue(html.data.contains("<p>Follow the <b>numbered signs</b> through the gaol.</p>"));
        // Opening the asset throws if nms-styles.css is missing, so the linked stylesheet is
        // checked to exist.
        folder.getAssets().open("nms-styles.css").close();

        int[] strips = {R.id.layoutOne, R.id.layoutTwo, R.id.layoutThree, R.id.layoutFour};
        // Three of the four item strips are shown for this folder, and the fourth is hidden.
        int[] visible = {View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < 4; i++) {
            assertEquals(visible[i], folder.findViewById(strips[i]).getVisibility());
        }
        assertEquals("Yards", text(folder, R.id.textTwoHeading));
        ViewGroup cells = folder.findViewById(R.id.layoutOneItems);
        assertEquals(2, cells.getChildCount());
        // "Cell two" has an empty preview URL: its placeholder stays
        assertNull(((ImageView) cells.getChildAt(1)).getDrawable());
        cells.getChildAt(1).performClick();
        PinboardItemViewActivity view = next(folder, PinboardItemViewActivity.class);
        assertEquals("Cell two", text(view, R.id.txtTitle));

        folder.findViewById(R.id.imageBackButton).performClick();
        assertTrue(folder.isFinishing());
    }

    @Test
    public void itemViewShowsItemAndKeepsItAsFavourite() {
        MenuActivity menu = loginToMenu();
        PinboardActivity pinboard = click(menu, R.id.layoutTopic1, PinboardActivity.class);
        tap(pinboard.findViewById(R.id.listPinboard), 0);
        PinboardItemViewActivity view = next(pinboard, PinboardItemViewActivity.class);
        assertEquals("Opening hours", text(view, R.id.txtTitle));
        assertEquals(View.VISIBLE, view.findViewById(R.id.imgHeaderThumb).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.txtSummary).getVisibility());
        // A caption that is not HTML is wrapped in a body element.
        assertTrue(caption(view).data.contains("<body>Open daily 10am to 4pm.</body>"));

        // no storage: the storage toast, no favourite anywhere
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        view.findViewById(R.id.imageFavourite).performClick();
        assertEquals(view.getString(R.string.no_external_storage), ShadowToast.getTextOfLatestToast());
        assertFalse(new File("Favourite_2301.fav").exists());

        // The kept favourite records id 2301, parent topic 23, no location flag, no beacon, the
        // title, and the item's preview URL as its thumb path.
        CaptureFavouriteObject favourite = keepFavourite(view, 2301);
        assertEquals(2301, favourite.getObjectReferenceId());
        assertEquals(23, favourite.getParentTopicId());
        assertFalse(favourite.isLocationId());
        assertNull(favourite.getMyBeacon());
        assertEquals("Opening hours", favourite.getTitle());
        assertEquals("http://elockers.example/files/amber.png", favourite.getThumbPath());

        view.findViewById(R.id.imageBackButton).performClick();
        assertTrue(view.isFinishing());
    }

    @Test
    public void beaconPinboardListsAndOpensTheBeaconListNotTheTopicList() {
        MenuActivity menu = loginToMenu();
        click(menu, R.id.layoutTopic1, PinboardActivity.class);
        SiteBeacon gate = null;
        for (SiteBeacon beacon : globals().siteBeaconList) {
            if ("Main gate".equals(beacon.getName())) {
                gate = beacon;
            }
        }
        // Loading a pinboard for the "beacon" target with the gate beacon lists the beacon's
        // items, Gatehouse and Main gate, under the about header rather than topic 1's items.
        globals().selectedTopicName = gate.getName();
        menu.loadPinboard("beacon", gate);
        waitForLoad(menu);
        PinboardActivity pinboard = next(menu, PinboardActivity.class);
        assertEquals(R.drawable.adelaide_gaol_header_about, header(pinboard));
        ListView list = pinboard.findViewById(R.id.listPinboard);
        assertEquals(Arrays.asList("Gatehouse", "Main gate"), rows(list));
        tap(list, 0);
        PinboardItemViewActivity view = next(pinboard, PinboardItemViewActivity.class);
        // A favourite kept from a beacon pinboard records that beacon.
        assertEquals("Main gate", keepFavourite(view, 3102).getMyBeacon().getName());

        // Going back from the beacon pinboard clears pinboardBeaconOrCode.
        pinboard.onBackPressed();
        assertFalse(globals().pinboardBeaconOrCode);
    }

    @Test
    public void pinboardLoadWithoutNetworkOrSessionShowsWhy() {
        MenuActivity menu = loginToMenu();
        ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network a topic tap only shows no_network.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(menu, R.id.layoutTopic1, null);
        assertEquals(menu.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back but sessions expired, the load shows session_expired_redirect,
        // starts the splash and finishes the menu.
        server.expireSessions();
        click(menu, R.id.layoutTopic1, VideoSplashActivity.class);
        assertEquals(menu.getString(R.string.session_expired_redirect), ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());
    }

    /**
     * Builds the outer pinboard entry around an eLockerItem dictionary; rank and datePinned sit on
     * the outer entry and templateData on the inner one, each left out when null.
     */
    private static NSDictionary entry(String name, int id, Integer rank, Long pinned, NSArray template) {
        NSDictionary item = new NSDictionary();
        item.put("name", name);
        item.put("objectReferenceId", id);
        if (template != null) {
            item.put("templateData", template);
        }
        NSDictionary outer = new NSDictionary();
        outer.put("eLockerItem", item);
        if (rank != null) {
            outer.put("rank", rank);
        }
        if (pinned != null) {
            outer.put("datePinned", pinned);
        }
        return outer;
    }

    /**
     * One template field; isHtml is left out when html is null.
     */
    private static NSDictionary field(String label, String value, Boolean html) {
        NSDictionary field = new NSDictionary();
        field.put("label", label);
        field.put("value", value);
        if (html != null) {
            field.put("isHtml", html);
        }
        return field;
    }

    @Test
    public void elockerItemsSortRankedFirstThenNewestAndReadOuterFields() {
        List<ElockerItem> items = new ArrayList<>();
        items.add(new ElockerItem(entry("a", 1, null, 100L, null)));
        items.add(new ElockerItem(entry("b", 2, 3, 900L, null)));
        items.add(new ElockerItem(entry("c", 3, 0, 200L, null)));
        items.add(new ElockerItem(entry("d", 4, 1, 50L, null)));
        items.add(new ElockerItem(entry("e", 5, 0, null, null)));
        // Expected order: positive ranks ascending, d (1) then b (3); then by datePinned newest
        // first, c (200) then a (100), with e, which has no date, last even though its rank is 0
        // like c's.
        Collections.sort(items);
        int[] order = new int[5];
        for (int i = 0; i < 5; i++) {
            order[i] = items.get(i).getObjectReferenceId();
        }
        assertEquals("[4, 2, 3, 1, 5]", Arrays.toString(order));
        // Built straight from the inner dictionary: the name is read, the missing preview URL
        // comes back as the string "null", it is not a folder, and it has no template data.
        ElockerItem plain = new ElockerItem((NSDictionary) entry("f.png", 6, null, null, null).get("eLockerItem"));
        assertEquals("f.png", plain.getName());
        assertEquals("null", plain.getPreviewUrl());
        assertFalse(plain.isFolder());
        assertNull(plain.templateData);
    }

    @Test
    public void templateDataTitleFallbackAndCaptionForms() {
        // With no Title field, Heading supplies the title; a plain caption turns \r into <br/>,
        // and a missing Summary is null.
        TemplateData heading = new TemplateData(new NSArray(field("Heading", "Head", null),
                field("Details", "one\rtwo", null), field("Other", "x", null)));
        assertEquals("Head", heading.getTitle());
        assertEquals("one<br/>two", heading.getCaption());
        assertFalse(heading.isCaptionIsHtml());
        assertNull(heading.getSummary());

        // Title wins over Heading, and an HTML caption is kept as given, \r included.
        TemplateData html = new TemplateData(new NSArray(field("Title", "T", null), field("Heading", "H", null),
                field("Details", "<i>a\rb</i>", true), field("AppNo", "1001", null), field("Map Summary", "M", null)));
        assertEquals("T", html.getTitle());
        assertEquals("<i>a\rb</i>", html.getCaption());
        assertTrue(html.isCaptionIsHtml());
        assertEquals("1001", html.getAppNo());
        assertEquals("M", html.getMapSummary());

        // With neither title nor caption fields, both come back as empty strings while the summary
        // is still read.
        TemplateData none = new TemplateData(new NSArray(field("Summary", "S", null)));
        assertEquals("", none.getTitle());
        assertEquals("", none.getCaption());
        assertEquals("S", none.getSummary());
    }
}
