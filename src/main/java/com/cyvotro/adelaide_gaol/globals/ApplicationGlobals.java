package com.cyvotro.adelaide_gaol.globals;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.cyvotro.adelaide_gaol.R;
import com.cyvotro.adelaide_gaol.helpers.XMLPropertyListConfiguration;
import com.cyvotro.adelaide_gaol.item_models.ElockerItem;
import com.cyvotro.adelaide_gaol.item_models.MapPointPopupDetails;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Application-wide settings and helper methods
 */
public class ApplicationGlobals extends Application {
    //consts for the system
    public static final String USERNAME = "YOUR_USERNAME";
    public static final String PASSWORD = "YOUR_PASSWORD";
    public static final String DIRECTORY = "AdelaideGaol";
    //eLocker server URL
    public static final String DEPLOYMENT_URL = "http://elockers.example/";
    public static int DEPLOYMENT_INSTANCE_NUM = 1; //instance number used in request URLs
    public static double DEPLOYMENT_API_LEVEL = 2.0d;
    public static String cookies = ""; //HTTP cookies read at each login and used until the next one
    public static double BEACON_IMMEDIATE_DISTANCE = 1.0; //Immediate distance to beacon
    public static double BEACON_NEAR_DISTANCE = 10.0; //Near distance to beacon
    public static double BEACON_FAR_DISTANCE = 30.0; //Far distance to beacon
    private static ApplicationGlobals instance;
    private static final String API_LEVEL = "&v=2.00";
    public String DEPLOYMENT_APP_NAME = "cgi-bin/WebObjects/ELockerDEWNR.woa/";
    public ArrayList<ElockerItem> eLockerItemsList = new ArrayList<ElockerItem>();
    public ArrayList<ElockerItem> topicItemsList = new ArrayList<ElockerItem>();
    public List<SiteBeacon> siteBeaconList;
    public ElockerItem selectedPinboardItem = null;
    public boolean pinboardBeaconOrCode = false; //true is beacon false is by code from topics
    public List<MapPointPopupDetails> mapPointPopup;
    public ArrayList<ElockerItem> eLockerItemsListTopic1 = new ArrayList<ElockerItem>();
    public String selectedTopicName = "";
    public int selectedTopicID = 0;
    public ArrayList<SiteBeacon> nearMeNowBeaconsList = new ArrayList<SiteBeacon>();
    public boolean beaconSupportEnabled = false;
    //code entered through the app
    public String codeEntered;

    public static ApplicationGlobals getInstance() {
        return instance;
    }

