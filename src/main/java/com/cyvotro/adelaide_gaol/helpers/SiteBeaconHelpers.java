package com.cyvotro.adelaide_gaol.helpers;

import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;

/**
 * Keeps the site beacons read at login in appglobals.siteBeaconList.
 */
public class SiteBeaconHelpers
{
    public SiteBeaconHelpers()
    {
    }

    /**
     * Adds the beacon to the list. The list must exist before this is called.
     */
    public void storeSiteBeacon(SiteBeacon siteBeacon, ApplicationGlobals appglobals)
    {
        appglobals.siteBeaconList.add(siteBeacon);
    }
}
