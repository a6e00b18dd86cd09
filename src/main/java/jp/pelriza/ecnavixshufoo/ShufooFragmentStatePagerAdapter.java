/*
 * Supplies a ViewPager with pages as Fragments. It keeps by position the live fragment of each
 * page and the saved state of each page that was removed, so a page re-created at the same
 * position starts from its saved state. instantiateItem and destroyItem queue adds and removes on
 * one shared transaction, which finishUpdate commits and runs. saveState and restoreState carry
 * both lists across process recreation in a Bundle.
 */
package jp.pelriza.ecnavixshufoo;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.util.Logger;

/**
 * A version of {@link FragmentPagerAdapter} that uses a
 * Bundle to store the state of Fragments and therefore can handle arbitrarily
 * large numbers of pages.
 */
public abstract class ShufooFragmentStatePagerAdapter extends PagerAdapter{
    private static final String TAG = "Shufoo";
    private final FragmentManager mFragmentManager;
    /**
     * Opened lazily by instantiateItem or destroyItem, and committed and cleared in finishUpdate.
     * Each pager update therefore uses one transaction.
     */
    private FragmentTransaction mCurTransaction = null;

    /**
     * Indexed by page position. A null entry means no state was saved for that position.
     */
    private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();

    /**
     * Indexed by page position. A null slot means the page is not instantiated right now.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

    private Fragment mCurrentPrimaryItem = null;

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Returns null both for a position past the end and for a page that has been destroyed.
     */
    public Fragment getFragmentAt(int position) {
        if(mFragments != null && mFragments.size() > position) {
            return mFragments.get(position);
        } else {
            return null;
        }
    }

    public ShufooFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returning the cached fragment keeps the same fragment from being added to the container
        // twice.
        if(mFragments.size() > position) {
            Fragment currentFragment = mFragments.get(position);
            if(currentFragment != null) {
                return currentFragment;
            }
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        Fragment fragment = getItem(position);
        Logger.debug("Adding item =" + position + ": fragment =" + fragment);
        if (mSavedState.size() > position) {
            Fragment.SavedState savedState = mSavedState.get(position);
            if (savedState != null) {
                fragment.setInitialSavedState(savedState);
            }
        }
        // Pads the list so the position is a valid index. For example, with size 1 and position 3,
        // nulls are added at 1, 2 and 3, and then slot 3 is set.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        // A new page keeps its menu hidden until setPrimaryItem picks it.
        fragment.setMenuVisibility(false);
        mFragments.set(position, fragment);
        mCurTransaction.add(container.getId(), fragment);

        return fragment;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Logger.debug("Removing item =" + position  + ": fragment =" + fragment + " view =" + fragment.getView());

        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        // The state is stored under the page's position, so a later instantiateItem for that
        // position restores it into the new fragment.
        mSavedState.set(position, mFragmentManager.saveFragmentInstanceState(fragment));
        mFragments.set(position, null);

        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
            }
            if (fragment != null) {
                //このfragmentが選択された場合メニューを表示する
                fragment.setMenuVisibility(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // commitAllowingStateLoss lets the commit happen even after the activity state has
            // been saved. Running pending transactions right away gives the added fragments their
            // views before the pager calls isViewFromObject.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment)object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        // saveState returns null when there is neither saved state nor a live fragment.
        if (mSavedState.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[mSavedState.size()];
            mSavedState.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        for (int i=0; i<mFragments.size(); i++) {
            Fragment f = mFragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                // A live fragment is stored under "f" plus its position. For example, pages at 0
                // and 2 give the keys "f0" and "f2".
                String key = "f" + i;
                mFragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // Both lists are rebuilt from the bundle, dropping whatever the adapter held before.
            mSavedState.clear();
            mFragments.clear();
            if (fss != null) {
                for (int i=0; i<fss.length; i++) {
                    mSavedState.add((Fragment.SavedState)fss[i]);
                }
            }
            Iterable<String> keys = bundle.keySet();
            for (String key: keys) {
                // Only fragment keys start with "f"; "states" does not. The number after the
                // prefix is the position, so "f12" restores into slot 12, with any gaps padded
                // with nulls.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = mFragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (mFragments.size() <= index) {
                            mFragments.add(null);
                        }
                        f.setMenuVisibility(false);
                        mFragments.set(index, f);
                    } else {
                        Log.w(TAG, "Bad fragment at key " + key);
                    }
                }
            }
        }
    }

}
