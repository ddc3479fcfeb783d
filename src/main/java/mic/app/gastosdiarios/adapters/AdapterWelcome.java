/*
 * Pages a fixed list of fragments and tracks the instance the FragmentManager actually attached at
 * each position. instantiateItem records the fragment it gets back, which may be a restored
 * instance rather than the one in the list. destroyItem drops that record. getItem returns the
 * recorded instance when there is one, otherwise the list entry, and only the current page is
 * resumed.
 */
package mic.app.gastosdiarios.adapters;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressLint("UseSparseArrays")

public class AdapterWelcome extends FragmentPagerAdapter {

    private final List<Fragment> fragments;
    /**
     * Keyed by page position, it holds only the pages that have been instantiated and not yet
     * destroyed.
     */
    private final Map<Integer, Fragment> retainedFragments;

    public AdapterWelcome(FragmentManager fm, List<Fragment> fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
        this.retainedFragments = new HashMap<>();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The record is dropped before the superclass tears the page down.
        this.retainedFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (this.retainedFragments.containsKey(position)) {
            return Objects.requireNonNull(this.retainedFragments.get(position));
        }
        return fragments.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The superclass can return a fragment restored from the FragmentManager instead of
        // calling getItem, so the instance it returns is the one recorded.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        this.retainedFragments.put(position, fragment);
        return fragment;
    }
}
