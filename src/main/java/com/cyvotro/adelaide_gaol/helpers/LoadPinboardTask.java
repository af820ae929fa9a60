/*
 * Builds an XML plist request chosen by requestType and posts it off the main thread through
 * ApplicationGlobals.httpRequest. It then turns the reply's objects array into sorted ElockerItem
 * lists stored on the shared ApplicationGlobals. When the reply parses, a topic request fills
 * topicItemsList and sets pinboardBeaconOrCode false; every other type fills eLockerItemsList and
 * sets it true; a parse failure nulls both lists. The constructor clears selectedPinboardItem,
 * doInBackground makes the network call and parses, and onPostExecute passes the raw response and
 * request type to the listener, so the listener runs after the globals are written.
 */
package com.cyvotro.adelaide_gaol.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.item_models.ElockerItem;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Takes no input parameters; the String result is the server's raw response, handed to
 * onPostExecute on the main thread.
 */
public class LoadPinboardTask extends AsyncTask<Void, Void, String>
{

    /**
     * Sent as lookupPosition by the three code_* requests: 0 for code_this, 1 for code_previous, 2
     * for code_next.
     */
    public static final int CODE_LOOKUP_POSITION_THIS = 0;
    public static final int CODE_LOOKUP_POSITION_PREVIOUS = 1;
    public static final int CODE_LOOKUP_POSITION_NEXT = 2;

    /**
     * Static, so each constructor call replaces the reference seen by every instance; all parsed
     * lists and flags are written through it.
     */
    private static ApplicationGlobals appglobals;
    /**
     * Picks both the request body and the global list the reply fills; it is compared with
     * contentEquals, so it must not be null.
     */
    private String requestType = "";
    /**
     * Read only by beacon and collection_beacon requests, which need it non-null; a beacon request
     * also attaches it to each parsed item.
     */
    private SiteBeacon beacon;
    private static final String TAG = "LoadPinboardTask";

    // Map ID used for map requests
    private static final int mapTypeId = 1;

    // Filter types
    private static final int THINGS_TO_SEE_TYPE_ID = 6;
    /**
     * Sent as topicId by every code_* request, in place of appglobals.selectedTopicID.
     */
    private static final int CODE_TOPIC_ID = 11;

    /**
     * Separate from the top-level LoadPinboardInterface: this one passes a SiteBeacon rather than
     * an options map.
     */
    public interface LoadPinboardInterface
    {
        void loadPinboard(String pinboardType, SiteBeacon beacon);
    }

    public interface LoadPinboardListener
    {
        /**
         * Receives the raw response even when it held no plist or parsing failed, plus the type it
         * answers, so one listener can tell several requests apart.
         */
        void loadPinboardTaskComplete(String pinboardData, String requestedType);
    }

    // Listener notified when the task completes
    private LoadPinboardListener listener;

