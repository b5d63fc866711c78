/*
 * Shows every ColorPattern returned by ColorPattern.getAll as a HintPatternView and marks as
 * selected the one whose name equals selectedId. A click only reports the pattern's name to the
 * fragment through OnPatternSelectedListener. The highlight moves only when setSelectedId is
 * called, and that call then refreshes every row.
 */
package com.syrovio.color.paint.by.number.coloringbook.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.view.ColorPattern;
import com.syrovio.color.paint.by.number.coloringbook.view.HintPatternView;

import java.util.ArrayList;

public class HintPatternAdapter extends RecyclerView.Adapter<HintPatternAdapter.HintPatternHolder> {
    public Fragment fragment;
    /**
     * This holds the pattern name that onBindViewHolder compares against ColorPattern.getName.
     * While it is null, no row is selected.
     */
    public String selectedId;
    public ArrayList<ColorPattern> patterns;

    public HintPatternAdapter(Fragment fragment) {
        this.fragment = fragment;
        this.patterns = ColorPattern.getAll();
    }

    @NonNull
    @Override
    public HintPatternHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_hint_pattern, parent, false);
        return new HintPatternHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return patterns ==  null ? 0 : patterns.size();
    }

    @Override
    public void onBindViewHolder(@NonNull HintPatternHolder holder, int position) {
        ColorPattern pattern = patterns.get(position);
        // The cast requires the root of view_hint_pattern to be a HintPatternView.
        HintPatternView patternView = (HintPatternView) holder.itemView;
        patternView.setHintPattern(pattern);
        // Both branches set the state, because a recycled view would otherwise keep the selected
        // state from its previous pattern.
        if (pattern.getName().equals(selectedId)) {
            patternView.setSelected(true);
        } else {
            patternView.setSelected(false);
        }
        holder.itemView.setOnClickListener(v -> onPatternClick(pattern, v));
    }

    private void onPatternClick(ColorPattern pattern, View view) {
        if (fragment != null && fragment instanceof OnPatternSelectedListener) {
            ((OnPatternSelectedListener)fragment).onPatternSelected(pattern.getName());
        }
    }

    public void setSelectedId(String patternName) {
        // A null or empty name is ignored, so this method cannot clear the selection.
        if (TextUtils.isEmpty(patternName)) {
            return;
        }
        // Passing the current name again skips a full refresh.
        if (patternName.equals(selectedId)) {
            return;
        }
        selectedId = patternName;
        notifyDataSetChanged();
    }

    public class HintPatternHolder extends RecyclerView.ViewHolder {

        public HintPatternHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface OnPatternSelectedListener {
        void onPatternSelected(String patternName);
    }
}
