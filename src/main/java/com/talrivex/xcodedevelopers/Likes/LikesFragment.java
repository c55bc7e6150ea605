package com.talrivex.xcodedevelopers.Likes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Extra.TimeTicker;
import com.talrivex.xcodedevelopers.Main.AppNotificationViewModel;
import com.talrivex.xcodedevelopers.Matches.MatchesClass;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.Profile.ProfileActivity;
import com.talrivex.xcodedevelopers.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The likes tab of the activity hub: users who liked (or super-liked) the current user, with a
 * heart to like them back. Matched users lose the heart unless they were liked back here.
 */
public class LikesFragment extends Fragment {

    ParseUser parseUser;
    private RecyclerView recyclerViewLikesView;
    LinearLayout linearLayoutLikesContent, linearLayoutLikesEmpty;
    private ShimmerFrameLayout shimmerLikesView;
    private LikesAdapter likesAdapter;

    private AppNotificationViewModel notificationViewModel;
    private LiveData<List<ParseObject>> likesLiveData;
    private LiveData<List<ParseObject>> matchesLiveData;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LikesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.likes_fragment, container, false);
        parseUser = ParseUser.getCurrentUser();

        shimmerLikesView = view.findViewById(R.id.shimmerLikesView);
        shimmerLikesView.startShimmer();
        recyclerViewLikesView = view.findViewById(R.id.recyclerViewLikesView);
        linearLayoutLikesContent = view.findViewById(R.id.linearLayoutLikesContent);
        linearLayoutLikesContent.setVisibility(View.VISIBLE);
        linearLayoutLikesEmpty = view.findViewById(R.id.linearLayoutLikesEmpty);
        linearLayoutLikesEmpty.setVisibility(View.GONE);

        notificationViewModel = new AppNotificationViewModel();
        if (parseUser != null) {
            notificationViewModel.init(parseUser.getObjectId());
        }

        setupRecyclerView();
        observeLikes();
        return view;
    }

    @Override
    public void onPause() {
        TimeTicker.getInstance().unregister(recyclerViewLikesView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAndInitViewModel();
        if (likesLiveData == null) {
            observeLikes();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (notificationViewModel != null) {
                    notificationViewModel.refreshIncomingLikes();
                }
            }
        }, 300);
        TimeTicker.getInstance().register(recyclerViewLikesView, likesAdapter);
    }

    private void checkAndInitViewModel() {
        if (parseUser == null) {
            parseUser = ParseUser.getCurrentUser();
        }
        if (parseUser != null && notificationViewModel != null) {
            notificationViewModel.init(parseUser.getObjectId());
        }
    }

    private void observeLikes() {
        likesLiveData = notificationViewModel.getIncomingLikesLiveData();
        if (likesLiveData == null) return;
        likesLiveData.observe(getViewLifecycleOwner(), new Observer<List<ParseObject>>() {
            @Override
            public void onChanged(List<ParseObject> list) {
                // A null list keeps the current rows but still recomputes the empty state.
                if (list != null) {
                    if (shimmerLikesView != null && shimmerLikesView.isShimmerStarted()) {
                        shimmerLikesView.stopShimmer();
                        shimmerLikesView.setVisibility(View.GONE);
                        recyclerViewLikesView.setVisibility(View.VISIBLE);
                    }
                    likesAdapter.updateDataSet(list);
                }
                updateEmptyState();
            }
        });

        // Matched users: their rows hide the like-back heart.
        matchesLiveData = notificationViewModel.getMatchLiveData();
        if (matchesLiveData != null) {
            matchesLiveData.observe(getViewLifecycleOwner(), new Observer<List<ParseObject>>() {
                @Override
                public void onChanged(List<ParseObject> matches) {
                    Set<String> uids = new HashSet<>();
                    if (matches != null) {
                        for (ParseObject match : matches) {
                            MatchesClass m = ParseUtilities.toObjectSafely(match, MatchesClass.class);
                            if (m != null && m.getUser_matches() != null) uids.add(m.getUser_matches());
                        }
                    }
                    likesAdapter.setMatchedUids(uids);
                }
            });
        }
    }

    private void setupRecyclerView() {
        likesAdapter = new LikesAdapter(null);
        recyclerViewLikesView.setHasFixedSize(true);
        recyclerViewLikesView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewLikesView.setAdapter(likesAdapter);

        likesAdapter.setOnItemClickListener((parseObject, position) -> {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.putExtra("user_uid", likerOf(parseObject));
            startActivity(intent);
        });

        likesAdapter.setOnLikeBackClickListener((parseObject, position) -> {
            String liker = likerOf(parseObject);
            notificationViewModel.likeUser(liker, new ParseCollectionCallback<ParseObject>() {
                @Override
                public void onSuccess() {
                    if (likesAdapter != null) likesAdapter.markLikedBack(parseObject);
                }

                @Override
                public void onFailure(ParseException e) {
                    if (isAdded() && getContext() != null) {
                        Toast.makeText(getContext(), ErrorHelper.getErrorMessage(getContext(), e), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });
    }

    /**
     * Same rule as LikesAdapter: the row's parentObject (the liker) first, else user_likes.
     */
    private static String likerOf(ParseObject parseObject) {
        if (parseObject.getParseObject("parentObject") != null) {
            return parseObject.getParseObject("parentObject").getObjectId();
        }
        LikesClass lc = ParseUtilities.toObjectSafely(parseObject, LikesClass.class);
        return lc != null ? lc.getUser_likes() : null;
    }

    private void updateEmptyState() {
        boolean hasData = likesAdapter != null && likesAdapter.getItemCount() > 0;
        linearLayoutLikesContent.setVisibility(hasData ? View.VISIBLE : View.GONE);
        linearLayoutLikesEmpty.setVisibility(hasData ? View.GONE : View.VISIBLE);
    }
}
