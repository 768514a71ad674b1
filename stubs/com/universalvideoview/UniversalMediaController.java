// Replacement for the video view library's controller, which no registry here serves: the
// platform's MediaController, whose controls the video view puts into it where the layout places
// it. The platform shows its controller in a window of its own, which one from a layout doesn't
// have, so showing this one makes it visible in its place.
package com.universalvideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class UniversalMediaController extends MediaController {

    public UniversalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores timeout and never hides itself, whereas the platform's controller hides once a
     * nonzero timeout passes.
     */
    @Override
    public void show(int timeout) {
        setVisibility(VISIBLE);
    }
}
