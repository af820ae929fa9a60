/*
 * Holds a named row of items built from a dictionary's childItems array, turning each child into
 * an ElockerItem, which may build further strips of its own.
 */
package com.cyvotro.adelaide_gaol.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

public class PinboardItemStrip
{
    private ArrayList<ElockerItem> childItems = new ArrayList<>();
    private String name;

    public PinboardItemStrip(NSDictionary _thisELockerItemDictionary)
    {
        name = String.valueOf(_thisELockerItemDictionary.objectForKey("name"));

        // A childItems array is required here; ElockerItem checks that the key exists before
        // constructing a strip.
        NSArray stripItems = (NSArray) _thisELockerItemDictionary.getHashMap().get("childItems");

        for(int c=1;c<=stripItems.count();c++)
        {
            NSDictionary stripElockerItem = (NSDictionary) stripItems.objectAtIndex(c - 1);
            childItems.add(new ElockerItem(stripElockerItem));
        }
    }

    public String getName()
    {
        return name;
    }

    public ArrayList<ElockerItem> getChildItems()
    {
        return childItems;
    }
}
