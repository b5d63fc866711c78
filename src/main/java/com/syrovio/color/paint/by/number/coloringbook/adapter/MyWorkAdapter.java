/*
 * Lists the user's saved works as thumbnails. A progress view is shown when a work has some
 * progress, and the image is loaded by Glide from the work's file. Clicks are passed to the
 * fragment, together with the work, its holder and its position. setWorks replaces the list
 * reference and refreshes every row.
 */
package com.syrovio.color.paint.by.number.coloringbook.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.fragment.MyWorksFragment;
import com.syrovio.color.paint.by.number.coloringbook.model.Work;
import com.syrovio.color.paint.by.number.coloringbook.view.RoundProgressView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import com.bumptech.glide.request.RequestOptions;

import util.FilePathHelper;

import com.bumptech.glide.signature.MediaStoreSignature;

import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class MyWorkAdapter extends RecyclerView.Adapter<MyWorkAdapter.WorkItemViewHolder> {
    public Fragment fragment;
    public List<Work> works;

    /**
     * The adapter takes a MyWorksFragment but stores it as a plain Fragment. Clicks reach it only
     * when it implements OnWorkClickListener.
     */
    public MyWorkAdapter(MyWorksFragment fragment, List<Work> works) {
        this.fragment = fragment;
        this.works = works;
    }

    @Override
    public WorkItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.myworks_recycle_item, parent, false);
        return new WorkItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(WorkItemViewHolder holder, int position) {
        final Work work = works.get(position);

        // The transition name uses the work id, for example list_7, so the next screen can match
        // this thumbnail.
        ViewCompat.setTransitionName(holder.thumbnail, "list_" + work.getWorkId());

        // Both branches are needed, because a recycled row would otherwise keep the previous
        // work's progress. INVISIBLE keeps the view's space in the layout.
        if (work.getProgress() > 0) {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setProgress(work.getProgress());
        } else {
            holder.progressView.setVisibility(View.INVISIBLE);
        }

        // The signature follows the work's modification time so edited works are reloaded
        RequestOptions options = new RequestOptions()
                .priority(Priority.HIGH)
                .placeholder(R.drawable.ic_img_loading)
                .error(R.drawable.ic_img_loading)
                .signature(new MediaStoreSignature("png", work.getLastModified(), 1));

        // Disk caching is turned off, so each load reads the file again. The memory cache still
        // reuses a bitmap until the work's modification time, and with it the signature, changes.
        Glide.with(holder.itemView.getContext())
                .load(FilePathHelper.getWorkFile(holder.itemView.getContext(), work.getRawId()))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(options)
                .into(holder.thumbnail);

        // The position given to the listener is the one captured when the row was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (fragment instanceof OnWorkClickListener) {
                    ((OnWorkClickListener) fragment).onWorkClick(work, holder, position);
                }
            }
        });
    }

    /**
     * The list is held by reference, so the caller's later changes show up on the next refresh.
     */
    public void setWorks(List<Work> works) {
        this.works = works;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return works == null ? 0 : works.size();
    }

    public class WorkItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public RoundProgressView progressView;

        public WorkItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail_iv);
            progressView = itemView.findViewById(R.id.progress_view);
        }
    }

    public interface OnWorkClickListener {
        void onWorkClick(Work work, WorkItemViewHolder holder, int position);
    }
}
