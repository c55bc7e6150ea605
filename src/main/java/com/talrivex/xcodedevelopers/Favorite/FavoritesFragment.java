/*
 * Shows the signed-in user's favorites, with a shimmer placeholder while loading and an
 * empty-state layout when the list has no items. onCreateView binds the views and creates an
 * AppNotificationViewModel, initialised with the current Parse user's object id. It then sets up
 * the adapter and subscribes to the view model's favorites and loading LiveData for the life of
 * the view. Each favorites update goes to the adapter and then decides whether the content layout
 * or the empty layout is shown. onResume re-initialises the view model, schedules a refresh 300 ms
 * later and registers the list with TimeTicker, and onPause unregisters it.
 */
package com.talrivex.xcodedevelopers.Favorite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Extra.TimeTicker;
import com.talrivex.xcodedevelopers.Main.AppNotificationViewModel;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.Profile.ProfileActivity;
import com.talrivex.xcodedevelopers.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;


public class FavoritesFragment extends Fragment {
    ParseUser parseUser;
    LinearLayout linearLayoutFavoritesContent;
    LinearLayout linearLayoutFavoritesEmpty;
    private ShimmerFrameLayout shimmerFavoritesView;
    private RecyclerView recyclerViewFavoritesView;
    private AppNotificationViewModel notificationViewModel;
    /**
     * Kept as a field so onResume can tell whether observeFavorites already subscribed; it stays
     * null when the view model hands back no LiveData.
     */
    private LiveData favoritesLiveData;
    private Observer favoritesObserver;
    private FavoritesAdapter favoritesAdapter;
    /**
     * Bound to the main looper, so the delayed refresh posted in onResume runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    public FavoritesFragment() {}

    /**
     * Fills parseUser from the current Parse session if it is still null, then re-initialises the
     * view model with that user's object id; does nothing when either the user or the view model
     * is missing.
     */
    private void checkAndInitViewModel() {
        if (parseUser == null) {
            parseUser = ParseUser.getCurrentUser();
        }
        if (parseUser != null && notificationViewModel != null) {
            notificationViewModel.init(parseUser.getObjectId());
        }
    }

    // Static entry point that forwards a loading-state change to the fragment.
    public static void dispatchLoadingChanged(FavoritesFragment fragment, Boolean loading) {
        fragment.onLoadingChanged(loading);
    }

