/*
 * Shows the current user's matches as a list, taking the data from a notification view model
 * rather than querying itself. onCreateView inflates the layout, starts a shimmer placeholder,
 * initialises the view model with the user id, builds the adapter and subscribes to the matches
 * LiveData. Each emitted list replaces the adapter's data, ends the shimmer on the first non-null
 * list and switches between the content and empty layouts. onResume re-initialises, schedules a
 * match refresh and registers the list with TimeTicker; onPause unregisters it.
 */
package com.talrivex.xcodedevelopers.Matches;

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


public class MatchesFragment extends Fragment {


    /**
     * Read at view creation and null when no user is logged in; checkAndInitViewModel tries again
     * on resume.
     */
    ParseUser parseUser;
    private RecyclerView recyclerViewMatchesView;
    LinearLayout linearLayoutMatchContent, linearLayoutMatchEmpty;
    private MatchesAdapter matchesAdapter;
    private ShimmerFrameLayout shimmerMatchesView;

    private AppNotificationViewModel notificationViewModel;
    private LiveData matchesLiveData;
    /**
     * Raw types; the observer bridges Object to List in its own onChanged.
     */
    private Observer matchesObserver;

    /**
     * Main-thread handler, used here only for the delayed refresh in onResume.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.matches_fragment, container, false);
        parseUser = ParseUser.getCurrentUser();

        shimmerMatchesView = view.findViewById(R.id.shimmerMatchesView);
        shimmerMatchesView.startShimmer();
        recyclerViewMatchesView = view.findViewById(R.id.recyclerViewMatchesView);
        linearLayoutMatchContent = view.findViewById(R.id.linearLayoutMatchContent);
        // Content starts visible and the empty layout hidden, so the empty message does not flash
        // before the first data arrives.
        linearLayoutMatchContent.setVisibility(View.VISIBLE);
        linearLayoutMatchEmpty = view.findViewById(R.id.linearLayoutMatchEmpty);
        linearLayoutMatchEmpty.setVisibility(View.GONE);

        // Created directly, so every call of onCreateView makes a fresh instance.
        notificationViewModel = new AppNotificationViewModel();
        if (parseUser != null) {
            notificationViewModel.init(parseUser.getObjectId());
        }

        // The adapter must exist before observeMatches, because the observer writes to it on each
        // emission.
        setupRecyclerView();
        observeMatches();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Undoes the register made in onResume.
        TimeTicker.getInstance().unregister(recyclerViewMatchesView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAndInitViewModel();
        // Retries the subscription only when the one made in onCreateView got no LiveData.
        if (matchesLiveData == null) {
            observeMatches();
        }
        // Asks the view model for fresh matches 300 ms after resuming rather than immediately.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (notificationViewModel != null) {
                    notificationViewModel.refreshMatches();
                }
            }
        }, 300);
        // Hands the list and adapter to TimeTicker while the fragment is resumed.
        TimeTicker.getInstance().register(recyclerViewMatchesView, matchesAdapter);
    }

    // ---------------------------------------------------
    // ✅ Init safety
    // ---------------------------------------------------
    private void checkAndInitViewModel() {
        // Picks up a user who logged in after the view was created; init then runs again on every
        // resume with the current id.
        if (parseUser == null) {
            parseUser = ParseUser.getCurrentUser();
        }
        if (parseUser != null && notificationViewModel != null) {
            notificationViewModel.init(parseUser.getObjectId());
        }
    }

    // ---------------------------------------------------
    // ✅ Observe Matches from App ViewModel
    // ---------------------------------------------------
    private void observeMatches() {
        matchesLiveData = notificationViewModel.getMatchLiveData();

        // Without LiveData no observer is attached, and the shimmer keeps running until a later
        // onResume succeeds.
        if (matchesLiveData == null) return;

        matchesObserver = new Observer() {
          // Typed handler; the raw onChanged(Object) below casts and forwards here.
          public void onChanged(List<ParseObject> list) {

              // A null list keeps the current adapter data but still updates the empty state
              // below.
              if (list != null) {

                  // hide shimmer view after first loading the data
                  if (shimmerMatchesView != null && shimmerMatchesView.isShimmerStarted()) {
                      // The isShimmerStarted check makes this run once: after the first non-null
                      // list the shimmer is stopped and later emissions skip it.
                      shimmerMatchesView.stopShimmer();
                      shimmerMatchesView.setVisibility(View.GONE);
                      recyclerViewMatchesView.setVisibility(View.VISIBLE);
                  }

                  // Update matches list
                  matchesAdapter.updateDataSet(list);
              }
              // Runs after every emission, so the empty layout appears whenever the adapter ends
              // up with zero rows.
              updateEmptyState();
          }

          @Override
          public void onChanged(Object o) {
              onChanged((List) o);
          }
        };

        // Bound to the view lifecycle owner, so the observer is removed when the view is
        // destroyed; a new onCreateView subscribes again.
        matchesLiveData.observe(getViewLifecycleOwner(), matchesObserver);
    }

    // ---------------------------------------------------
    // ✅ Setup RecyclerView (initial render)
    // ---------------------------------------------------
    private void setupRecyclerView() {
        // Starts with no data; getItemCount treats null as zero rows until the first emission.
        matchesAdapter = new MatchesAdapter(null);
        // Tells RecyclerView that item changes do not resize the list view itself.
        recyclerViewMatchesView.setHasFixedSize(true);
        recyclerViewMatchesView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewMatchesView.setAdapter(matchesAdapter);

        matchesAdapter.setOnItemClickListener(new MatchesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ParseObject parseObject, int position) {
                // Converts the clicked record again to read the matched user id, which
                // ProfileActivity receives as the user_uid extra.
                MatchesClass computeMatches = ParseUtilities.toObjectSafely(parseObject, MatchesClass.class);
                // go to the profile
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("user_uid", computeMatches.getUser_matches());
                startActivity(intent);
            }
        });
    }

    private void updateEmptyState() {
        // A missing adapter counts as having no data.
        boolean hasData = matchesAdapter != null && matchesAdapter.getItemCount() > 0;
        linearLayoutMatchContent.setVisibility(hasData ? View.VISIBLE : View.GONE);
        linearLayoutMatchEmpty.setVisibility(hasData ? View.GONE : View.VISIBLE);
    }

}
