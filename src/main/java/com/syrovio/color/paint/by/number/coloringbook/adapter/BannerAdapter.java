/*
 * Supplies a RecyclerView with three identical banner rows, each inflated from the same layout.
 * Binding does nothing, so every row shows the layout exactly as inflated, and no data is held.
 */
package com.syrovio.color.paint.by.number.coloringbook.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.color.paint.by.number.coloringbook.R;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerHolder> {

    public class BannerHolder extends RecyclerView.ViewHolder{

        /**
         * Looked up once when the holder is built, so callers can reach the background view
         * without searching the row again.
         */
        public View bannerBg;

        public BannerHolder(View itemView)
        {
            super(itemView);
            bannerBg = itemView.findViewById(R.id.banner_bg);
        }
    };


    @Override
    public void onBindViewHolder(@NonNull BannerHolder holder, int position) {
        return;
    }

    @NonNull
    @Override
    public BannerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_banner_item, parent, false);

        return new BannerHolder(view);
    }

    @Override
    public int getItemCount() {
        // The count is fixed, because the adapter holds no list.
        return 3;
    }

}
