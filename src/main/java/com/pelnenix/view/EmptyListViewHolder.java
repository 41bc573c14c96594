/*
 * Looks up the icon and title views of an empty-list layout once, so callers can later set the
 * image and text without searching the layout again.
 */
package com.pelnenix.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appeH66QbAmbQ.R;

/**
 * The icon and title of a list's empty view, found in the given layout.
 */
public class EmptyListViewHolder {

    private final ImageView icon;
    private final TextView title;

    public EmptyListViewHolder(View layout) {
        // If the layout lacks either id, findViewById returns null and the matching setter then
        // throws.
        icon = layout.findViewById(R.id.empty_list_icon);
        title = layout.findViewById(R.id.empty_list_title);
    }

    public void setIconDrawable(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setTitleText(CharSequence text) {
        title.setText(text);
    }
}
