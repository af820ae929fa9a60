package com.cyvotro.adelaide_gaol.item_models;

import android.os.AsyncTask;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.helpers.BeaconThumbnailListener;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Date;

import org.altbeacon.beacon.Beacon;

// This class represents a beacon on this site, built from the beacon's plist dictionary. It contains details
// about the beacon itself, how far away it is and when it was last detected, and can request the beacon 'preview',
// which is the preview url of a pinboard item assigned to the beacon.

public class SiteBeacon implements Serializable
{
    /**
     * 11000 ms, that is 11 seconds without a re-detection before retainBeacon returns false.
     */
    private static final long BEACON_RETENTION_TIME = 11000;        // in millis. This is the maximum amount of time that a detected beacon will remain before being flushed out if it isn't re-detected

    private String previewUrl = "";
    private String uuid;
    private String majorId;
    private String minorId;
    private String beaconId;
    private String name;
    private String validZones;
    private String typeId;
    private String storeTargetId;
    private String internalId;
    private String primaryBeaconId;                         // "null" when unset. Otherwise it is matched with the internal ID of another beacon,
                                                            // whose data this beacon then inherits.
    private Double distance = 0.0;                          // The distance from the beacon to us
    private long timestamp = 0;                             // Time the last detection event was received for this beacon
    private SiteBeacon primaryBeaconSiteBeacon;
    private transient GetPreviewUrl beaconPreviewUrlTask;

    public SiteBeacon(NSDictionary _beaconXML, ApplicationGlobals _appglobals)
    {
        uuid = String.valueOf(_beaconXML.objectForKey("uuid"));
        majorId = String.valueOf(_beaconXML.objectForKey("majorId"));
        minorId = String.valueOf(_beaconXML.objectForKey("minorId"));
        // Plain concatenation with no separator, e.g. "ABC" + "1" + "2" gives "ABC12".
        beaconId = uuid+majorId+minorId;
        name = String.valueOf(_beaconXML.objectForKey("name"));
        validZones = String.valueOf(_beaconXML.objectForKey("validZones"));
        typeId = String.valueOf(_beaconXML.objectForKey("typeId"));
        storeTargetId = String.valueOf(_beaconXML.objectForKey("storeTargetId"));
        internalId = String.valueOf(_beaconXML.objectForKey("internalId"));
        primaryBeaconId = String.valueOf(_beaconXML.objectForKey("primaryBeaconId"));
    }

    public boolean isBeaconOurs(Beacon beacon)
    {
        // Compares against this beacon's own ids, case-insensitively, not the ids inherited from a
        // primary beacon.
        return uuid.equalsIgnoreCase(String.valueOf(beacon.getId1())) && majorId.equalsIgnoreCase(String.valueOf(beacon.getId2())) && minorId.equalsIgnoreCase(String.valueOf(beacon.getId3()));
    }

    /**
     * Only the widest zone listed counts: "3" is checked before "2", which is checked before "1".
     * So "1,3" uses the far distance. contains matches the digit anywhere in the text.
     */
    public boolean isBeaconInRange(ApplicationGlobals appglobals, Beacon beacon)
    {
        boolean inRange = true;

        // Get the distance info of our beacon
        double beaconDistance = beacon.getDistance();       // distance in metres
        // Check this beacon is within valid zones and within the matching range
        if(validZones.contains("3"))
        {
            // Far range
            if (beaconDistance < ApplicationGlobals.BEACON_FAR_DISTANCE && beaconDistance != 0.0)
            {
                // This beacon reports to being close enough to be a 'hit', and is valid
            }
            else
            {
                // This beacon was reported to be out of range or has a broken distance indicator
                inRange = false;
            }
        }
        else if(validZones.contains("2"))
        {
            // Near range
            if (beaconDistance < ApplicationGlobals.BEACON_NEAR_DISTANCE && beaconDistance != 0.0)
            {
                // This beacon reports to being close enough to be a 'hit', and is valid
            }
            else
            {
                // This beacon was reported to be out of range or has a broken distance indicator
                inRange = false;
            }
        }
        else if(validZones.contains("1"))
        {
            // Immediate range
            if (beaconDistance < ApplicationGlobals.BEACON_IMMEDIATE_DISTANCE && beaconDistance != 0.0)
            {
                // This beacon reports to being close enough to be a 'hit', and is valid
            }
            else
            {
                // This beacon was reported to be out of range or has a broken distance indicator
                inRange = false;
            }
        }
        else
        {
            // This beacon does not have any valid zones attached to it, and therefore should not be tested for
            inRange = false;
        }

        return inRange;
    }

