package com.cyvotro.adelaide_gaol.helpers;

import android.content.Context;
import android.widget.MediaController;

/**
 * Swallows every hide() call, including the framework's own; hideController() really hides it.
 */
public class MediaControllerAlwaysVisible  extends MediaController
{

    public MediaControllerAlwaysVisible(Context context) {
        super(context);
    }

    @Override
    public void hide()
    {
        // Keep the controller showing; use hideController() to hide it
    }

    public void hideController()
    {
        super.hide();
    }
}
