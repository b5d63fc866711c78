/*
 * Pages between two tabs of the user's works. Each tab is a MyWorksFragment created with a key,
 * and its title comes from the string resource of the same name. setPrimaryItem keeps the fragment
 * currently shown, so the host can reach it through getPrimaryFragment.
 */
package com.syrovio.color.paint.by.number.coloringbook.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syrovio.color.paint.by.number.coloringbook.fragment.MyWorksFragment;

public class MyWorksPagerAdapter extends FragmentStatePagerAdapter {

    // Each key is also the name of the string resource used as the tab title
    public String[] tabKeys = {"unfinished", "completed"};
    public Context context;
    public Fragment primaryFragment = null;

    public MyWorksPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        if (object instanceof Fragment) {
            // This stays null until the pager first shows a page.
            this.primaryFragment = (Fragment) object;
        }
    }

    public Fragment getPrimaryFragment() {
        return primaryFragment;
    }

    @Override
    public int getCount() {
        return tabKeys == null ? 0 : tabKeys.length;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // For example, position 1 creates a fragment for "completed".
        return MyWorksFragment.newInstance(tabKeys[position]);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // getIdentifier returns 0 when no string with that name exists, and getString then throws
        // Resources.NotFoundException.
        int titleResId = context.getResources().getIdentifier(tabKeys[position], "string", context.getPackageName());
        return context.getString(titleResId);
    }
}
