/*
 * Pages through library categories, creating one LibraryFragment per category from its tag and
 * using its title as the tab title. setCategories swaps in a new list and tells the pager to
 * refresh. setPrimaryItem records the fragment currently shown, so the host can reach it through
 * getPrimaryFragment.
 */
package com.syrovio.color.paint.by.number.coloringbook.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syrovio.color.paint.by.number.coloringbook.fragment.LibraryFragment;
import com.syrovio.color.paint.by.number.coloringbook.model.CategoryModel;

import java.util.ArrayList;

public class LibraryHostPagerAdapter extends FragmentStatePagerAdapter {

    public Fragment primaryFragment = null;
    /**
     * The list is held by reference, not copied. When it is null, the pager has no pages.
     */
    public ArrayList<CategoryModel> categories;

    public LibraryHostPagerAdapter(@NonNull FragmentManager fm, ArrayList<CategoryModel> categories) {
        super(fm);
        this.categories = categories;
    }

    public void setCategories(ArrayList<CategoryModel> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        if (object instanceof Fragment) {
            // This stays null until the pager first reports a primary page, and it changes with
            // every later report.
            this.primaryFragment = (Fragment) object;
        }
    }

    public Fragment getPrimaryFragment() {
        return primaryFragment;
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The new fragment receives only the category's tag.
        return LibraryFragment.newInstance(categories.get(position).getTag());
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).getTitle();
    }

}
