/*
 * Builds a scrolling list of daily pages that mixes month headers, a "today" entry and ordinary
 * day entries, picking the row kind from each DailyItem's flags. setItems copies the given items
 * into the adapter's own list and refreshes all rows. getItemViewType maps each item to a type,
 * and onCreateViewHolder inflates the matching layout. onBindViewHolder fills that layout and
 * sends clicks to the hosting fragment when it implements OnPageClickListener. The today holder is
 * kept when it is created, so setRemainTime can change its countdown text without a rebind.
 */
package com.syrovio.color.paint.by.number.coloringbook.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.model.DailyItem;
import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;
import com.syrovio.color.paint.by.number.coloringbook.model.Work;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import com.bumptech.glide.request.RequestOptions;

import util.FilePathHelper;

import com.bumptech.glide.signature.MediaStoreSignature;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class DailyAdapter extends RecyclerView.Adapter{

    /**
     * The adapter owns this list. setItems clears it and refills it, so it never becomes the
     * caller's list.
     */
    public List<DailyItem> items = new ArrayList<>();
    public Fragment fragment;
    // Kept so the remaining time of today's page can be updated later
    public DailyContentTodayViewHolder todayViewHolder;
    /**
     * These are the month names of the default locale, numbered from 0 as
     * DateFormatSymbols.getMonths returns them. Because of that, item.month must be 0-based: 0
     * gives January and 11 gives December.
     */
    public String[] monthNames;
    /**
     * These values are returned by getItemViewType and matched again in onCreateViewHolder, so the
     * two methods must keep them in step.
     */
    public static int TYPE_NORMAL = 1;
    public static int TYPE_TODAY = 2;
    public static int TYPE_HEADER = 0;

    public DailyAdapter(Fragment fragment) {
        this.fragment = fragment;
        DateFormatSymbols symbols = new DateFormatSymbols();
        monthNames = symbols.getMonths();
    }

    public void setItems(List<DailyItem> items) {
        this.items.clear();
        // A null or empty list leaves the adapter empty, so no rows are shown.
        if (items != null && items.size() > 0) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setRemainTime(String time) {
        // Nothing happens until a today row has been created. The text goes to whichever today
        // holder was created most recently.
        if (todayViewHolder != null) {
            todayViewHolder.remainTimeText.setText(time);
        }
    }


    public class DailyContentNormalViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView dateText;

        public DailyContentNormalViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.daily_item_iv);
            dateText = itemView.findViewById(R.id.date_tv);

        }
    }

    public class DailyContentTodayViewHolder extends RecyclerView.ViewHolder {
        public ImageView todayImage;
        public TextView remainTimeText;

        public DailyContentTodayViewHolder(@NonNull View itemView) {
            super(itemView);
            todayImage = itemView.findViewById(R.id.todayIv);
            remainTimeText = itemView.findViewById(R.id.remainTimeTv);
        }
    }

    public class DailyHeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView monthText;

        public DailyHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            monthText = itemView.findViewById(R.id.monthTv);
        }

    }


    @Override
    public int getItemViewType(int position) {
        if (items == null || items.size() == 0) {
            // This branch can only be reached while the list is empty.
            return super.getItemViewType(position);
        } else {
            DailyItem item = items.get(position);
            // The header flag is checked first, so an item flagged both header and today is shown
            // as a header.
            return item.isHeader ? TYPE_HEADER : (item.isToday ? TYPE_TODAY : TYPE_NORMAL);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder == null)
            return;

        DailyItem item = items.get(position);
        // Headers return early, so they get no click listener.
        if (holder instanceof DailyHeaderViewHolder) {
            ((DailyHeaderViewHolder)holder).monthText.setText(monthNames[item.month]);
            return;
        } else if (holder instanceof DailyContentNormalViewHolder) {
            ((DailyContentNormalViewHolder)holder).dateText.setText("" + item.day);
            loadThumbnail(item, ((DailyContentNormalViewHolder)holder).thumbnail);
        } else if (holder instanceof DailyContentTodayViewHolder) {
            loadThumbnail(item, ((DailyContentTodayViewHolder)holder).todayImage);
        }

        // The index given to the listener is the position captured at bind time.
        holder.itemView.setOnClickListener(v -> onItemClick(item, position, v));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        if (viewType == TYPE_TODAY) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_daily_item_content_today, parent, false);
            // The holder is stored so setRemainTime can reach it. If another today holder is
            // created later, it replaces this one.
            todayViewHolder = new DailyContentTodayViewHolder(view);
            return todayViewHolder;
        } else if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_daily_item_header, parent, false);
            return new DailyHeaderViewHolder(view);
        } else if (viewType == TYPE_NORMAL) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_daily_item_content_normal, parent, false);
            return new DailyContentNormalViewHolder(view);
        } else {
            return null;
        }

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    public interface OnPageClickListener {
        void onPageClick(RemotePageItem remotePageItem, int index);
    }

    private void onItemClick(DailyItem item, int index, View view) {
        // A click is dropped when the fragment does not implement OnPageClickListener.
        if (fragment instanceof OnPageClickListener) {
            ((OnPageClickListener) fragment).onPageClick(item.remotePageItem, index);
        }
    }

    /**
     * Chooses the image source in this order: the saved work file, then the bundled asset, then
     * the remote thumbnail.
     */
    public final void loadThumbnail(DailyItem item, ImageView imageView) {
        RemotePageItem remotePageItem = item.remotePageItem;
        // The name has the form "list_" plus the raw id, for example list_42. This is the same
        // form PageListAdapter uses, so a shared-element transition can pair the views.
        ViewCompat.setTransitionName(imageView, "list_" + remotePageItem.getRawId());

        Work work = remotePageItem.getWork();

        // The same loading drawable serves as both placeholder and error image for all three
        // sources.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_img_loading)
                .error(R.drawable.ic_img_loading);

        if (work != null) {
            // The signature follows the work's modification time so edited works are reloaded
            options.priority(Priority.HIGH)
                    .signature(new MediaStoreSignature("png", work.getLastModified(), 1));
            Glide.with(fragment)
                    .load(FilePathHelper.getWorkFile(imageView.getContext(), work.getRawId()))
                    .apply(options)
                    .into(imageView);
        } else if (remotePageItem.isBuildIn()) {
            // Built-in pages are read from the app's assets as build_in_pages/<rawId>.png.
            Uri uri = Uri.parse("file:///android_asset/build_in_pages/" + remotePageItem.getRawId() + ".png");
            Glide.with(fragment)
                    .load(uri)
                    .apply(options)
                    .into(imageView);
        } else {
            // Remote thumbnails are decoded as RGB_565, which takes 2 bytes per pixel instead of
            // 4. Only the downloaded source data is kept in the disk cache.
            options.format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA);

            Glide.with(fragment)
                    .load(remotePageItem.getThumb())
                    .apply(options)
                    .into(imageView);
        }
    }
}
