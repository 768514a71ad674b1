package com.ralvarex.statussaver;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The page coming in from the right stays in place beneath the current one, fading and growing in
 * as the current page slides away; every other page moves as usual.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        boolean beneath = position > 0f && position < 1f;
        float scale = beneath ? MIN_SCALE + (1f - MIN_SCALE) * (1f - position) : 1f;
        page.setAlpha(beneath ? 1f - position : 1f);
        page.setTranslationX(beneath ? -page.getWidth() * position : 0f);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
