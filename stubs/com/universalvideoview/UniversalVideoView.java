// Replacement for the video view library that no registry here serves: the platform's VideoView,
// so that setVideoURI, setMediaController, start and pause are the platform's own.
package com.universalvideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class UniversalVideoView extends VideoView {

    public UniversalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
