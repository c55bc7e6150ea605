/*
 * Shows the current user's visitors in a list, with a shimmer placeholder while they load and an
 * empty panel when there are none. onCreateView finds the views, creates AppNotificationViewModel,
 * initialises it with the user's object id, builds the adapter, and then observes the visits and
 * loading LiveData for the view's lifetime. On resume it initialises again, observes only if that
 * has not started yet, asks for a refresh 300 ms later, and registers the list with TimeTicker. On
 * pause it unregisters the list. Tapping a row opens ProfileActivity for that visitor.
 */
package com.talrivex.xcodedevelopers.Visitors;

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


public class VisitorsFragment extends Fragment {
    private ShimmerFrameLayout shimmerVisitorsView;
    private RecyclerView recyclerViewVisitsView;
    ParseUser parseUser;
    LinearLayout linearLayoutVisitorsEmpty;
    LinearLayout linearLayoutVisitorsContent;
    /**
     * Bound to the main looper, so the delayed refresh runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppNotificationViewModel notificationViewModel;
    private VisitorsAdapter visitorsAdapter;
    /**
     * It stays null until getVisitsLiveData returns a value, and onResume uses that to decide
     * whether to start observing.
     */
    private LiveData visitsLiveData;
    private Observer visitsObserver;


    public VisitorsFragment() {
        // Required empty public constructor
    }
    /**
     * Fetches the current user if none is held yet. It calls init each time both the user and the
     * view model exist, so init runs again on every resume with the same id.
     */
    private void checkAndInitViewModel(){
        if (parseUser == null) {
            parseUser = ParseUser.getCurrentUser();
        }
        if (parseUser != null && notificationViewModel != null) {
            notificationViewModel.init(parseUser.getObjectId());
        }
    }
    private void updateVisitsLoading(Boolean isLoading) {
        // A null value counts as not loading. Each branch acts only when the shimmer state would
        // change, so a repeated true or false does nothing.
        if (isLoading != null && isLoading) {
            if (shimmerVisitorsView != null && !shimmerVisitorsView.isShimmerStarted()) {
                shimmerVisitorsView.setVisibility(View.VISIBLE);
                shimmerVisitorsView.startShimmer();
                recyclerViewVisitsView.setVisibility(View.GONE);
            }
        } else {
            if (shimmerVisitorsView != null && shimmerVisitorsView.isShimmerStarted()) {
                shimmerVisitorsView.stopShimmer();
                shimmerVisitorsView.setVisibility(View.GONE);
                recyclerViewVisitsView.setVisibility(View.VISIBLE);
            }
        }
    }
    private void observeVisits() {
        visitsLiveData = notificationViewModel.getVisitsLiveData();
        if (visitsLiveData != null) {
            visitsObserver = new Observer() {
                // A null list keeps the current rows and only updates the empty state. A non-null
                // list also stops the shimmer, even if the loading flag has not cleared yet, so
                // the rows become visible.
                public void onChanged(List<ParseObject> visits) {
                    if (visits == null) {
                        updateEmptyState();
                        return;
                    }
                    if (shimmerVisitorsView != null && shimmerVisitorsView.isShimmerStarted()) {
                        shimmerVisitorsView.stopShimmer();
                        shimmerVisitorsView.setVisibility(View.GONE);
                        recyclerViewVisitsView.setVisibility(View.VISIBLE);
                    }
                    visitorsAdapter.updateDataSet(visits);
                    updateEmptyState();
                }

                @Override
                public void onChanged(Object visits) {
                    // The raw Observer delivers Object, so this bridge casts it and passes it to
                    // the typed handler.
                    onChanged((List) visits);
                }
            };
            // With the view lifecycle owner, the observer is removed when the fragment's view is
            // destroyed.
            visitsLiveData.observe(getViewLifecycleOwner(), visitsObserver);
        }
        LiveData visitsLoadingLiveData = notificationViewModel.getVisitsIsLoading();
        if (visitsLoadingLiveData != null) {
            visitsLoadingLiveData.observe(
                    getViewLifecycleOwner(),
                    isLoading -> updateVisitsLoading((Boolean) isLoading)
            );
        }
    }
    private void setupRecyclerView() {
        // With a null list the adapter has zero rows until the first emission arrives.
        visitorsAdapter = new VisitorsAdapter(null);
        recyclerViewVisitsView.setHasFixedSize(true);
        recyclerViewVisitsView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewVisitsView.setAdapter(visitorsAdapter);
        visitorsAdapter.setOnItemClickListener(new VisitorsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ParseObject visits, int position) {
                // The visitor id from the clicked record goes to ProfileActivity as the "user_uid"
                // extra; the position is not used.
                VisitorsClass visitsObject = ParseUtilities.toObjectSafely(visits, VisitorsClass.class);

                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("user_uid", visitsObject.getUser_visitor());
                VisitorsFragment.this.startActivity(intent);
            }
        });
    }
    private void updateEmptyState() {
        // A missing adapter counts as no visits, so the empty panel shows.
        boolean hasVisits = visitorsAdapter != null && visitorsAdapter.getItemCount() > 0;
        linearLayoutVisitorsContent.setVisibility(hasVisits ? View.VISIBLE : View.GONE);
        linearLayoutVisitorsEmpty.setVisibility(hasVisits ? View.GONE : View.VISIBLE);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.visitors_fragment, container, false);
        shimmerVisitorsView = view.findViewById(R.id.shimmerVisitorsView);
        // Starting the shimmer here shows the placeholder before the loading LiveData emits, and a
        // later true from it then changes nothing.
        shimmerVisitorsView.startShimmer();
        recyclerViewVisitsView = view.findViewById(R.id.recyclerViewVisitsView);
        parseUser = ParseUser.getCurrentUser();
        linearLayoutVisitorsContent = view.findViewById(R.id.linearLayoutVisitorsContent);
        // Content shows and the empty panel stays hidden until the first data decides the real
        // state.
        linearLayoutVisitorsContent.setVisibility(View.VISIBLE);
        linearLayoutVisitorsEmpty = view.findViewById(R.id.linearLayoutVisitorsEmpty);
        linearLayoutVisitorsEmpty.setVisibility(View.GONE);
        // A new instance is made on each onCreateView call and replaces any earlier one.
        notificationViewModel = new AppNotificationViewModel();
        if (parseUser != null) {
            notificationViewModel.init(parseUser.getObjectId());
        }
        // The adapter must exist before observing, because the visits observer calls
        // visitorsAdapter.updateDataSet, and LiveData can deliver a value as soon as observe is
        // called.
        setupRecyclerView();
        observeVisits();
        return view;
    }

    @Override
    public void onPause() {
        // This pairs with register in onResume, so the list is ticked only while the fragment is
        // resumed.
        TimeTicker.getInstance().unregister(recyclerViewVisitsView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        checkAndInitViewModel();
        // Observing again only when the earlier lookup returned null avoids adding a second
        // observer to the same LiveData.
        if(visitsLiveData == null){
            observeVisits();
        }

        // The refresh is posted 300 ms after each resume and runs only if a view model exists.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (notificationViewModel != null){
                    notificationViewModel.refreshVisits();
                }
            }
        }, 300);

        // The adapter goes in as the RefreshableTimes target for this list, so its
        // refreshVisibleTimes can be driven from TimeTicker.
        TimeTicker.getInstance().register(recyclerViewVisitsView, visitorsAdapter);
    }
}