    // If not seen within the retention time, this beacon should be removed from the list of active beacons
    public boolean retainBeacon()
    {
        boolean retain = true;

        Date now = new Date();
        // timestamp starts at 0, so a beacon that has never been stamped is not retained.
        if(now.getTime() - timestamp > BEACON_RETENTION_TIME)
        {
            // This beacon has not been detected for a period longer than the retention interval, in millis. It should be removed
            retain = false;
        }

        return retain;
    }

    public void assignMyPreviewUrl(ApplicationGlobals appglobals, BeaconThumbnailListener listener)
    {
        // Starts at most one request at a time. Nothing starts once a preview URL is known,
        // including one inherited from the primary. onPostExecute clears the task so a later call
        // can retry.
        if(getPreviewUrl().contentEquals("") && beaconPreviewUrlTask == null)
        {
            beaconPreviewUrlTask = new GetPreviewUrl(appglobals, listener);
            beaconPreviewUrlTask.execute();
        }
    }

    public void assignMyPrimaryBeacon(ApplicationGlobals appglobals)
    {
        // If there is a primaryBeaconId to link with, use it to connect details
        if(!primaryBeaconId.contentEquals("null"))
        {
            // siteBeaconList must be filled before this is called. The first match wins. A
            // candidate that already has a primary reports that primary's internal id here.
            for(SiteBeacon siteBeacon:appglobals.siteBeaconList)
            {
                if(siteBeacon.getInternalId().contentEquals(primaryBeaconId))
                {
                    primaryBeaconSiteBeacon = siteBeacon;
                    break;
                }
            }
        }
    }

    /**
     * Identity getters delegate to the linked primary beacon. A secondary beacon therefore reports
     * the primary's ids. validZones, primaryBeaconId, distance and timestamp stay per beacon.
     */
    public String getUuid()
    {
        return primaryBeaconSiteBeacon == null ? uuid : primaryBeaconSiteBeacon.getUuid();
    }

    public String getMajorId()
    {
        return primaryBeaconSiteBeacon == null ? majorId : primaryBeaconSiteBeacon.getMajorId();
    }

    public String getMinorId()
    {
        return primaryBeaconSiteBeacon == null ? minorId : primaryBeaconSiteBeacon.getMinorId();
    }

    public String getBeaconId()
    {
        return primaryBeaconSiteBeacon == null ? beaconId : primaryBeaconSiteBeacon.getBeaconId();
    }

    public String getName()
    {
        return primaryBeaconSiteBeacon == null ? name : primaryBeaconSiteBeacon.getName();
    }

    public String getValidZones()
    {
        return validZones;
    }

    public String getTypeId()
    {
        return primaryBeaconSiteBeacon == null ? typeId : primaryBeaconSiteBeacon.getTypeId();
    }

    public String getStoreTargetId()
    {
        return primaryBeaconSiteBeacon == null ? storeTargetId : primaryBeaconSiteBeacon.getStoreTargetId();
    }

    public String getInternalId()
    {
        return primaryBeaconSiteBeacon == null ? internalId : primaryBeaconSiteBeacon.getInternalId();
    }

    public String getPrimaryBeaconId()
    {
        return primaryBeaconId;
    }

    public String getPreviewUrl()
    {
        return primaryBeaconSiteBeacon == null ? previewUrl : primaryBeaconSiteBeacon.getPreviewUrl();
    }

    /**
     * Writes through to the primary, so every beacon sharing a primary shares one preview URL.
     */
    public void setPreviewUrl(String _previewUrl)
    {
        if (primaryBeaconSiteBeacon == null)
        {
            previewUrl = _previewUrl;
        }
        else
        {
            primaryBeaconSiteBeacon.setPreviewUrl(_previewUrl);
        }
    }

    public void setDistance(Double _distance)
    {
        distance = _distance;
    }

