package com.cyvotro.adelaide_gaol.helpers;

import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.XMLPropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the top dictionary of a plist found inside a server reply into mPlistHashMap. Integers
 * become Long, reals Double, booleans Boolean and strings String. A reply without a plist, or one
 * that does not parse, leaves the map empty.
 */
public class XMLPropertyListConfiguration
{
    private static final String TAG = "XMLPropertyListConfig";

    public Map<String, Object> mPlistHashMap = new HashMap<String, Object>();

    public XMLPropertyListConfiguration(InputStream _inputStream)
    {
        try
        {
            // Read the whole reply, then cut out the text from "<plist" to "</plist>"
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = _inputStream.read(chunk)) != -1)
            {
                buffer.write(chunk, 0, read);
            }
            String response = buffer.toString();

            int start = response.indexOf("<plist");
            int end = response.lastIndexOf("</plist>");
            if (start == -1 || end < start)
            {
                // Not a plist, e.g. an error text
                return;
            }

            String plist = response.substring(start, end + "</plist>".length());
            NSObject root = XMLPropertyListParser.parse(new ByteArrayInputStream(plist.getBytes()));
            if (root instanceof NSDictionary)
            {
                for (Map.Entry<String, NSObject> entry : ((NSDictionary) root).getHashMap().entrySet())
                {
                    mPlistHashMap.put(entry.getKey(), toValue(entry.getValue()));
                }
            }
        }
        catch (Exception e)
        {
            // A reply that does not parse leaves the map as it is
            Log.i(TAG, e.toString());
        }
    }

    private Object toValue(NSObject object)
    {
        if (object instanceof NSNumber)
        {
            NSNumber number = (NSNumber) object;
            if (number.isBoolean())
                return number.boolValue();
            else if (number.isInteger())
                return number.longValue();
            else
                return number.doubleValue();
        }
        else if (object instanceof NSString)
        {
            return ((NSString) object).getContent();
        }
        return object == null ? null : object.toJavaObject();
    }
}
