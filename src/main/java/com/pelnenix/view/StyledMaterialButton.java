/*
 * Gives a button a filled background with rounded corners, in one colour read from resources.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button on a rounded background of one colour.
 */
public class StyledMaterialButton extends Button {

    public StyledMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyledBackgroundColor(int colorRes) {
        GradientDrawable background = new GradientDrawable();
        // The radius is 4 dp in pixels, e.g. 8 px on a screen of density 2.
        background.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        // colorRes must be a colour resource id, not a colour value, because it is resolved
        // through the resources.
        background.setColor(getResources().getColor(colorRes));
        // Replaces whatever background the button had before, including one set in XML.
        setBackground(background);
    }
}
