/*
 * Builds a timeline row in code, measures and lays it out at 480 px wide, and checks where its
 * timeline, date and card sit. It then checks the visibility and alpha set by its two toggles.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyEventsListItemLayoutTest {

    @Test
    public void laysTheDateRightOfTheTimelineAndTheCardBelowIt() {
        MyEventsListItemLayout row = new MyEventsListItemLayout(RuntimeEnvironment.getApplication(), null);
        row.onFinishInflate(); // as the inflater does after adding the children
        ((TextView) row.date).setText("Dec 16, 2026");

        // The width is exact and the height only bounded, so the row picks its own height up to
        // 800 px.
        row.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());

        assertEquals(480, row.getMeasuredWidth());
        // The timeline spans the full height of the row.
        assertEquals(row.getMeasuredHeight(), row.timeline.getHeight());
        assertEquals(row.timeline.getMeasuredWidth(), row.timeline.getWidth());
        assertTrue(row.date.getLeft() >= row.timeline.getRight());
        assertTrue(row.whiteCard.getTop() > row.date.getTop());
        assertTrue(row.whiteCard.getBottom() <= row.getMeasuredHeight());

        // With the bottom line off, the line below the circle is INVISIBLE, which keeps its space.
        // With the circle on, the circle's alpha is 1.
        row.bottomLineEnabled(false);
        row.circleEnabled(true);
        assertEquals(View.INVISIBLE, row.lineBelowCircle.getVisibility());
        assertEquals(1f, row.circle.getAlpha(), 0);
    }
}
