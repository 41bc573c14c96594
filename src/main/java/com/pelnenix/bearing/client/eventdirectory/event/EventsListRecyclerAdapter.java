/*
 * Shows a paged list of events in a RecyclerView, where one flat list mixes Calendar entries,
 * drawn as month headers, with LightWeightEvent rows, and a trailing spinner row appears while
 * hasMore is set. Each row's view type is its layout resource id, so getItemViewType picks the
 * layout and onCreateViewHolder both inflates it and chooses the holder class from that same id.
 * Event rows look up their oid in the downloaded set to choose the button colours and label, and a
 * button tap reports the bound event to the IEventAction listener. Callers replace the list or the
 * set through the swap methods, and each of those rebinds every row.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnenix.appeH66QbAmbQ.R;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.view.StyledMaterialButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class EventsListRecyclerAdapter extends RecyclerView.Adapter<EventsListRecyclerAdapter.ViewHolder> {

    /**
     * Flat rows in display order: a Calendar is a month header, and any other object is cast to
     * LightWeightEvent when bound; null counts as an empty list.
     */
    private List<Object> data;
    /**
     * When true, one extra spinner row follows the data rows.
     */
    private boolean hasMore;
    /**
     * Oids of events already downloaded; when null, no event is treated as downloaded.
     */
    private Set<String> downloadedEventOids;
    /**
     * Handed to each ItemViewHolder when it is created, so holders built before
     * setEventActionListener keep the earlier value.
     */
    private IEventAction eventActionListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_header_title);
        }
    }

    public static class ItemViewHolder extends ViewHolder implements View.OnClickListener {
        ImageView eventIcon;
        TextView eventName;
        TextView eventLocality;
        TextView eventTime;
        StyledMaterialButton actionButton;
        View divider;
        /**
         * Both come from the latest bindView call, so a tap reports the event now shown in this
         * recycled holder.
         */
        private boolean isDownloaded;
        private LightWeightEvent item;
        IEventAction eventActionListener;

        public ItemViewHolder(View itemView, IEventAction eventActionListener) {
            super(itemView);
            eventIcon = itemView.findViewById(R.id.event_icon);
            eventName = itemView.findViewById(R.id.event_name);
            eventLocality = itemView.findViewById(R.id.event_locality);
            eventTime = itemView.findViewById(R.id.event_time);
            actionButton = itemView.findViewById(R.id.event_action_button);
            divider = itemView.findViewById(R.id.divider);
            this.eventActionListener = eventActionListener;
            // The holder itself handles taps, and only on the action button, not on the whole row.
            actionButton.setOnClickListener(this);
        }

        public void bindView(LightWeightEvent item, boolean isDownloaded, boolean showDivider) {
            Context context = itemView.getContext();
            eventName.setText(item.getName());
            eventLocality.setText(item.getLocality());

            // The skeleton is reordered and localised for the default locale, and the same
            // formatter then renders the start and end dates as a range.
            String format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
            eventTime.setText(String.format("%s - %s", simpleDateFormat.format(item.getStartDate().getTime()), simpleDateFormat.format(item.getEndDate().getTime())));

            Glide.with(eventIcon.getContext())
                    .load(BucketUtil.parseBucketFlag(item.getIconUrl()))
                    .fitCenter()
                    .placeholder(com.pelnenix.bearing.R.drawable.ic_default)
                    .error(com.pelnenix.bearing.R.drawable.ic_default)
                    .into(eventIcon);

            // Downloaded events get the grey open button and others get the app-coloured download
            // button, each with its own label for events whose type is preview.
            if (isDownloaded) {
                actionButton.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
                actionButton.setStyledBackgroundColor(R.color.cc_light_grey);
                if (item.getType().equals("preview")) {
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_preview_event_open));
                } else {
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_event_open));
                }
            } else {
                actionButton.setTextColor(context.getResources().getColor(R.color.app_button_text_color));
                actionButton.setStyledBackgroundColor(R.color.app_button_color);
                if (item.getType().equals("preview")) {
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_preview_event_download));
                } else {
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_event_download));
                }
            }

            if (showDivider) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }

            this.isDownloaded = isDownloaded;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (eventActionListener != null) {
                eventActionListener.openEvent(item, isDownloaded);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // The view type is itself the layout id, so it can be inflated directly without a lookup.
        View view = inflater.inflate(viewType, viewGroup, false);
        ViewHolder viewHolder;

        switch (viewType) {
            case R.layout.events_list_item:
                viewHolder = new ItemViewHolder(view, eventActionListener);
                break;
            case R.layout.events_list_header:
                viewHolder = new HeaderViewHolder(view);
                break;
            // Any other type, here the load-more spinner layout, gets a plain holder with nothing
            // to bind.
            default:
                viewHolder = new ViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Only headers and event rows are bound; the spinner row needs no data.
        if (viewHolder instanceof HeaderViewHolder) {
            // init format
            String format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMM yyyy");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
            Calendar calendar = (Calendar) data.get(position);
            ((HeaderViewHolder) viewHolder).title.setText(simpleDateFormat.format(calendar.getTime()));
        } else if (viewHolder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
            LightWeightEvent item = (LightWeightEvent) data.get(position);
            // For the last data row, position + 1 equals data.size(), which gets the spinner type
            // rather than a header, so the final event keeps its divider.
            boolean showBottomLine = true;
            // Hide the divider for the last item per section
            if (getItemViewType(position + 1) == R.layout.events_list_header) {
                showBottomLine = false;
            }
            // A null downloaded set short-circuits to not downloaded.
            itemViewHolder.bindView(item, downloadedEventOids != null && downloadedEventOids.contains(item.getOid()), showBottomLine);
        }
    }

    @Override
    public int getItemCount() {
        // If there are more events to load, we need to add +1 for the progress bar.
        int itemCount = 0;
        if (data != null) {
            itemCount = data.size();
        }
        if (hasMore) {
            itemCount = itemCount + 1;
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past data.size(), or every position when data is null, is the spinner
        // row; for example, with 10 data rows, position 10 is the spinner.
        return data == null || position > data.size() - 1 ? R.layout.sw_load_more_spinner : data.get(position) instanceof Calendar ? R.layout.events_list_header : R.layout.events_list_item;
    }

    public void setHasMore(boolean hasMore) {
        // Returning early on an unchanged value avoids inserting or removing a spinner row that
        // already exists or is already gone.
        if (this.hasMore == hasMore) {
            return;
        }
        this.hasMore = hasMore;
        // The spinner row is the last row: it is inserted or removed right after the data.
        if (hasMore) {
            // hasMore is already true here, so the count includes the spinner; with 10 data rows
            // the count is 11 and row 10 is inserted.
            notifyItemInserted(getItemCount() - 1);
        } else {
            // hasMore is already false here, so the count is just the data size, which is the
            // index the spinner held; with 10 data rows, row 10 is removed.
            notifyItemRemoved(getItemCount());
        }
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void swapData(List<Object> data) {
        // The list is kept as given and not copied, so later changes the caller makes appear only
        // after another notify.
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Rebinding all rows makes each button's colours and label follow the new download state.
     */
    public void swapDownloadedEvent(Set<String> downloadedEventOids) {
        this.downloadedEventOids = downloadedEventOids;
        notifyDataSetChanged();
    }

    public void setEventActionListener(IEventAction listener) {
        this.eventActionListener = listener;
    }

}
