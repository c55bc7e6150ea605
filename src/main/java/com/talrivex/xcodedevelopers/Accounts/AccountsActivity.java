/*
 * Shows a hub of five swipeable pages, driven by AccountsAdapter and kept in step with a TabLayout
 * through TabLayoutMediator. When the cached server config turns on vip_system_enabled, the
 * current user's profile is loaded first. If VipBadgeHelper rejects it, the activity shows a
 * subscription sheet and a locked teaser instead of revealing the pager and tabs. Cancelling that
 * upsell leaves the hub, relaunching MainActivity when this activity is the task root.
 * configureTab, applyTabShow and tabKeyForPosition share one position order. The intent extra
 * tab_show picks the starting page both in onCreate and in onNewIntent.
 */
package com.talrivex.xcodedevelopers.Accounts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.NotificationEngine;
import com.talrivex.xcodedevelopers.Main.MainActivity;
import com.talrivex.xcodedevelopers.Profile.SubscriptionFragment;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.talrivex.xcodedevelopers.Profile.VipBadgeHelper;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Start.StartViewModel;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.parse.ParseUser;

import unnamed.MapHelper;

public class AccountsActivity extends BaseActivity {

    ViewPager2 viewPagerAccount;
    TabLayout tabLayoutAccount;
    AccountsAdapter adapter;
    private ParseUser parseUser;
    private StartViewModel startViewModel = new StartViewModel();

    private View layoutVipLockedTeaser;

