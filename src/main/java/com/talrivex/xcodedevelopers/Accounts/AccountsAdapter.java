package com.talrivex.xcodedevelopers.Accounts;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.talrivex.xcodedevelopers.Favorite.FavoritesFragment;
import com.talrivex.xcodedevelopers.Likes.LikesFragment;
import com.talrivex.xcodedevelopers.Loves.LovesFragment;
import com.talrivex.xcodedevelopers.Matches.MatchesFragment;
import com.talrivex.xcodedevelopers.Visitors.VisitorsFragment;

/**
 * Pages of the activity hub. The order must match AccountsActivity.configureTab, applyTabShow and
 * tabKeyForPosition: matches, likes, visits, favorites, loves (super-likes received).
 */
public class AccountsAdapter extends FragmentStateAdapter {

    private static final int PAGE_COUNT = 5;

    public AccountsAdapter(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                return new LikesFragment();
            case 2:
                return new VisitorsFragment();
            case 3:
                return new FavoritesFragment();
            case 4:
                return new LovesFragment();
            case 0:
            default:
                return new MatchesFragment();
        }
    }

    @Override
    public int getItemCount() {
        return PAGE_COUNT;
    }
}
