/*
 * Shows the user's coin transactions in a bottom sheet with paged loading, pull-to-refresh and a
 * balance banner. onViewCreated wires up the list, the scroll listener and the refresh listener,
 * then loads the first page. reloadFirstPage and loadNextPage both go through fetchTransactions,
 * which asks BillingRepository for a window given by currentSkip and PAGE_LIMIT. The reply handler
 * updates the balance, replaces or appends rows, advances currentSkip and toggles the empty and
 * end hints. The shared fields isLoading, hasMore and requestGeneration decide when a new page may
 * load and which reply counts.
 */
package com.talrivex.xcodedevelopers.Chats;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class CoinTransactionsBottomSheetFragment extends BottomSheetDialogFragment {

    public static final String TAG = "CoinTransactionsSheet";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private View emptyLayout;
    private TextView balanceBannerText;
    private TextView transactionsHint;
    private CoinTransactionsAdapter adapter;

    /**
     * Offset of the next page, equal to the number of rows parsed since the last reload.
     */
    private int currentSkip = 0;
    private final int PAGE_LIMIT = 20;
    /**
     * True from each fetch until its current reply arrives, and blocks loadNextPage in the
     * meantime.
     */
    private boolean isLoading = false;
    /**
     * Bumped by every fetch; a reply applies only if its captured value still matches.
     */
    private int requestGeneration = 0;
    /**
     * Set from the reply's hasMore flag; while false, no further page is requested.
     */
    private boolean hasMore = true;

    private BillingRepository billingRepository;

    public CoinTransactionsBottomSheetFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coin_transactions, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetBehavior<?> b = ((BottomSheetDialog) dialog).getBehavior();
            if (b != null) {
                // With collapsing skipped, dragging the sheet down hides it instead of stopping at
                // the peek height.
                b.setSkipCollapsed(true);
                // 3: expanded state
                b.setState(3);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        billingRepository = BillingRepository.getInstance();

        recyclerView = view.findViewById(R.id.recycler_transactions);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyLayout = view.findViewById(R.id.empty_layout);
        balanceBannerText = view.findViewById(R.id.balance_banner_text);
        transactionsHint = view.findViewById(R.id.transactions_hint);

        adapter = new CoinTransactionsAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can load, and not while a fetch is running or after the
                // last page.
                if (dy > 0 && !isLoading && hasMore) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    // Load the next page when within three items of the end
                    if (visibleItemCount + layoutManager.findFirstVisibleItemPosition() >= totalItemCount - 3) {
                        loadNextPage();
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFirstPage();
            }
        });

        reloadFirstPage();
    }

    private void reloadFirstPage() {
        // Resetting isLoading lets a refresh start even while a page request is pending; the newer
        // generation causes that older reply to be ignored.
        currentSkip = 0;
        hasMore = true;
        isLoading = false;
        // The centre spinner shows only on an empty list; otherwise the swipe indicator and the
        // existing rows remain on screen.
        if (adapter.getItemCount() == 0 && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        fetchTransactions(true);
    }

    private void loadNextPage() {
        if (isLoading || !hasMore) return;
        fetchTransactions(false);
    }

    private void fetchTransactions(boolean isFirstPage) {
        isLoading = true;
        final int generation = ++requestGeneration;
        // Requests PAGE_LIMIT rows starting at currentSkip; the callback carries out the rest of
        // the load.
        billingRepository.getCoinTransactions(currentSkip, PAGE_LIMIT,
                new FunctionCallback<Map<String, Object>>() {
                    @Override
                    public void done(Map<String, Object> response, ParseException e) {
                        // getString and the view updates below need an attached fragment, so a
                        // reply arriving after detach is ignored.
                        if (!isAdded()) return;
                        // A reply to a request that a refresh superseded is dropped.
                        if (generation != requestGeneration) return;

                        // Loading state and both spinners are cleared before any early return, so
                        // an error or failed reply still allows a retry by scrolling or
                        // refreshing.
                        isLoading = false;
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

                        if (e != null) {
                            if (getContext() != null) {
                                Toast.makeText(getContext(),
                                        ErrorHelper.getErrorMessage(getContext(), e),
                                        Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }

                        // A reply without success set to Boolean TRUE is dropped silently, keeping
                        // the current rows.
                        if (response == null || !Boolean.TRUE.equals(response.get("success"))) {
                            return;
                        }

                        // The banner keeps its old text when currentBalance is absent.
                        Number balance = (Number) response.get("currentBalance");
                        if (balance != null && balanceBannerText != null) {
                            balanceBannerText.setText(
                                    getString(R.string.coin_transactions_balance_header, balance.intValue()));
                        }

                        List<Map<String, Object>> rawList = (List<Map<String, Object>>) response.get("transactions");
                        List<CoinTransactionItem> items = new ArrayList<>();
                        if (rawList != null) {
                            for (Map<String, Object> map : rawList) {
                                CoinTransactionItem item = CoinTransactionItem.fromMap(map);
                                // fromMap returns null only for a null entry, which is skipped and
                                // not counted in currentSkip.
                                if (item != null) items.add(item);
                            }
                        }

                        Boolean moreFlag = (Boolean) response.get("hasMore");
                        // A missing hasMore counts as false, which ends paging.
                        hasMore = Boolean.TRUE.equals(moreFlag);

                        // The first page replaces the list, so a refresh does not append to old
                        // rows; later pages append.
                        if (isFirstPage) {
                            adapter.setItems(items);
                        } else {
                            adapter.addItems(items);
                        }
                        // Example: after a first page of 20 rows and a second of 7, currentSkip is
                        // 27.
                        currentSkip += items.size();

                        if (emptyLayout != null) {
                            emptyLayout.setVisibility(
                                    adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        }
                        if (transactionsHint != null) {
                            // The end hint shows only when the list has rows and no further page
                            // exists.
                            transactionsHint.setVisibility(hasMore || adapter.getItemCount() <= 0
                                    ? View.GONE
                                    : View.VISIBLE);
                        }
                    }
                });
    }
}
