package com.cyvotro.adelaide_gaol.helpers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a chooser that offers the apps able to take an intent, less those whose package is
 * blacklisted.
 */
public class CustomChooserIntent
{
    /**
     * The first app left becomes the chooser's target and the others its initial intents. When
     * none is left, a plain chooser of the target is returned.
     */
    public static Intent createWithBlacklist(PackageManager pm, Intent target, String title, List<String> blacklist)
    {
        List<Intent> intents = new ArrayList<Intent>();

        for (ResolveInfo resolveInfo : pm.queryIntentActivities(target, 0))
        {
            String packageName = resolveInfo.activityInfo.packageName;
            if (!blacklist.contains(packageName))
            {
                // A copy of the target, sent straight to this app's activity
                Intent intent = new Intent(target);
                intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                intents.add(intent);
            }
        }

        if (intents.isEmpty())
        {
            return Intent.createChooser(target, title);
        }

        Intent chooser = Intent.createChooser(intents.remove(0), title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
        return chooser;
    }
}
