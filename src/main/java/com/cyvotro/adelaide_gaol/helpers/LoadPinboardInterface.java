/*
 * Single-method contract taking a pinboard type string plus a map of named options.
 */
package com.cyvotro.adelaide_gaol.helpers;

import java.util.HashMap;

public interface LoadPinboardInterface
{
    void loadPinboard(String pinboardType, HashMap<String, Object> options);
}
