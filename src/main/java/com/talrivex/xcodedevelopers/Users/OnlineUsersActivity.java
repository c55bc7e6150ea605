/*
 * Screen listing online users in pages of 50, fetched through StartViewModel.getOnlineUsers with
 * the current search text and a skip offset. Pull-to-refresh, a search that stops changing for 400
 * ms, and onCreate each start a load. Refresh and search first reset paging and clear the list.
 * Scrolling near the end fetches the next page. A generation counter discards responses from
 * superseded requests. Tapping a row opens MessageActivity for that user's user_uid.
 */
package com.talrivex.xcodedevelopers.Users;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Message.MessageActivity;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Start.StartViewModel;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


public class OnlineUsersActivity extends BaseActivity {

    private Toolbar toolbar;
    private EditText editTextSearch;
    private TextView textViewOnlineCount;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ShimmerFrameLayout shimmerOnlineUsersView;

    private StartViewModel startViewModel = new StartViewModel();
    private OnlineUsersAdapter adapter;
    /**
     * Shared by reference with the adapter; it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<ParseObject> onlineUsers = new ArrayList<>();

    /**
     * The offset equals the number of users received so far. hasMore turns false once a page
     * returns fewer than PAGE_LIMIT users.
     */
    private int currentSkip = 0;
    private static final int PAGE_LIMIT = 50;
    /**
     * isLoading blocks overlapping page loads, but refresh and search reset it while a request may
     * still be in flight. requestGeneration then discards that older response.
     */
    private boolean isLoading = false;
    private int requestGeneration = 0;
    private boolean hasMore = true;
    private String searchQuery = "";

    /**
     * Created in a field initializer, so it uses the looper of the thread constructing the
     * activity; search runnables run there.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_users);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editTextSearch = findViewById(R.id.editTextSearch);
        textViewOnlineCount = findViewById(R.id.textViewOnlineCount);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayoutOnlineUsers);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                        // Re-reads the search box, so a refresh also applies text whose debounce
                        // has not fired yet.
                        searchQuery = editTextSearch.getText().toString().trim();
                        isLoading = false;
                        currentSkip = 0;
                        hasMore = true;
                        onlineUsers.clear();
                        adapter.notifyDataSetChanged();
                        // The shimmer is shown again and the list hidden, so the first response of
                        // the reload swaps them back.
                        if (shimmerOnlineUsersView != null) {
                            shimmerOnlineUsersView.setVisibility(View.VISIBLE);
                            shimmerOnlineUsersView.startShimmer();
                        }
                        recyclerView.setVisibility(View.GONE);
                        loadMore();
                    }
                });
            }
        });

        shimmerOnlineUsersView = findViewById(R.id.shimmerOnlineUsersView);
        shimmerOnlineUsersView.startShimmer();

        recyclerView = findViewById(R.id.recyclerViewOnlineUsers);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OnlineUsersAdapter(this, onlineUsers);
        adapter.setOnItemClickListener(new OnlineUsersAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ParseObject object, int position) {
                String userUid = object.getString("user_uid");
                // Rows without user_uid do nothing when tapped.
                if (userUid != null) {
                    Intent intent = new Intent(OnlineUsersActivity.this, MessageActivity.class);
                    intent.putExtra("user_uid", userUid);
                    startActivity(intent);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Loads when the last visible row is within the final two, e.g. position 48 of
                    // 50. Every scroll event checks this, so the hasMore and isLoading flags stop
                    // repeat requests.
                    if (lastVisibleItem >= adapter.getItemCount() - 2 && hasMore && !isLoading) {
                        loadMore();
                    }
                }
            }
        });

        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending search and schedules a new one. Only text
                // left unchanged for 400 ms triggers the reset and reload, without the shimmer.
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }
                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        searchQuery = s.toString().trim();
                        isLoading = false;
                        currentSkip = 0;
                        hasMore = true;
                        onlineUsers.clear();
                        adapter.notifyDataSetChanged();
                        loadMore();
                    }
                };
                searchHandler.postDelayed(searchRunnable, 400);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loadMore();
    }

    private void loadMore() {
        if (isLoading || !hasMore) return;

        ParseUser currentUser = ParseUser.getCurrentUser();
        // Without a logged-in user no request is made; the spinner and shimmer stop and isLoading
        // stays false.
        if (currentUser == null) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (shimmerOnlineUsersView != null) {
                shimmerOnlineUsersView.stopShimmer();
            }
            return;
        }
        isLoading = true;
        // Each request takes a new generation number; the callback compares it against the latest
        // before touching any state.
        final int generation = ++requestGeneration;

        startViewModel.getOnlineUsers(searchQuery, currentSkip, PAGE_LIMIT, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                // A stale response returns before touching indicators, isLoading or the list.
                if (generation != requestGeneration) return;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // Only the first response after the shimmer starts swaps it for the list; later
                // pages leave visibility alone.
                if (shimmerOnlineUsersView != null && shimmerOnlineUsersView.isShimmerStarted()) {
                    shimmerOnlineUsersView.stopShimmer();
                    shimmerOnlineUsersView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Cleared even on error. hasMore stays true then, so a later scroll can retry the
                // same offset.
                isLoading = false;

                if (e == null && result != null) {
                    String totalCount = (String) result.get("totalCount");
                    if (totalCount != null) {
                        textViewOnlineCount.setText(getString(R.string.online_users_count, totalCount));
                        textViewOnlineCount.setVisibility(View.VISIBLE);
                    }

                    List<Map<String, Object>> users = (List<Map<String, Object>>) result.get("users");
                    if (users != null) {
                        // Example: pages of 50 and then 12 stop paging, leaving the skip at 62.
                        if (users.size() < PAGE_LIMIT) {
                            hasMore = false;
                        }
                        for (Map<String, Object> userMap : users) {
                            // Create a ParseObject from the map
                            ParseObject obj = ParseObject.createWithoutData("users", (String) userMap.get("objectId"));
                            for (Map.Entry<String, Object> entry : userMap.entrySet()) {
                                if (!"objectId".equals(entry.getKey()) && entry.getValue() != null) {
                                    obj.put(entry.getKey(), entry.getValue());
                                }
                            }
                            onlineUsers.add(obj);
                        }
                        adapter.notifyDataSetChanged();
                        currentSkip += users.size();
                    }
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up action behaves like the back button.
        onBackPressed();
        return true;
    }
}