    /**
     * A null value counts as "not loading". Each branch checks
     * shimmerFavoritesView.isShimmerStarted() first, so receiving the same state twice does not
     * toggle the views again.
     */
    private void onLoadingChanged(Boolean loading) {
        if (loading != null && loading) {
            if (shimmerFavoritesView != null && !shimmerFavoritesView.isShimmerStarted()) {
                shimmerFavoritesView.setVisibility(View.VISIBLE);
                shimmerFavoritesView.startShimmer();
                recyclerViewFavoritesView.setVisibility(View.GONE);
            }
        } else if (shimmerFavoritesView != null && shimmerFavoritesView.isShimmerStarted()) {
            shimmerFavoritesView.stopShimmer();
            shimmerFavoritesView.setVisibility(View.GONE);
            recyclerViewFavoritesView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Subscribes with getViewLifecycleOwner(), so it may only run while the fragment has a view
     * (from onCreateView on), and the observers are dropped when that view is destroyed.
     */
    private void observeFavorites() {
        favoritesLiveData = notificationViewModel.getFavoritesLiveData();
        if (favoritesLiveData != null) {
            favoritesObserver = new Observer() {
                // Typed handler reached through the raw onChanged below; a null list leaves the
                // adapter untouched but still recomputes the empty state.
                public void onChanged(List<ParseObject> data) {
                    if (data != null) {
                        // Data arriving also ends the loading display, using the same
                        // started-shimmer guard as onLoadingChanged, even if the loading LiveData
                        // has not reported false yet.
                        if (shimmerFavoritesView != null && shimmerFavoritesView.isShimmerStarted()) {
                            shimmerFavoritesView.stopShimmer();
                            shimmerFavoritesView.setVisibility(View.GONE);
                            recyclerViewFavoritesView.setVisibility(View.VISIBLE);
                        }
                        favoritesAdapter.updateDataSet(data);
                    }
                    updateEmptyState();
                }

                @Override
                public void onChanged(Object data) {
                    // A value that is not a List would throw ClassCastException here.
                    onChanged((List) data);
                }
            };
            favoritesLiveData.observe(getViewLifecycleOwner(), favoritesObserver);
        }
        LiveData favoritesIsLoading = notificationViewModel.getFavoritesIsLoading();
        if (favoritesIsLoading != null) {
            // Loading values are cast to Boolean and passed through dispatchLoadingChanged, where
            // null counts as not loading.
            favoritesIsLoading.observe(getViewLifecycleOwner(), v -> dispatchLoadingChanged(this, (Boolean) v));
        }
    }
    private void setupRecyclerView() {
        favoritesAdapter = new FavoritesAdapter(null);
        recyclerViewFavoritesView.setHasFixedSize(true);
        recyclerViewFavoritesView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewFavoritesView.setAdapter(favoritesAdapter);
        favoritesAdapter.setOnItemClickListener(new FavoritesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ParseObject parseObject, int position) {
                // Converts the clicked row to FavoritesClass and opens ProfileActivity for the
                // favorited user, passed as the "user_uid" extra.
                FavoritesClass obj = ParseUtilities.toObjectSafely(parseObject, FavoritesClass.class);
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("user_uid", obj.getUser_favorite());
                startActivity(intent);
            }
        });
    }
    private void updateEmptyState() {
        // A null adapter or zero items counts as empty; exactly one of the two layouts ends up
        // visible.
        boolean hasFavorites = favoritesAdapter != null && favoritesAdapter.getItemCount() > 0;
        linearLayoutFavoritesContent.setVisibility(hasFavorites ? View.VISIBLE : View.GONE);
        linearLayoutFavoritesEmpty.setVisibility(hasFavorites ? View.GONE : View.VISIBLE);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorites_fragment, container, false);
        shimmerFavoritesView = view.findViewById(R.id.shimmerFavoritesView);
        // The shimmer starts at once, so a later onLoadingChanged(true) finds it already started
        // and does nothing, while data or a false loading value hides it.
        shimmerFavoritesView.startShimmer();
        recyclerViewFavoritesView = view.findViewById(R.id.recyclerViewFavoritesView);
        parseUser = ParseUser.getCurrentUser();
        linearLayoutFavoritesContent = view.findViewById(R.id.linearLayoutFavoritesContent);
        // Content shows and the empty layout hides until the first favorites update calls
        // updateEmptyState.
        linearLayoutFavoritesContent.setVisibility(View.VISIBLE);
        linearLayoutFavoritesEmpty = view.findViewById(R.id.linearLayoutFavoritesEmpty);
        linearLayoutFavoritesEmpty.setVisibility(View.GONE);
        notificationViewModel = new AppNotificationViewModel();
        if (parseUser != null) {
            // Skipped when nobody is signed in; checkAndInitViewModel in onResume tries again.
            notificationViewModel.init(parseUser.getObjectId());
        }
        setupRecyclerView();
        observeFavorites();
        return view;
    }
    @Override
    public void onPause() {
        TimeTicker.getInstance().unregister(recyclerViewFavoritesView);
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        checkAndInitViewModel();
        // Still null means observeFavorites found no LiveData earlier, so subscribing is attempted
        // again.
        if (favoritesLiveData == null) {
            observeFavorites();
        }
        // The refresh waits 300 ms and re-checks the view model, since the fragment may have
        // changed by the time it runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (notificationViewModel != null) {
                    notificationViewModel.refreshFavorites();
                }
            }
        }, 300L);
        // Pairs with the unregister in onPause, so the list is only registered with TimeTicker
        // while the fragment is resumed.
        TimeTicker.getInstance().register(recyclerViewFavoritesView, favoritesAdapter);
    }
}
