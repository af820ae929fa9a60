/*
 * Shows a pinboard list for the selected topic or beacon, together with a header image matched to
 * the topic name. Tapping a row stores that item in appglobals.selectedPinboardItem. A name
 * containing ".webloc" runs ProcessWebLoc; otherwise the folder screen or the item screen opens.
 * ProcessWebLoc shows the progress view and downloads the file in the background. It then reads
 * the "URL" entry of the property-list dictionary and, back on the UI thread, opens it in a Custom
 * Tab tinted with the footer colour, or shows a toast on error.
 */
package com.cyvotro.adelaide_gaol;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_gaol.helpers.PinboardListAdapter;
import com.cyvotro.adelaide_gaol.item_models.ElockerItem;
import com.cyvotro.adelaide_gaol.nav_drawer.NavDrawerBaseActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class PinboardActivity extends NavDrawerBaseActivity
        implements LoadPinboardTask.LoadPinboardInterface, LoadPinboardTask.LoadPinboardListener {

    private static final String TAG = "PinboardViewPagerAdapt";

    public View mProgressView;

    protected ApplicationGlobals appglobals;
    protected Context context;

    /**
     * Set while a webloc is being processed; onPostExecute clears it.
     */
    private ProcessWebLoc mProcessWebLocTask = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appglobals = (ApplicationGlobals) getApplicationContext();

        setContentView(R.layout.activity_pinboard);

        // call NavDrawer Parent onCreate Method
        super.onCreateDrawer();

        context = this;

        // The splash screen is started and this activity finished, but onCreate keeps running and
        // still builds the list below.
        if (appglobals.siteBeaconList == null) {
            Intent i = new Intent(this, VideoSplashActivity.class);
            startActivity(i);
            finish();
        }

        // Initialize Progress View
        mProgressView = findViewById(R.id.pinboard_progress);


        // Pick the item list depending on how the pinboard was opened
        ArrayList<ElockerItem> itemsListToUse;
        // When the flag is false the topic items are listed, otherwise the eLocker items;
        // onBackPressed resets it to false.
        if (!appglobals.pinboardBeaconOrCode) {

            itemsListToUse = appglobals.topicItemsList;

        } else {

            itemsListToUse = appglobals.eLockerItemsList;

        }

        // Pinboard Banner Heading
        TextView txtBannerHeading = (TextView) findViewById(R.id.textBannerHeading);
        txtBannerHeading.setText(appglobals.selectedTopicName);


        // Header image
        ImageView imageHeader = (ImageView) findViewById(R.id.imageHeader);

        // A topic name that matches none of these strings, such as a beacon name, leaves the
        // layout's default header image.
        if (appglobals.selectedTopicName.equals(getString(R.string.nav_menu_item_7))) {
            // Events

            imageHeader.setImageResource(R.drawable.adelaide_gaol_header_events);

        } else if (appglobals.selectedTopicName.equals(getString(R.string.menu_1))) {
            // Plan your visit

            imageHeader.setImageResource(R.drawable.adelaide_gaol_header_plan_your_visit);

        } else if (appglobals.selectedTopicName.equals(getString(R.string.menu_2))) {
            // While you're at

            imageHeader.setImageResource(R.drawable.adelaide_gaol_header_while_youre_at);

        } else if (appglobals.selectedTopicName.equals(getString(R.string.menu_3))) {
            // About

            imageHeader.setImageResource(R.drawable.adelaide_gaol_header_about);

        }

        // Pinboard Items Collection
        ListView listView = (ListView) findViewById(R.id.listPinboard);
        // The adapter is built without the list, but clicks index itemsListToUse, so the
        // adapter must show items in that same order.
        PinboardListAdapter adapter = new PinboardListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View v, int index, long id) {

                // The tapped item is stored globally before any screen opens, because both target
                // activities read selectedPinboardItem.
                appglobals.selectedPinboardItem = itemsListToUse.get(index);

                // The .webloc test comes before the folder test, so any item whose name contains
                // ".webloc" is handled as a link.
                if (appglobals.selectedPinboardItem.getName().contains(".webloc")) {

                    // Process the webloc and open in the browser
                    mProcessWebLocTask = new ProcessWebLoc(appglobals.selectedPinboardItem);
                    mProcessWebLocTask.execute();

                } else if (appglobals.selectedPinboardItem.isFolder()) {

                    Intent i = new Intent(context, PinboardFolderViewActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);

                } else {

                    Intent i = new Intent(context, PinboardItemViewActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);

                }
            }
        });

    }


    /**
     *
     * Central onClick Event Handler (mainly for layout containers)
     *
     * @param v
     */
    public void itemSelected(View v) {

        switch (v.getId()) {
            case R.id.imageBack:

                onBackPressed();

                break;
        }
    }


    /**
     * Catches the Hardware Back button press and closes the pinboard
     */
    @Override
    public void onBackPressed() {

            // Resetting here means the next pinboard that is opened without setting the flag lists
            // topicItemsList.
            appglobals.pinboardBeaconOrCode = false; // reset for re-entry
            finish();

            // Called after finish so this screen leaves with the slide-out animation while the one
            // below stays still.
            overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
            super.onBackPressed();
    }


    /**
     * Result codes: 1 means failure with the message in mError; 2 means the file was read and its
     * URL extracted into weblocUrl.
     */
    public class ProcessWebLoc extends AsyncTask<Void, Void, Integer> {

        protected String mError;
        protected String itemName;
        protected String fileViewUrl;
        protected String weblocUrl;
        /**
         * Collects the downloaded text; a newline is re-added after each line because readLine
         * strips line endings.
         */
        StringBuilder weblocStringBuilder = new StringBuilder();


        public ProcessWebLoc(ElockerItem currentElockerItem) {
            // Constructor
            this.itemName = currentElockerItem.getName();
            this.fileViewUrl = currentElockerItem.getFileViewUrl();

        }


        @Override
        protected void onPreExecute() {

            // onPreExecute runs on the UI thread before the download starts, so the progress view
            // can be shown here.
            appglobals.showProgress(mProgressView, true);

        }


        @Override
        protected Integer doInBackground(Void... params) {

            InputStream inputStream = null;

            // Fetch the webloc file that will contain a PList of the URL
            try {

                // Any IOException, from a malformed URL, connecting or reading, returns 1 with a
                // generic error message.
                URL fileUrl = new URL(fileViewUrl);
                URLConnection urlConnection = fileUrl.openConnection();

                inputStream = urlConnection.getInputStream();

                BufferedReader weblocBuffReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                String line = null;
                while ((line = weblocBuffReader.readLine()) != null) {
                    weblocStringBuilder.append(line + "\n");
                }

            } catch (IOException e) {
                e.printStackTrace();
                mError = getString(R.string.login_othererror);
                return 1;
            } finally {
                try {
                    if (inputStream != null) {
                        // Only the raw stream is closed; the readers built on it hold no other
                        // resource.
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mError = getString(R.string.login_othererror);
                    return 1;
                }

            }

            try {

                // Get the webloc URL from PList
                String weblocDict = appglobals.GetWeblocDictFromXMLResponse(weblocStringBuilder.toString());
                InputStream weblocInputStream = new ByteArrayInputStream(weblocDict.getBytes());

                // A file with no "<plist" makes the cut-out throw, the cast throws if the root is
                // not a dictionary, and a missing "URL" key makes toString throw. All land in the
                // catch below and return 1.
                NSDictionary weblocRootDict = (NSDictionary) XMLPropertyListParser.parse(weblocInputStream);
                weblocUrl = weblocRootDict.objectForKey("URL").toString();

            } catch (Exception e) {

                Log.d(TAG, e.toString());
                mError = getString(R.string.webloc_no_url);
                return 1;

            }

            // 2 is returned only after weblocUrl was assigned from the dictionary.
            return 2;
        }


        @Override
        protected void onPostExecute(Integer result) {

            // Progress is hidden and the task reference cleared before the result is acted on, so
            // a later tap can start a new task.
            appglobals.showProgress(mProgressView, false);
            mProcessWebLocTask = null;

            switch (result) {
                case 1:

                    Toast.makeText(getBaseContext(), mError, Toast.LENGTH_LONG).show();

                    break;

                case 2: // Start browser with the weblocUrl

                    if (weblocUrl != null) {

                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                        // The getColor overload that takes a Theme exists from API 23 (M); older
                        // versions use the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            builder.setToolbarColor(context.getResources().getColor(R.color.footer_bar, context.getTheme()));

                        } else {

                            builder.setToolbarColor(context.getResources().getColor(R.color.footer_bar));

                        }

                        CustomTabsIntent ctabsIntent = builder.build();

                        // The outer activity is used to launch the tab, since the task itself is
                        // not a Context.
                        ctabsIntent.launchUrl(PinboardActivity.this, Uri.parse(weblocUrl));

                    } else {

                        Toast.makeText(getBaseContext(), getString(R.string.webloc_no_url), Toast.LENGTH_LONG).show();

                    }

                    break;

            }

        }

    }

}
