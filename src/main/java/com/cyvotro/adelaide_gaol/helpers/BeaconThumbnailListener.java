/*
 * Single-method callback that hands the implementer a preview URL string.
 */
package com.cyvotro.adelaide_gaol.helpers;

public interface BeaconThumbnailListener
{
    void beaconThumbnailTaskComplete(String previewUrl);
}
