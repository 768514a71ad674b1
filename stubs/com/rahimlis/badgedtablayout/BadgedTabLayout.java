// Replacement for the badged tab layout library that no registry here serves: a material
// TabLayout that shows a badge text after a tab's title.
package com.rahimlis.badgedtablayout;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

public class BadgedTabLayout extends TabLayout {

    public BadgedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows text after the title of the tab at index, or the title alone for null.
     */
    public void setBadgeText(int index, String text) {
        Tab tab = getTabAt(index);
        if (tab == null) {
            return;
        }
        // The tag keeps the title without a badge, so a new badge replaces the old one.
        if (tab.getTag() == null) {
            tab.setTag(tab.getText());
        }
        tab.setText(text == null ? (CharSequence) tab.getTag() : tab.getTag() + " " + text);
    }
}
