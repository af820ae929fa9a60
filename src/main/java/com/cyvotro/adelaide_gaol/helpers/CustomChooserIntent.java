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
     * none is left, a chooser of the target that excludes the blacklisted apps is returned.
     */
    public static Intent createWithBlacklist(PackageManager pm, Intent target, String title, List<String> blacklist)
    {
        List<Intent> intents = new ArrayList<Intent>();
        List<ComponentName> excluded = new ArrayList<ComponentName>();

        for (ResolveInfo resolveInfo : pm.queryIntentActivities(target, 0))
        {
            String packageName = resolveInfo.activityInfo.packageName;
            ComponentName component = new ComponentName(packageName, resolveInfo.activityInfo.name);
            if (!blacklist.contains(packageName))
            {
                // A copy of the target, sent straight to this app's activity
                Intent intent = new Intent(target);
                intent.setComponent(component);
                intents.add(intent);
            }
            else
            {
                excluded.add(component);
            }
        }

        if (intents.isEmpty())
        {
            Intent chooser = Intent.createChooser(target, title);
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excluded.toArray(new ComponentName[excluded.size()]));
            return chooser;
        }

        Intent chooser = Intent.createChooser(intents.remove(0), title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
        return chooser;
    }
}
