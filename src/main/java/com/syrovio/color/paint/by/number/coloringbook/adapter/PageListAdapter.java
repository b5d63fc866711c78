/*
 * Shows coloring pages as thumbnails, with a play icon on pages that are locked unless
 * lockDisabled is set. Each thumbnail is loaded from the first source available: the saved work
 * file, then the bundled asset, then the remote thumbnail. Clicks are passed to the fragment, with
 * the item, holder and position, when it implements OnPageItemClickListener. setPages replaces the
 * list reference and refreshes every row.
 */
package com.syrovio.color.paint.by.number.coloringbook.adapter;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;
import com.syrovio.color.paint.by.number.coloringbook.model.Work;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import com.bumptech.glide.request.RequestOptions;

import util.FilePathHelper;

import com.bumptech.glide.signature.MediaStoreSignature;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class PageListAdapter extends RecyclerView.Adapter<PageListAdapter.ColorPageItemViewHolder> {

    public Fragment fragment;
    public List<RemotePageItem> pages;
    /**
     * When true, locked pages show no play icon. Binding reads this flag, so a change takes effect
     * on the next refresh.
     */
    public boolean lockDisabled = false;

    public PageListAdapter(Fragment fragment, List<RemotePageItem> pages) {
        this.fragment = fragment;
        this.pages = pages;
    }

    /**
     * The return values of the option chains are discarded. RequestOptions changes itself and
     * returns itself, so options still carries those settings.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull ColorPageItemViewHolder holder, int position) {
        final RemotePageItem item = pages.get(position);

        // The transition name has the form "list_" plus the raw id, matching the form DailyAdapter
        // uses for the same page.
        ViewCompat.setTransitionName(holder.thumbnail, "list_" + item.getRawId());

        Work work = item.getWork();

        // The icon is set in both branches, so a recycled row never keeps the previous page's
        // icon.
        if (item.isLock() && !lockDisabled) {
            holder.playIcon.setVisibility(View.VISIBLE);
        } else {
            holder.playIcon.setVisibility(View.GONE);
        }

        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_img_loading)
                .error(R.drawable.ic_img_loading);

        // A saved work takes precedence, so a page the user has started shows their colored
        // version. The signature follows the modification time, so the image reloads after each
        // edit.
        if (work != null) {
            // The signature follows the work's modification time so edited works are reloaded
            options.priority(Priority.HIGH)
                    .signature(new MediaStoreSignature("png", work.getLastModified(), 1));
            Glide.with(fragment)
                    .load(FilePathHelper.getWorkFile(holder.itemView.getContext(), work.getRawId()))
                    .apply(options)
                    .into(holder.thumbnail);
        } else if (item.isBuildIn()) {
            // Built-in pages are read from assets as build_in_pages/<rawId>.png.
            Uri uri = Uri.parse("file:///android_asset/build_in_pages/" + item.getRawId() + ".png");
            Glide.with(fragment)
                    .load(uri)
                    .apply(options)
                    .into(holder.thumbnail);
        } else {
            // Remote thumbnails are decoded as RGB_565 to halve the memory per pixel. Only the
            // downloaded source data is kept in the disk cache.
            options.format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA);

            Glide.with(fragment)
                    .load(item.getThumb())
                    .apply(options)
                    .into(holder.thumbnail);
        }

        // The position given to the listener is the one captured at bind time.
        holder.itemView.setOnClickListener(v -> onPageClick(item, holder, position, v));
    }

    @NonNull
    @Override
    public ColorPageItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_recycle_item, parent, false);
        return new ColorPageItemViewHolder(v);
    }

    public void setPages(List<RemotePageItem> items) {
        // The list is kept by reference, not copied. A null list shows no rows.
        pages = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return pages == null ? 0 : pages.size();
    }

    public class ColorPageItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public View playIcon;

        public ColorPageItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail_iv);
            playIcon = itemView.findViewById(R.id.play_iv);
        }
    }

    public interface OnPageItemClickListener {
        void onPageItemClick(RemotePageItem item, ColorPageItemViewHolder viewHolder, int position);
    }

    private void onPageClick(RemotePageItem item, ColorPageItemViewHolder viewHolder, int position, View view) {
        // A click is dropped when the fragment does not implement OnPageItemClickListener.
        if (fragment instanceof OnPageItemClickListener) {
            ((OnPageItemClickListener) fragment).onPageItemClick(item, viewHolder, position);
        }
    }

}