    /**
     * Holds the upsell sheet while it is shown, and is cleared to null when the user subscribes or
     * cancels. onCreate looks it up again by tag after the activity is recreated.
     */
    private SubscriptionFragment subscriptionSheet;
    /**
     * Set once by onSubscriptionCanceled so repeated back presses or callbacks do not dismiss and
     * finish twice. It is never reset, because the activity is finishing by then.
     */
    private boolean navigatingUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_activity);

        // Uses the same tag that showSubscribeSheet passes to show(), so a sheet left over from
        // before recreation is found again.
        subscriptionSheet = (SubscriptionFragment) getSupportFragmentManager().findFragmentByTag("SubscriptionFragment");

        Toolbar toolbar = findViewById(R.id.toolbarToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.activity_hub);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> handleNavigateBack(view));

        parseUser = ParseUser.getCurrentUser();
        viewPagerAccount = findViewById(R.id.viewPagerAccount);
        tabLayoutAccount = findViewById(R.id.tabLayoutAccount);
        layoutVipLockedTeaser = findViewById(R.id.layoutVipLockedTeaser);
        // The teaser may be missing from the layout, so every use of it checks for null first.
        if (layoutVipLockedTeaser != null) {
            layoutVipLockedTeaser.setVisibility(View.GONE);
            View buttonVipLockedTeaser = findViewById(R.id.buttonVipLockedTeaser);
            if (buttonVipLockedTeaser != null) buttonVipLockedTeaser.setOnClickListener(view -> handleSubscribeClick(view));
        }

        com.parse.ParseConfig config = com.parse.ParseConfig.getCurrentConfig();
        
        // A missing config or missing key yields false, which takes the open hub path below.
        boolean isVipPipeEnabled = config != null && config.getBoolean("vip_system_enabled", false);
            
        if (isVipPipeEnabled) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.talrivex_bee);
            }

            if (parseUser != null) {
                startViewModel.getProfileById(parseUser.getObjectId(), new UserRepository.ProfileCallback() {
                    @Override
                    public void onProfileLoaded(com.parse.ParseObject user) {
                        // Skips UI work once the activity is gone or its state is saved, because
                        // showing a dialog fragment after state is saved throws
                        // IllegalStateException. A null profile leaves the screen unchanged.
                        if (isFinishing() || isDestroyed() || getSupportFragmentManager().isDestroyed() || getSupportFragmentManager().isStateSaved() || user == null) return;
                        if (!VipBadgeHelper.isVipValid(user)) {
                            showSubscribeSheet();
                            setLockedTeaserVisible(true);
                            return;
                        }
                        viewPagerAccount.setVisibility(android.view.View.VISIBLE);
                        tabLayoutAccount.setVisibility(android.view.View.VISIBLE);
                        setLockedTeaserVisible(false);
                    }
                    @Override
                    public void onError(com.parse.ParseException e) {
                        // On a load error only the teaser is shown, without the sheet; its button
                        // can still open the sheet.
                        if (isFinishing() || isDestroyed()) return;
                        setLockedTeaserVisible(true);
                    }
                });
            } else {
                // With the VIP gate on and no logged-in user there is no profile to check, so the
                // hub closes.
                finish();
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.activity_hub);
            }
            viewPagerAccount.setVisibility(android.view.View.VISIBLE);
            tabLayoutAccount.setVisibility(android.view.View.VISIBLE);
        }

        viewPagerAccount.setOffscreenPageLimit(1); // Only preload adjacent tabs

        adapter = new AccountsAdapter(this);
        viewPagerAccount.setAdapter(adapter);

        // Links the tabs with the pager pages
        TabLayoutMediator mediator = new TabLayoutMediator(tabLayoutAccount, viewPagerAccount, (tab, position) -> configureTab(tab, position));
        mediator.attach();

        // Reports each page change by its key from tabKeyForPosition, so position 4 is reported as
        // loves.
        viewPagerAccount.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                AnalyticsRepository.getInstance().trackTabSelected(tabKeyForPosition(position));
            }
        });

        // Tab routing from the intent runs only after the tabs are linked.
        applyTabShow(getIntent()); // Route intent to specific tab
    }

    /**
     * Position order must match applyTabShow and tabKeyForPosition. Positions outside 0–4 get no
     * text or icon.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        switch (position) {
            case 0:
                tab.setText(getString(R.string.matches));
                tab.setIcon(R.drawable.ic_tab_matches);
                break;
            case 1:
                tab.setText(getString(R.string.likes));
                tab.setIcon(R.drawable.ic_tab_likes);
                break;
            case 2:
                tab.setText(getString(R.string.visits));
                tab.setIcon(R.drawable.ic_tab_visits);
                break;
            case 3:
                tab.setText(getString(R.string.favorite));
                tab.setIcon(R.drawable.ic_tab_favorite);
                break;
            case 4:
                tab.setText(getString(R.string.channel_name_super_likes));
                tab.setIcon(R.drawable.tab_loves);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the user on each resume so that a logout done elsewhere closes the hub before
        // notifications are touched.
        parseUser = ParseUser.getCurrentUser();
        if (parseUser == null) {
            finish();
            return;
        }
        // Opening the Accounts hub dismisses social notifications.
        NotificationEngine.getInstance().dismissSocialNotifications();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Dismisses with state loss allowed and ignores any error, so leaving does not fail during a
     * state save. As task root, it starts MainActivity with CLEAR_TOP so the user lands in the app
     * instead of leaving it.
     */
    private void onSubscriptionCanceled() {
        if (navigatingUp || isFinishing() || isDestroyed()) return;
        navigatingUp = true;
        if (subscriptionSheet != null) {
            try { subscriptionSheet.dismissAllowingStateLoss(); } catch (Exception ignored) {}
            subscriptionSheet = null;
        }
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // While the sheet or the teaser is up, back leaves the hub rather than exposing the locked
        // pages behind it.
        if (subscriptionSheet != null && subscriptionSheet.isVisible()) {
            onSubscriptionCanceled();
            return;
        }
        if (layoutVipLockedTeaser != null && layoutVipLockedTeaser.getVisibility() == android.view.View.VISIBLE) {
            onSubscriptionCanceled();
            return;
        }
        super.onBackPressed();
    }

    private void setLockedTeaserVisible(boolean visible) {
        if (layoutVipLockedTeaser == null || viewPagerAccount == null) return;
        layoutVipLockedTeaser.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
        // Place the ViewPager below the teaser when it is shown, otherwise below the tabs
        android.view.ViewGroup.LayoutParams lp = viewPagerAccount.getLayoutParams();
        // The anchor is changed only when the parent is a RelativeLayout; otherwise only the
        // teaser's visibility changes. addRule replaces any earlier BELOW anchor, so toggling
        // moves the pager back and forth.
        if (lp instanceof android.widget.RelativeLayout.LayoutParams) {
            android.widget.RelativeLayout.LayoutParams rlp = (android.widget.RelativeLayout.LayoutParams) lp;
            rlp.addRule(android.widget.RelativeLayout.BELOW, visible ? R.id.layoutVipLockedTeaser : R.id.tabLayoutAccount);
            rlp.topMargin = 0;
            viewPagerAccount.setLayoutParams(rlp);
        }
    }

    private void handleNavigateBack(android.view.View view) {
        // Uses the same rule as back: when the teaser is visible, up goes through the cancel flow,
        // including the MainActivity relaunch.
        if (layoutVipLockedTeaser != null && layoutVipLockedTeaser.getVisibility() == android.view.View.VISIBLE) {
            onSubscriptionCanceled();
            return;
        }
        finish();
    }

    private void handleSubscribeClick(android.view.View view) {
        showSubscribeSheet();
    }

    private void showSubscribeSheet() {
        // Uses the same lifecycle guard as the profile callback. The next check stops a second
        // sheet being stacked on a visible one.
        if (isFinishing() || isDestroyed() || getSupportFragmentManager().isStateSaved()) return;
        if (subscriptionSheet != null && subscriptionSheet.isVisible()) return;
        subscriptionSheet = new SubscriptionFragment();
        subscriptionSheet.setFunnelSource("settings_upsell", "auto_open");
        subscriptionSheet.setCancelable(true);
        subscriptionSheet.setDelegate(new SubscriptionFragment.Delegate() {
            // A successful purchase unlocks the hub in place, with no reload of the profile.
            @Override public void onSubscribed(java.util.Date expiresAt) {
                subscriptionSheet = null;
                viewPagerAccount.setVisibility(android.view.View.VISIBLE);
                tabLayoutAccount.setVisibility(android.view.View.VISIBLE);
                setLockedTeaserVisible(false);
                AnalyticsRepository.getInstance().trackEngagementFunnelEvent("unlock_who_liked", "settings_upsell", "auto_open", "unknown");
            }
            @Override public void onCanceled() {
                // Clears the reference before calling onSubscriptionCanceled, so that method does
                // not try to dismiss a sheet that is already closing.
                subscriptionSheet = null;
                onSubscriptionCanceled();
            }
        });
        subscriptionSheet.show(getSupportFragmentManager(), "SubscriptionFragment");
    }

    /**
     * Recognises four keys for positions 0 to 3; no key selects position 4, and unknown or missing
     * values keep the current page. Passing false to setCurrentItem jumps without the scroll
     * animation.
     */
    private void applyTabShow(Intent intent) {
        if (intent == null) return;
        String tabShow = intent.getStringExtra("tab_show");
        if (tabShow == null) return;
        switch (tabShow) {
            case "tab_matches":
                viewPagerAccount.setCurrentItem(0, false);
                break;
            case "tab_likes":
                viewPagerAccount.setCurrentItem(1, false);
                break;
            case "tab_visitors":
                viewPagerAccount.setCurrentItem(2, false);
                break;
            case "tab_favorites":
                viewPagerAccount.setCurrentItem(3, false);
                break;
        }
    }

    /**
     * Maps a page position to the analytics key sent from onPageSelected.
     */
    private static String tabKeyForPosition(int position) {
        switch (position) {
            case 0: return "matches";
            case 1: return "likes";
            case 2: return "visits";
            case 3: return "favorites";
            case 4: return "loves";
            // Positions outside 0–4 fall back to a key built by MapHelper.concat.
            default: return MapHelper.concat(position, "tab_");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see the latest tab_show, not the
        // launch value.
        setIntent(intent);
        applyTabShow(intent);
    }
}