    public double getDistance()
    {
        return distance;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long _timestamp)
    {
        timestamp = _timestamp;
    }

    /**
     * Background request for the items pinned to this beacon. It returns "" when offline, "error"
     * for a non-plist response and "done" otherwise.
     */
    private class GetPreviewUrl extends AsyncTask<Void, Void, String>
    {
        ApplicationGlobals appglobals;
        BeaconThumbnailListener listener;

        public GetPreviewUrl(ApplicationGlobals _appglobals, BeaconThumbnailListener _listener)
        {
            appglobals = _appglobals;
            listener = _listener;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String result = "";
            if(appglobals.isOnline())
            {
                // Ids are inserted as raw text. majorId, minorId and typeId sit in integer
                // elements, so they must be numeric text.
                String xmlParams = "<Message><GenericDictionary>\n" +
                        "<plist version=\"1.0\">\n" +
                        "<dict>\n" +
                        "<key>areaMajorId</key>\n" +
                        "<integer>" + getMajorId() + "</integer>\n" +
                        "<key>areaMinorId</key>\n" +
                        "<integer>" + getMinorId() + "</integer>\n" +
                        "<key>request_code</key>\n" +
                        "<string>pinned</string>\n" +
                        "<key>typeId</key>\n" +
                        "<integer>" + getTypeId() + "</integer>\n" +
                        "<key>uuid</key>\n" +
                        "<string>" + getUuid() + "</string>\n" +
                        "</dict>\n" +
                        "</plist>\n" +
                        "</GenericDictionary></Message>";

                // Obtain results from the http connection
                String response = appglobals.httpRequest(true, "hub/?ep=elocker",xmlParams);

                // Is an actual server response, or an error?
                if(response.contains("<plist>"))
                {
                    // Reached only when the response contains the literal "<plist>" tag.
                    String plist = appglobals.GetRawPListFromXMLResponse(response);

                    ByteArrayInputStream plistIS = new ByteArrayInputStream(plist.getBytes());
                    NSDictionary rootDict = null;
                    try
                    {
                        rootDict = (NSDictionary) XMLPropertyListParser.parse(plistIS);
                    }
                    catch (Exception e)
                    {
                        // A parse failure leaves rootDict null. Nothing is assigned, but the
                        // result is still "done".
                        Log.i("SiteBeacon", e.toString());
                    }

                    // The cancellation checks stop results being applied after the task is
                    // cancelled.
                    if(rootDict != null && isCancelled() == false)
                    {
                        // Look through the items pinned to this beacon for its preview
                        NSArray beaconItem = (NSArray) rootDict.objectForKey("objects");
                        if(beaconItem != null && isCancelled() == false)
                        {
                            boolean beaconPreviewFound = false;

                            // Until a "beacon_preview" item is found, each pass resets the URL to
                            // the first item's. Once one is found, only later "beacon_preview"
                            // items overwrite it. Example: A, B(beacon_preview), C ends with B's
                            // URL.
                            for(int c=1;c<=beaconItem.count();c++)
                            {
                                NSDictionary thisELockerItem = (NSDictionary) ((NSDictionary) beaconItem.objectAtIndex(c - 1)).getHashMap().get("eLockerItem");
                                if(thisELockerItem.get("name").toString().contains("beacon_preview") && isCancelled() == false)
                                {
                                    setPreviewUrl(thisELockerItem.get("previewUrl").toString());
                                    beaconPreviewFound = true;
                                }

                                if(beaconPreviewFound == false && isCancelled() == false)
                                {
                                    // No preview file found yet, so just get the first elocker item out and use that
                                    NSDictionary firstELockerItem = (NSDictionary) ((NSDictionary) beaconItem.objectAtIndex(0)).getHashMap().get("eLockerItem");
                                    setPreviewUrl(firstELockerItem.get("previewUrl").toString());
                                }
                            }
                        }
                    }

                    result = "done";
                }
                else
                {
                    // Server response indicating an error has occurred
                    result = "error";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response)
        {
            // Clearing the reference lets assignMyPreviewUrl start a new request while the URL is
            // still empty, e.g. after an offline or error result.
            beaconPreviewUrlTask = null;
            listener.beaconThumbnailTaskComplete(getPreviewUrl());
        }
    }
}
