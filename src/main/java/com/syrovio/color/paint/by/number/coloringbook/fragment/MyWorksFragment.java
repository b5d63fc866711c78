/*
 * Each instance reads its tab key from its arguments in onCreate and builds a grid RecyclerView in
 * code. It observes the works list of a WorkViewModel scoped to this fragment for as long as its
 * view lives. Each update is filtered by progress down to this tab's works before it reaches the
 * adapter. A tap hands the work to the host activity to open.
 */
package com.syrovio.color.paint.by.number.coloringbook.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.adapter.MyWorkAdapter;
import com.syrovio.color.paint.by.number.coloringbook.model.Work;
import com.syrovio.color.paint.by.number.coloringbook.viewmodel.WorkViewModel;

import java.util.ArrayList;

import host.HostActivity;

/**
 * One tab of the user's works: the unfinished or the completed ones, as a grid. A tap opens the
 * work's preview.
 */
public class MyWorksFragment extends Fragment implements MyWorkAdapter.OnWorkClickListener {
    /**
     * Any other key, null included, makes the tab show the works below 100.
     */
    public static final String TAB_COMPLETED = "completed";

    public MyWorkAdapter adapter;
    /** "unfinished" or "completed" */
    public String tabKey;

    public static MyWorksFragment newInstance(String tabKey) {
        Bundle args = new Bundle();
        args.putString("args_tab_key", tabKey);
        MyWorksFragment fragment = new MyWorksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, so the fragment has to be made through newInstance.
        tabKey = getArguments().getString("args_tab_key");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        // The column count comes from a resource integer, so it can differ between configurations.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                getResources().getInteger(R.integer.list_page_line_recycle_grid_num)));
        // A new adapter is made for each view, and the observer below goes through this field, so
        // updates reach the current grid.
        adapter = new MyWorkAdapter(this, null);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observing with the view's lifecycle owner stops updates when the view is destroyed and
        // avoids stacking observers when the view is recreated.
        ViewModelProviders.of(this).get(WorkViewModel.class).getWorksLiveData()
                .observe(getViewLifecycleOwner(), works -> adapter.setWorks(filter(works)));
    }

    /**
     * The works of this tab: those at 100% on the completed tab, the others on the unfinished one.
     */
    private ArrayList<Work> filter(ArrayList<Work> works) {
        ArrayList<Work> tabWorks = new ArrayList<>();
        // A null list gives an empty tab.
        if (works != null) {
            for (Work work : works) {
                // Comparing the two booleans keeps a work when its completeness matches the tab. A
                // work at 100 passes only on the completed tab; one at 40 passes only on the other
                // tab.
                if ((work.getProgress() == 100) == TAB_COMPLETED.equals(tabKey)) {
                    tabWorks.add(work);
                }
            }
        }
        return tabWorks;
    }

    @Override
    public void onWorkClick(Work work, MyWorkAdapter.WorkItemViewHolder holder, int position) {
        // Outside a HostActivity the tap does nothing; otherwise the position and the thumbnail
        // view go along, with "myworks" as the source.
        if (getActivity() instanceof HostActivity) {
            ((HostActivity) getActivity()).showCompletedWork(this, work.getWorkId(), "myworks", position, holder.thumbnail);
        }
    }
}