    // Constructor
    public LoadPinboardTask(String _requestType, SiteBeacon _beacon, LoadPinboardListener listener, ApplicationGlobals _appglobals)
    {
        this.requestType = _requestType;
        this.beacon = _beacon;
        this.appglobals = _appglobals;
        this.listener = listener;

        // Cleared as soon as the task is built, not when the reply arrives, so an earlier
        // selection is gone while the request is still running.
        appglobals.selectedPinboardItem = null;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        // Send XML form data to the server.

        String postData = "";

        // Both beacon types send the same body, built from the beacon's major, minor, type id and
        // uuid; only the parsing below treats them differently.
        if (requestType.contentEquals("beacon") || requestType.contentEquals("collection_beacon"))
        {
            postData =
                    "<Message>"
                            + "<GenericDictionary>\n"
                            + "<plist version=\"1.0\">\n"
                            + "<dict>\n"
                                + "<key>areaMajorId</key>\n"
                                + "<integer>" + beacon.getMajorId() + "</integer>\n"
                                + "<key>areaMinorId</key>\n"
                                + "<integer>" + beacon.getMinorId() + "</integer>\n"
                                + "<key>request_code</key>\n"
                                + "<string>pinned</string>\n"
                                + "<key>typeId</key>\n"
                                + "<integer>" + beacon.getTypeId() + "</integer>\n"
                                + "<key>uuid</key>\n"
                                + "<string>" + beacon.getUuid() + "</string>\n"
                            + "</dict>\n"
                            + "</plist>\n"
                            + "</GenericDictionary>"
                    + "</Message>";
        }
        else if (requestType.contentEquals("code_this"))
         {
             // The three code_* bodies differ only in lookupPosition; filterId1 carries
             // appglobals.codeEntered as a string.
             postData =
                     "<Message>"
                             + "<GenericDictionary>\n"
                             + "<plist version=\"1.0\">\n"
                             + "<dict>\n"
                                 + "<key>request_code</key>\n"
                                 + "<string>pinned</string>\n"
                                 + "<key>topicId</key>\n"
                                 + "<integer>" + CODE_TOPIC_ID + "</integer>\n"
                                 + "<key>lookupPosition</key>\n"
                                 + "<integer>" + CODE_LOOKUP_POSITION_THIS + "</integer>\n"
                                 + "<key>filterId1</key>\n"
                                 + "<string>" + appglobals.codeEntered + "</string>\n"
                             + "</dict>\n"
                             + "</plist>\n"
                             + "</GenericDictionary>"
                             + "</Message>";
        }
        else if  (requestType.contentEquals("code_previous"))
        {
            // Same body as code_this except lookupPosition is CODE_LOOKUP_POSITION_PREVIOUS.
            postData =
                    "<Message>"
                            + "<GenericDictionary>\n"
                            + "<plist version=\"1.0\">\n"
                            + "<dict>\n"
                                + "<key>request_code</key>\n"
                                + "<string>pinned</string>\n"
                                + "<key>topicId</key>\n"
                                + "<integer>" + CODE_TOPIC_ID + "</integer>\n"
                                + "<key>lookupPosition</key>\n"
                                + "<integer>" + CODE_LOOKUP_POSITION_PREVIOUS + "</integer>\n"
                                + "<key>filterId1</key>\n"
                                + "<string>" + appglobals.codeEntered + "</string>\n"
                            + "</dict>\n"
                            + "</plist>\n"
                            + "</GenericDictionary>"
                            + "</Message>";
        }
        else if  (requestType.contentEquals("code_next"))
        {
            // Same body as code_this except lookupPosition is CODE_LOOKUP_POSITION_NEXT.
            postData =
                    "<Message>"
                            + "<GenericDictionary>\n"
                            + "<plist version=\"1.0\">\n"
                            + "<dict>\n"
                                + "<key>request_code</key>\n"
                                + "<string>pinned</string>\n"
                                + "<key>topicId</key>\n"
                                + "<integer>" + CODE_TOPIC_ID + "</integer>\n"
                                + "<key>lookupPosition</key>\n"
                                + "<integer>" + CODE_LOOKUP_POSITION_NEXT + "</integer>\n"
                                + "<key>filterId1</key>\n"
                                + "<string>" + appglobals.codeEntered + "</string>\n"
                            + "</dict>\n"
                            + "</plist>\n"
                            + "</GenericDictionary>"
                            + "</Message>";
        }
        else if(requestType.contentEquals("topic") || requestType.contentEquals("collection_topic"))
        {
            // topic and collection_topic send identical bodies, but only topic fills
            // topicItemsList; collection_topic goes to eLockerItemsList.
            postData =
                        "<Message>"
                            + "<GenericDictionary>\n"
                            + "<plist version=\"1.0\">\n"
                            + "<dict>\n"
                                + "<key>request_code</key>\n"
                                + "<string>pinned</string>\n"
                                + "<key>topicId</key>\n"
                                + "<integer>" + appglobals.selectedTopicID + "</integer>\n"
                            + "</dict>\n"
                            + "</plist>\n"
                            + "</GenericDictionary>"
                        + "</Message>";
        }
        else if(requestType.contentEquals("map_topic"))
        {
            // Sends the same selectedTopicID as a topic request, but as a string under locationId.
            postData =
                    "<Message>"
                            + "<GenericDictionary>\n"
                            + "<plist version=\"1.0\">\n"
                            + "<dict>\n"
                                + "<key>request_code</key>\n"
                                + "<string>pinned</string>\n"
                                + "<key>locationId</key>\n"
                                + "<string>" + appglobals.selectedTopicID + "</string>\n"
                            + "</dict>\n"
                            + "</plist>\n"
                            + "</GenericDictionary>"
                            + "</Message>";
        }
        else if(requestType.contentEquals("thingsToSee"))
        {
            // Filters by a one-element typeIds array holding THINGS_TO_SEE_TYPE_ID instead of by
            // topic.
            postData =
                    "<Message>"
                            + "<GenericDictionary>\n"
                            + "<plist version=\"1.0\">\n"
                            + "<dict>\n"
                                + "<key>request_code</key>\n"
                                + "<string>pinned</string>\n"
                                + "<key>typeIds</key>\n"
                                + "<array><integer>" + THINGS_TO_SEE_TYPE_ID + "</integer></array>"
                            + "</dict>\n"
                            + "</plist>\n"
                            + "</GenericDictionary>"
                            + "</Message>";
        }
        else if (requestType.contentEquals("menu")) // Load pinned items for top selector menu
        {
            // Body is identical to the topic request, yet its reply is stored in eLockerItemsList
            // with the flag set true.
            postData =
                    "<Message>"
                            + "<GenericDictionary>\n"
                            + "<plist version=\"1.0\">\n"
                            + "<dict>\n"
                                + "<key>request_code</key>\n"
                                + "<string>pinned</string>\n"
                                + "<key>topicId</key>\n"
                                + "<integer>" + appglobals.selectedTopicID + "</integer>\n"
                            + "</dict>\n"
                            + "</plist>\n"
                            + "</GenericDictionary>"
                            + "</Message>";
        }
        else if(requestType.contentEquals("map"))
        {
            // mapTypeId is written as a string, and previewItemOnly and simpleDataEnabled are sent
            // as the string true.
            postData =
                        "<Message>"
                            + "<GenericDictionary>\n"
                            + "<plist version=\"1.0\">\n"
                            + "<dict>\n"
                                + "<key>request_code</key>\n"
                                + "<string>pinned</string>\n"
                                + "<key>mapId</key>\n"
                                + "<string>" + mapTypeId + "</string>\n"
                                + "<key>previewItemOnly</key>\n"
                                + "<string>true</string>\n"
                                + "<key>simpleDataEnabled</key>\n"
                                + "<string>true</string>\n"
                            + "</dict>\n"
                            + "</plist>\n"
                            + "</GenericDictionary>"
                        + "</Message>";
        }

        // Called from doInBackground so the network wait stays on the worker thread.
        String response = appglobals.httpRequest(true, "hub/?ep=elocker", postData);

        // Filter the XML to remove unwanted metadata from the server e.g. response time, etc.
        // Search the response for "<plist>" and take only the part from here to end of doc
        if (response.contains("<plist>"))
        {

            // Parsing runs only when the response contains the exact text <plist>; otherwise both
            // lists and pinboardBeaconOrCode keep whatever an earlier run left.
            String plist = appglobals.GetRawPListFromXMLResponse(response);

            // Set input stream:
            ByteArrayInputStream is = new ByteArrayInputStream(plist.getBytes());

            // Any exception in this block, such as a ClassCastException when the root is not a
            // dictionary, lands in the catch below.
            try
            {
                // Parse the PList
                NSDictionary rootDict = (NSDictionary) XMLPropertyListParser.parse(is);

                // Exact match, so only topic takes this branch; collection_topic, menu and the
                // other types fill eLockerItemsList.
                if(requestType.contentEquals("topic"))
                {
                    // Set the pinboardBeaconOrCode flag FALSE
                    appglobals.pinboardBeaconOrCode = false;

                    // Get pinned items
                    NSArray topicItemsList = (NSArray) rootDict.objectForKey("objects");

                    // Store the object lists in the global arrayList
                    appglobals.topicItemsList = new ArrayList<ElockerItem>();

                    // Counts 1 to count and reads index i-1, so each element is visited once in
                    // order; for three objects it reads indices 0, 1 and 2.
                    for( int i = 1 ; i <= topicItemsList.count() ; i++)
                    {
                        // Retrieve an instance of ElockerItem representing a single content object
                        NSDictionary thisElockerItemDictionary = (NSDictionary) topicItemsList.objectAtIndex(i-1);
                        // Items are then sorted by ElockerItem's natural ordering, so the server's
                        // order is not kept.
                        ElockerItem thisElockerItemObject = new ElockerItem(thisElockerItemDictionary);

                        // Copy the object to the ArrayList
                        appglobals.topicItemsList.add(thisElockerItemObject);
                    }

                    // Sort the list
                    Collections.sort(appglobals.topicItemsList);
                }
                else
                {
                    // Set the pinboardBeaconOrCode flag TRUE
                    appglobals.pinboardBeaconOrCode = true;

                    // Get pinned items
                    NSArray eLockerItemsList = (NSArray) rootDict.objectForKey("objects");

                    // Store the object lists in the global arrayList
                    appglobals.eLockerItemsList = new ArrayList<ElockerItem>();

                    // Same 1-based walk as above; the list was replaced by a new one first, so
                    // items never add onto an earlier reply.
                    for( int i = 1 ; i <= eLockerItemsList.count() ; i++)
                    {
                        // Retrieve an instance of ElockerItem representing a single content object
                        NSDictionary thisElockerItemDictionary = (NSDictionary) eLockerItemsList.objectAtIndex(i-1);
                        // Each element must be a dictionary; otherwise the cast fails and the
                        // catch discards both lists.
                        ElockerItem thisElockerItemObject = new ElockerItem(thisElockerItemDictionary);

                        // Only map_topic items are marked location based, and only beacon items,
                        // not collection_beacon ones, get the beacon attached.
                        if (requestType.contentEquals("map_topic"))
                        {
                            // Mark the item as location based
                            thisElockerItemObject.setLocationId(true);
                        }
                        else if (requestType.contentEquals("beacon"))
                        {
                            // Each item gets the same SiteBeacon instance this task was built
                            // with.
                            thisElockerItemObject.myBeacon = beacon;
                        }

                        // Copy the object to the ArrayList
                        appglobals.eLockerItemsList.add(thisElockerItemObject);
                    }

                    // Sort the list
                    Collections.sort(appglobals.eLockerItemsList);
                }
            }
            catch (Exception ex)
            {
                // After any parse failure both lists are null, so readers must check for null; the
                // raw response is still returned.
                appglobals.eLockerItemsList = null;
                appglobals.topicItemsList = null;
                // Reset false here even when the failing request was not a topic request.
                appglobals.pinboardBeaconOrCode = false;
                Log.d(TAG, ex.toString());
            }
        }

        // Returned whether or not anything was parsed; AsyncTask passes it to onPostExecute.
        return response;
    }

    /**
     * Runs on the main thread after doInBackground returns, so the listener sees the globals
     * already set.
     */
    @Override
    protected void onPostExecute(String response)
    {
        //CallBack to the main thread
        listener.loadPinboardTaskComplete(response, requestType);
    }

}
