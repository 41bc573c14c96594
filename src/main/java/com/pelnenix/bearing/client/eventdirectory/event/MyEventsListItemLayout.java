/*
 * A list row that draws a vertical timeline on the left, with a date label and an optional white
 * card to its right. The constructors inflate three layouts into the row and read padding sizes,
 * and onFinishInflate looks up the child views by ID; measuring and layout both rely on those
 * references. onMeasure sizes the timeline first and gives the date and card the remaining width.
 * It then totals the row height and measures the timeline again at that height. onLayout places
 * the three blocks, and the two public toggles change the dot's opacity and whether the line below
 * it is visible.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appeH66QbAmbQ.R;

public class MyEventsListItemLayout extends ViewGroup {

    View whiteCard;
    View date;
    View timeline;

    View circle;
    View lineAboveCircle;
    View lineBelowCircle;

    private int spacing;
    private int largeBuffer;
    private int halfBuffer;

    public MyEventsListItemLayout(Context context) {
        super(context);
        init(context);
    }

    public MyEventsListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyEventsListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout._list_item_event_directory_card_backdrop, this);
        inflate(context, R.layout.list_item_separator, this);
        inflate(context, R.layout._ed_list_date, this);

        // XML resources are composed into this the view
        spacing = getResources().getDimensionPixelSize(R.dimen.padding_small);
        largeBuffer = getResources().getDimensionPixelSize(R.dimen.padding_xlarge);
        // Floor of half the large padding, used as the gap above the card; for example 24 px gives
        // 12 and 25 px also gives 12.
        halfBuffer = (int) Math.floor(largeBuffer / 2f);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Get references to important views
        circle = findViewById(R.id.cc_event_directory_timeline_dot);
        // The dot and both lines start at 0.3 alpha, the same translucent value
        // circleEnabled(false) sets.
        circle.setAlpha(0.3f);
        lineAboveCircle = findViewById(R.id.vertical_line_above_dot);
        lineAboveCircle.setAlpha(0.3f);
        lineBelowCircle = findViewById(R.id.vertical_line_below_dot);
        lineBelowCircle.setAlpha(0.3f);
        timeline = findViewById(R.id.cc_ed_card_timeline);

        whiteCard = findViewById(R.id.cc_event_directory_white_card);
        date = findViewById(R.id.list_item_date);
    }

    /**
     * Measure all the views
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Accept the width that called the measure
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Accept the height that called the measure
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Only the sizes from the parent's specs are kept; the dimensions are rebuilt with new
        // modes, and the date and card get unbounded height.
        final int heightNoConstraint = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED);
        final int heightMaxConstraint = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        final int widthMaxConstraint = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);

        // Meaure timeline
        timeline.measure(widthMaxConstraint, heightMaxConstraint);

        final int paddingLarge = getResources().getDimensionPixelSize(R.dimen.padding_large);
        // Measure date text
        final int contentWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth - timeline.getMeasuredWidth() - paddingLarge, MeasureSpec.AT_MOST);
        // The content width is what remains after the timeline and large padding; for example 1080
        // - 100 - 48 gives an AT_MOST limit of 932.
        date.measure(contentWidthSpec, heightNoConstraint);

        // Measure white card
        if (whiteCard != null) {
            // The card uses the same width limit as the date.
            whiteCard.measure(contentWidthSpec, heightNoConstraint);
        }

        // Determine whole row height
        int maxBottoms = lineAboveCircle.getMeasuredHeight() + circle.getMeasuredHeight() + largeBuffer;
        // Row height is the line above the dot, plus the dot, plus largeBuffer, plus halfBuffer
        // and the card. For example 40 + 20 + 32 + 16 + 200 = 308. Without a card, a second
        // above-line height is added instead.
        if (whiteCard != null) {
            maxBottoms += halfBuffer + whiteCard.getMeasuredHeight();
        } else {
            maxBottoms += lineAboveCircle.getMeasuredHeight();
        }

        // Re-measure the timeline to the whole row height
        timeline.measure(widthMaxConstraint,
                MeasureSpec.makeMeasureSpec(maxBottoms, MeasureSpec.AT_MOST));

        // The width is the full spec size in any mode, and the height is the computed row height,
        // not the parent's limit.
        setMeasuredDimension(maxWidth, maxBottoms);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed only when this row's bounds change.
        if (changed) {
            // Put timeline on the very left (but give it some padding)
            int left = spacing * 2;
            int top = 0;
            timeline.layout(left, top, left + timeline.getMeasuredWidth(), timeline.getMeasuredHeight());

            // Now align date and time (offset to the right of the timeline)
            left += timeline.getRight();
            // timeline.getRight() already includes the left inset, so the inset counts twice; for
            // example spacing 8 and width 40 put the date at 16 + 56 = 72.
            // lineAboveCircle.getBottom() is relative to that line's own parent.
            top = lineAboveCircle.getBottom();
            // The date stretches from its left edge to the row's full width.
            date.layout(left,
                    top,
                    r - l, // <-- to the right edge
                    top + date.getMeasuredHeight());

            // Now align white card
            top += date.getBaseline() + halfBuffer;
            // The card starts below the date's text baseline plus halfBuffer, not below the date's
            // full height.
            if (whiteCard != null) {
                whiteCard.layout(left,
                        top,
                        left + whiteCard.getMeasuredWidth(),
                        top + whiteCard.getMeasuredHeight());
            }
        }
    }

    /**
     * Make the bottom line visible or invisible.
     */
    public void bottomLineEnabled(boolean enabled) {
        // INVISIBLE hides the line but keeps its space, so the timeline's size stays the same.
        lineBelowCircle.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    /**
     * Make the timeline circle opaque/translucent.
     */
    public void circleEnabled(boolean enabled) {
        circle.setAlpha(enabled ? 1f : .3f);
    }

}