    /**
     * Same as getInstance()
     */
    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }

    // Actual HTTP Request Method
    // Sends the XML parameters (or nothing if null) to the eLocker server and returns its response
    public String httpRequest(boolean sendCookies, String query, String xmlParams) {
        HttpURLConnection c = null;
        String responseXML = "";
        URL url;

        if (isOnline()) //if internet connectivity
        {
            try {
                if (!(query.contentEquals("wo_config.xml") || query.contentEquals("wa/instanceKey"))) {
                    url = new URL(DEPLOYMENT_URL + DEPLOYMENT_APP_NAME + DEPLOYMENT_INSTANCE_NUM + "/" + query + API_LEVEL);
                } else {
                    url = new URL(DEPLOYMENT_URL + DEPLOYMENT_APP_NAME + query); // Instance Key or wo_config files only
                }

                CookieManager cookieManager = new CookieManager();
                CookieHandler.setDefault(cookieManager);

                c = (HttpURLConnection) url.openConnection(); // must be here so that disconnect in finally clause will work
                try {
                    c.setUseCaches(false); // Ensure the connection does not use cached responses
                    c.setDoOutput(true); // Let the run-time know you want to upload
                    c.setDoInput(true); // Let the run-time know you want to receive data

                    // Set Cookies For HTTP Connection
                    if (sendCookies) {
                        try {
                            c.setRequestProperty("Cookie", cookies);
                        } catch (IllegalStateException e) {
                            throw new IOException(
                                    "Illegal State! Cookies cannot be set on a URLConnection "
                                            + "that is already connected. "
                                            + "Only call setCookies(java.net.URLConnection) "
                                            + "AFTER calling java.net.URLConnection.connect().");
                        }
                    }

                    if (xmlParams != null) {
                        OutputStream out = new BufferedOutputStream(c.getOutputStream());
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
                        writer.write(xmlParams);
                        writer.flush();
                        writer.close();
                    }

                    // Waits for response from the HTTP request
                    InputStream in = new BufferedInputStream(c.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null)
                        responseXML += line;
                    reader.close(); // Must be called after full xml response received

                    if (responseXML.contentEquals(""))
                        return responseXML;

                    // Store URL Cookies
                    if ((query.contentEquals("hub?ep=login")) && cookies.contentEquals("")) {
                        List<HttpCookie> cookies;
                        cookies = cookieManager.getCookieStore().get(new URI(DEPLOYMENT_URL));

                        StringBuffer cookiesSB = new StringBuffer();
                        for (Iterator<HttpCookie> cookieIter = cookies.iterator(); cookieIter.hasNext(); ) {
                            String cookie = cookieIter.next().toString();
                            cookiesSB.append(cookie);
                            if (cookieIter.hasNext()) {
                                cookiesSB.append("; ");
                            }
                        }
                        ApplicationGlobals.cookies = cookiesSB.toString();
                    }
                    return responseXML;
                } // end try effectively
                catch (final Exception e) {
                    //get the error response code to see if it was some kind of HTTP connection error
                    final int responseCode = c.getResponseCode();

                    //map the response code to an error message
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        responseXML = getString(R.string.login_authfailed);
                    } else {
                        responseXML = getString(R.string.login_othererror);
                    }

                    if (e != null)
                        e.printStackTrace();
                } finally {
                    c.disconnect();
                }
            } catch (IOException e) {
                // Error In The Connection
                e.printStackTrace();
            }
        } else {
            responseXML = getString(R.string.no_network);
        }

        // Error or no-network response
        return responseXML;
    }

    // Method to check we have Online connectivity ASAP
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    // Check which instance of the application is working
    public void GetWorkingInstance() {
        try {
            DEPLOYMENT_INSTANCE_NUM = Integer.parseInt(httpRequest(false, "wa/instanceKey", null));
        } catch (Exception e) {
            DEPLOYMENT_INSTANCE_NUM = 1;
        }
    }

    // Check what API level of application we are connected too
    public void GetAPILevel() {
        String xmlParams = "<Message><GenericDictionary>\n"
                + "<plist version=\"1.0\">\n"
                + "<dict>\n"
                + "<key>elocker_version</key>\n"
                + "<string>?</string>\n"
                + "</dict>\n"
                + "</plist>\n"
                + "</GenericDictionary></Message>";

        String apiLevelRequest = httpRequest(false, "hub?ep=elocker", xmlParams);
        ByteArrayInputStream apiByteArrayInputStream = new ByteArrayInputStream(apiLevelRequest.getBytes());
        XMLPropertyListConfiguration apiLevel = new XMLPropertyListConfiguration(apiByteArrayInputStream);

        if (!apiLevel.mPlistHashMap.isEmpty())
            DEPLOYMENT_API_LEVEL = (Long) apiLevel.mPlistHashMap.get("major");
    }

    /**
     * Set up list of data to display on map points from the eLocker item list
     * Add from each eLocker item to the data without dupes
     */
    public void setUpMapPoints() {


        //cycle through each eLocker item
        if (eLockerItemsList.size() > 0) {
            mapPointPopup = new ArrayList<MapPointPopupDetails>();
            for (ElockerItem thisItem : eLockerItemsList) {
                //if this item has a map position and doesn't have _zone in the name
                if (thisItem.locationData != null && thisItem.locationData.getLocationId() != null && !thisItem.getName().toLowerCase().contains("_zone")) {
                    storeMapPointPopup(thisItem);
                }
            }
        }
    }

    /**
     * Put our store of data to be used for displaying on map points,
     * unless an entry with the same locationId is already there.
     *
     * @param thisItem - the eLocker item to add
     */
    private void storeMapPointPopup(ElockerItem thisItem) {
        boolean alreadyInList = false;
        //cycle through each one already in the list
        for (int i = 1; i <= mapPointPopup.size(); i++) {
            // if the same locationId found then it is already in the list
            if (mapPointPopup.get(i - 1).getLocationId() == thisItem.locationData.getLocationId()) {
                alreadyInList = true;
                break;
            }
        }

        //if not there, add in
        if (!alreadyInList) {
            mapPointPopup.add(new MapPointPopupDetails(thisItem));
        }
    }

    public String checkAndTrimExtension(String stringCheck) {
        //get all known file extensions into the array
        String[] extensionStrings = getResources().getStringArray(R.array.allExtensions);

        // if the name ends with a known extension, trim it
        if (checkEndsWithInStringArray(stringCheck.toLowerCase(), extensionStrings)) {
            return stringCheck.substring(0, stringCheck.lastIndexOf("."));
        } else
            return stringCheck;
    }

    // Check and Format Our Date If Required To Proper Format
    public String FormatDateFromLong(String vDate) {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        String dateString = "";
        try {
            dateString = df.format(Long.parseLong(vDate));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return dateString;
    }

    public File getDataFolder(String fileFolder) {
        File dataDir = null;

        // Handle External Storage Location
        // Expects either /fold or /file as fileFolder
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dataDir = new File(getExternalFilesDir(null), DIRECTORY + fileFolder); //root of this app's directory
            if (!dataDir.isDirectory()) //if this subdirectory not yet created
                dataDir.mkdirs(); // Make The Directory
        } else {
            //external storage not available
            Toast.makeText(getApplicationContext(), R.string.no_external_storage, Toast.LENGTH_LONG).show();
        }

        return dataDir;
    }

    public File getPublicDataFolder(String fileFolder) {
        File dataDir = null;

        // Handle External Storage Location
        // Expects either /fold or /file as fileFolder
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dataDir = new File(Environment.getExternalStorageDirectory(), DIRECTORY + fileFolder); //root of the public directory
            if (!dataDir.isDirectory()) //if this subdirectory not yet created
                dataDir.mkdirs(); // Make The Directory
        } else {
            //external storage not available
            Toast.makeText(getApplicationContext(), R.string.no_external_storage, Toast.LENGTH_LONG).show();
        }

        return dataDir;
    }

    /**
     * Shows or hides the progress UI spinner.
     */
    public void showProgress(final View mProgressView, final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    public String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " bytes";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    // Grab Raw PList for XML Response
    public String GetRawPListFromXMLResponse(String xmlResponse) {
        return xmlResponse.substring(xmlResponse.indexOf("<plist>"), xmlResponse.lastIndexOf("</plist>") + 8);
    }

    // Grab Raw Webloc PList for XML Response
    public String GetWeblocDictFromXMLResponse(String xmlResponse) {

        if (xmlResponse.contains("<plist>")) {
            return xmlResponse.substring(xmlResponse.indexOf("<plist>"), xmlResponse.lastIndexOf("</plist>") + 8);

        } else {
            return xmlResponse.substring(xmlResponse.indexOf("<plist version=\"1.0\">"),
                    xmlResponse.lastIndexOf("</plist>") + 8);

        }
    }

    public int getIconTypeResourceID(String fileName) {
        int iconID = 0; // nothing found

        if (checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingImage)))
            iconID = getResources().getIdentifier("icon_image", "drawable", getPackageName());
        else if (checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingWebText)))
            iconID = getResources().getIdentifier("icon_web", "drawable", getPackageName());
        else if (checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingWebloc)))
            iconID = getResources().getIdentifier("icon_web", "drawable", getPackageName());
        else if (checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingCompressed)))
            iconID = getResources().getIdentifier("icon_compressed", "drawable", getPackageName());
        else if (checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingAudio)))
            iconID = getResources().getIdentifier("icon_audio", "drawable", getPackageName());
        else if (checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingVideo)))
            iconID = getResources().getIdentifier("icon_video", "drawable", getPackageName());
        else if (checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingDoc)))
            iconID = getResources().getIdentifier("icon_document", "drawable", getPackageName());
        else if (checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingSpreadsheet)))
            iconID = getResources().getIdentifier("icon_spreadsheet", "drawable", getPackageName());
        else if (checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingPDF)))
            iconID = getResources().getIdentifier("icon_pdf", "drawable", getPackageName());
        else if (checkEndsWithInStringArray(fileName.toLowerCase(), getResources().getStringArray(R.array.fileEndingFavourite)))
            iconID = getResources().getIdentifier("pathways_filter_favourite", "drawable", getPackageName());
        else
            iconID = getResources().getIdentifier("icon_unknown", "drawable", getPackageName());

        return iconID;
    }

    // convenience routine for generic use
    public boolean checkEndsWithInStringArray(String checkItsEnd,
                                              String[] fileEndings) {
        boolean endsWithThese = false;

        // cycle through the array of given extensions
        for (String aEnd : fileEndings) {

            // if check item string finds any match in the file endings then flag true and step out of loop
            if (checkItsEnd.endsWith(aEnd)) {
                endsWithThese = true;
                break;
            }
        }
        return endsWithThese;
    }
}
