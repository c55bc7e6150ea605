/*
 * Displays the current user's incoming loves and opens a profile when a row is tapped.
 * onCreateView creates the view model for the current user, gives the adapter an empty list and
 * starts observing the loves live data. Each emission replaces the adapter's data and switches
 * between the content and empty layouts. onResume makes sure the view model and observer exist and
 * schedules a refresh of incoming loves 300 ms later. It also registers the list with TimeTicker
 * so relative times keep updating, and onPause unregisters it.
 */
package com.talrivex.xcodedevelopers.Loves;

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
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;


public class LovesFragment extends Fragment {

    ParseUser parseUser;

    LinearLayout linearLayoutLovesContent, linearLayoutLovesEmpty;

    private RecyclerView recyclerViewLovesView;

    /**
     * Bound to the main looper, so the delayed refresh in onResume runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AppNotificationViewModel notificationViewModel;

    /**
     * Stays null until observeLoves succeeds; onResume uses null to decide whether to try
     * observing again.
     */
    private LiveData lovesLiveData;
    private LovesAdapter lovesAdapter;

    private Observer lovesObserver;

    public LovesFragment() {
    }

    /**
     * Covers the case where no user was signed in when the view was created, by reading the
     * current user again before initialising.
     */
    private void checkAndInitViewModel() {
        if (parseUser == null) {
            parseUser = ParseUser.getCurrentUser();
        }
        if (parseUser != null && notificationViewModel != null) {
            notificationViewModel.init(parseUser.getObjectId());
        }
    }

    private void observeLoves() {
        lovesLiveData = notificationViewModel.getIncomingLovesLiveData();
        if (lovesLiveData != null) {
            // The observer is raw, so onChanged(Object) casts its argument and forwards it to the
            // typed overload.
            lovesObserver = new Observer() {
                public void onChanged(List<ParseObject> loves) {
                    // A null emission keeps the previous list but still re-evaluates the empty
                    // state.
                    if (loves != null) {
                        lovesAdapter.updateDataSet(loves);
                    }
                    updateEmptyState();
                }

                @Override
                public void onChanged(Object o) {
                    onChanged((List) o);
                }
            };
            // Tied to the view lifecycle owner, so updates stop reaching the adapter once the
            // fragment's view is destroyed.
            lovesLiveData.observe(getViewLifecycleOwner(), lovesObserver);
        }
    }

    private void setupRecyclerView() {
        // Starting with null gives an item count of zero until the first emission arrives.
        lovesAdapter = new LovesAdapter(null);
        recyclerViewLovesView.setHasFixedSize(true);
        recyclerViewLovesView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewLovesView.setAdapter(lovesAdapter);
        lovesAdapter.setOnItemClickListener((item, position) -> {
            LovesClass la = ParseUtilities.toObjectSafely(item, LovesClass.class);
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            // Resolves the id the same way the adapter does for the row, so the opened profile
            // matches the row that was shown.
            String whom = (item.getParseObject("parentObject") != null)
                    ? item.getParseObject("parentObject").getObjectId()
                    : la.getUser_loves();
            intent.putExtra("user_uid", whom);
            startActivity(intent);
        });
    }

    private void updateEmptyState() {
        // A missing adapter or zero items both count as empty.
        boolean hasData = (lovesAdapter != null && lovesAdapter.getItemCount() > 0);
        linearLayoutLovesContent.setVisibility(hasData ? View.VISIBLE : View.GONE);
        linearLayoutLovesEmpty.setVisibility(hasData ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mFragmentView = inflater.inflate(R.layout.loves_fragment, container, false);
        parseUser = ParseUser.getCurrentUser();

        recyclerViewLovesView = mFragmentView.findViewById(R.id.recyclerViewLovesView);
        linearLayoutLovesContent = mFragmentView.findViewById(R.id.linearLayoutLovesContent);
        // Content is shown first and corrected by updateEmptyState once data arrives.
        linearLayoutLovesContent.setVisibility(View.VISIBLE);
        linearLayoutLovesEmpty = mFragmentView.findViewById(R.id.linearLayoutLovesEmpty);
        linearLayoutLovesEmpty.setVisibility(View.GONE);

        notificationViewModel = new AppNotificationViewModel();
        if (parseUser != null) {
            notificationViewModel.init(parseUser.getObjectId());
        }

        setupRecyclerView();
        observeLoves();

        return mFragmentView;
    }

    @Override
    public void onPause() {
        TimeTicker.getInstance().unregister(recyclerViewLovesView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAndInitViewModel();
        if (lovesLiveData == null) {
            observeLoves();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (notificationViewModel != null) {
                    // The view model may be absent if the fragment resumes before its view was
                    // created.
                    notificationViewModel.refreshIncomingLoves();
                }
            }
        }, 300);
        // The adapter is passed as the RefreshableTimes target that redraws the visible relative
        // times.
        TimeTicker.getInstance().register(recyclerViewLovesView, lovesAdapter);
    }
}
