/*
 * Runs the app's main screen, where a bottom navigation bar switches among tab fragments that
 * share one container. The fragments are hidden and shown rather than replaced, the visible one is
 * tracked in activeFragment, and its tag is kept across recreation. onStart sends a signed-out
 * user to StartActivity; otherwise it runs a silent update check once, observes unread chats for
 * the chat badge and requests the profile badge count, and onStop undoes both. The search tab can
 * be held behind a server-checked VIP status. The screen also routes deep links that use the cando
 * scheme and the tab_show extra, pads for window insets, asks for notification permission, handles
 * back presses and shows a changelog sheet when the stored version code is older.
 */
package com.talrivex.xcodedevelopers.Main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Chats.ChatsFragment;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.ServiceClass;
import com.talrivex.xcodedevelopers.Feeds.FeedViewModel;
import com.talrivex.xcodedevelopers.Feeds.FeedsFragment;
import com.talrivex.xcodedevelopers.Message.ViewInspector;
import com.talrivex.xcodedevelopers.Profile.OwnFeedBadges;
import com.talrivex.xcodedevelopers.Profile.OwnFeedJoin;
import com.talrivex.xcodedevelopers.Profile.ProfileActivity;
import com.talrivex.xcodedevelopers.Profile.ProfileFragment;
import com.talrivex.xcodedevelopers.Profile.ProfileViewModel;
import com.talrivex.xcodedevelopers.Profile.SubscriptionFragment;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Start.StartActivity;
import com.talrivex.xcodedevelopers.Swipe.SwipeFragment;
import com.talrivex.xcodedevelopers.Update.NewVersionChangelogBottomSheet;
import com.talrivex.xcodedevelopers.Update.UpdateActivity;
import com.talrivex.xcodedevelopers.Update.UpdateRepository;
import com.talrivex.xcodedevelopers.Update.UpdateViewModel;
import com.talrivex.xcodedevelopers.Users.SearchUserFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    HashMap<Integer, String> map = new HashMap<>();
    ArrayList<Integer> arrayInteger = new ArrayList<>();
    /**
     * The fragment now visible in R.id.fragment_container. loadFragment hides it before showing
     * another, onSaveInstanceState stores its tag, and onCreate finds it again by that tag after
     * recreation.
     */
    private Fragment activeFragment;
    /**
     * Created with the activity and used only by ensureDefaultSettings, for both the profile read
     * and the default write.
     */
    private ProfileViewModel profileViewModel = new ProfileViewModel();
    private ParseUser parseUser;
    private AppNotificationViewModel notificationViewModel;
    /** Unread-chat source for the chat tab badge; observed between onStart and onStop. */
    private LiveData<List<ParseObject>> chatsBadgeLiveData;
    /**
     * Kept as one field so that onStop can remove the very instance onStart registered;
     * removeObserver matches by instance, so a new lambda would not detach anything.
     */
    private final Observer<List<ParseObject>> chatsBadgeObserver = this::updateChatBadge;

    /** Counts new activity on the user's own feed for the profile tab badge. */
    private FeedViewModel ownFeedBadgeViewModel;
    /** Request token: a late callback of an older request must not overwrite a newer one. */
    private int ownFeedBadgeSeq = 0;

    /**
     * Lets checkForSilentUpdate run once per activity instance, even though onStart runs on every
     * return to the foreground.
     */
    private boolean updateChecked = false;
    private UpdateViewModel updateViewModel;

    /**
     * Key in the "pref" SharedPreferences file that holds the version code checkVersionUpgrade
     * last recorded.
     */
    private static final String PREF_LAST_SEEN_VERSION_CODE = "last_seen_version_code";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        applyBottomBarInsets();
        // Only a first creation adds the start tab here. On recreation the fragment manager
        // restores the fragments itself, so only the activeFragment reference has to be recovered
        // by the saved tag.
        if (savedInstanceState == null) {
            loadFragment(new SwipeFragment(), "TAG_SWIPE");
        } else {
            String tag = savedInstanceState.getString("active_fragment_tag");
            if (tag != null) {
                activeFragment = getSupportFragmentManager().findFragmentByTag(tag);
            }
        }
        // Read here so that ensureDefaultSettings has a user. If nobody is signed in it stays null
        // and the default repair is skipped; onStart reads it again.
        parseUser = ParseUser.getCurrentUser();
        BottomNavigationView bottomNavigationView = findViewById(R.id.botm);

        Intent intent = getIntent();
        // True only when the launching intent has the extra tab_show equal to "tab_chats". A null
        // intent or a missing extra gives false.
        boolean openChatTabFromIntent = "tab_chats".equals(
                intent != null ? intent.getStringExtra("tab_show") : null);

        // The listener's return value decides whether the tapped item is shown as selected. Search
        // returns false while its VIP check runs asynchronously, so the previous tab stays
        // highlighted until a callback marks search as checked itself.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.profile) {
                    return loadFragment(new ProfileFragment(), "TAG_PROFILE");
                } else if (id == R.id.talrivex) {
                    return loadFragment(new SwipeFragment(), "TAG_SWIPE");
                } else if (id == R.id.search) {
                    // If there is no current config or vip_system_enabled is false, the gate is
                    // skipped and search loads directly below.
                    ParseConfig search_config = ParseConfig.getCurrentConfig();
                    // VIP system: gate Search when the feature flag is on. When off, load Search.
                    if (search_config != null
                            && search_config.getBoolean("vip_system_enabled", false)) {
                        ParseObject current = ParseUser.getCurrentUser();
                        if (current == null) {
                            // No signed-in user to evaluate VIP against — show the paywall.
                            showSearchSubscriptionSheet(bottomNavigationView);
                            return false;
                        }
                        // Re-fetch the profile so the gate uses the server VIP
                        // fields (validity hinges on the expire date, not just the flag).
                        UserRepository.getInstance().getProfileById(current.getObjectId(), new UserRepository.ProfileCallback() {
                            @Override
                            public void onProfileLoaded(ParseObject o) {
                                // The result can arrive after the activity has finished or saved
                                // its state. A fragment commit at that point would throw
                                // IllegalStateException, so the result is dropped instead.
                                if (isFinishing() || isDestroyed()
                                        || getSupportFragmentManager().isStateSaved()) return;
                                if (isSearchVipValid(o)) {
                                    loadFragment(new SearchUserFragment(), "TAG_SEARCH");
                                    bottomNavigationView.getMenu().findItem(R.id.search).setChecked(true);
                                } else {
                                    showSearchSubscriptionSheet(bottomNavigationView);
                                }
                            }

                            @Override
                            public void onError(ParseException ex) {
                                // Fail open: a fetch failure must not keep a valid VIP
                                // behind the paywall. Keeps Search reachable.
                                AppLog.e(TAG, "Search VIP gate fetch failed, fail-open to Search", ex);
                                if (isFinishing() || isDestroyed()
                                        || getSupportFragmentManager().isStateSaved()) return;
                                loadFragment(new SearchUserFragment(), "TAG_SEARCH");
                                bottomNavigationView.getMenu().findItem(R.id.search).setChecked(true);
                            }
                        });
                        return false;
                    }
                    return loadFragment(new SearchUserFragment(), "TAG_SEARCH");
                } else if (id == R.id.chat) {
                    return loadFragment(new ChatsFragment(), "TAG_CHATS");
                }
                return false;
            }
        });

        // setSelectedItemId calls the listener above, so the chosen tab loads through
        // loadFragment. For swipe on a first creation, loadFragment returns early when the active
        // fragment already has the "TAG_SWIPE" tag.
        if (openChatTabFromIntent) {
            bottomNavigationView.setSelectedItemId(R.id.chat);
        } else {
            bottomNavigationView.setSelectedItemId(R.id.talrivex);
        }

        ensureDefaultSettings();

        // The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU) on. On
        // older versions nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // A dialog that cannot be dismissed explains the request first; only its continue
                // button starts the permission check.
                AlertDialog.Builder alertDialogNotification = new AlertDialog.Builder(this, R.style.DialogTheme);
                alertDialogNotification.setTitle(getString(R.string.pre_permission_notification_title))
                        .setMessage(getString(R.string.pre_permission_notification_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.continue_btn), (dialogInterface, i) -> {
                            // The options only set the titles of the library's rationale and
                            // settings dialogs. onGranted below is empty, so a grant triggers no
                            // further work here.
                            Permissions.Options permissionRationale = new Permissions.Options()
                                    .setRationaleDialogTitle(getString(R.string.notification_permission))
                                    .setSettingsDialogTitle(getString(R.string.warning));
                            Context context = MainActivity.this;
                            Permissions.check(
                                    context,
                                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                    context.getString(R.string.please_allow_notification_permission),
                                    permissionRationale,
                                    new PermissionHandler() {
                                        @Override
                                        public void onGranted() {
                                        }
                                    }
                            );
                        })
                        .show();
            }
        }

        // Back removes a feeds fragment and returns to swipe. From any other tab it switches to
        // the swipe tab. On the swipe tab it moves the task to the background instead of
        // finishing, so the activity stays alive.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (activeFragment instanceof FeedsFragment)
                    popCurrentFragment(activeFragment);
                else {
                    BottomNavigationView navView = findViewById(R.id.botm);
                    if (navView != null && navView.getSelectedItemId() != R.id.talrivex) {
                        navView.setSelectedItemId(R.id.talrivex);
                    } else {
                        moveTaskToBack(true);
                    }
                }
            }
        });

        // Called on every onCreate, including recreation. The stored version code keeps the
        // changelog from showing twice.
        checkVersionUpgrade();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs every time the window gains focus, always with force set to false.
        if (hasFocus) {
            triggerMainOnboardingSequence(false);
        }
    }

    /**
     * Builds showcase steps in bottom-bar order, then the feeds entry. A view that cannot be found
     * is skipped, so the sequence gets shorter rather than pointing at null. The sequence key and
     * force flag are passed on to ShowcaseHelper.showSequence unchanged.
     */
    public void triggerMainOnboardingSequence(boolean force) {
        BottomNavigationView navView = findViewById(R.id.botm);
        if (navView == null) return;

        // Bottom tabs in order: profile, swipe, search, chat; then the feeds entry.
        View vProfile = navView.findViewById(R.id.profile);
        View vSwipe = navView.findViewById(R.id.talrivex);
        View vSearch = navView.findViewById(R.id.search);
        View vChat = navView.findViewById(R.id.chat);
        View vFeeds = findViewById(R.id.imageViewFeedsEntry);

        java.util.ArrayList<ShowcaseHelper.Step> steps = new java.util.ArrayList<>();

        if (vProfile != null)
            steps.add(new ShowcaseHelper.Step(vProfile, getString(R.string.showcase_profile_title), getString(R.string.showcase_profile_desc)));
        if (vSwipe != null)
            steps.add(new ShowcaseHelper.Step(vSwipe, getString(R.string.showcase_swipe_title), getString(R.string.showcase_swipe_desc)));
        if (vSearch != null)
            steps.add(new ShowcaseHelper.Step(vSearch, getString(R.string.showcase_search_title), getString(R.string.showcase_search_desc)));
        if (vChat != null)
            steps.add(new ShowcaseHelper.Step(vChat, getString(R.string.showcase_chat_title), getString(R.string.showcase_chat_desc)));
        if (vFeeds != null)
            steps.add(new ShowcaseHelper.Step(vFeeds, getString(R.string.showcase_feeds_title), getString(R.string.showcase_feeds_desc)));

        ShowcaseHelper.showSequence(this, steps, "main_sequence_v2", force);
    }

    /**
     * Requests the profile tab badge count: new own-feed activity since the
     * last seen time stored in prefs.
     */
    private void requestOwnFeedBadge() {
        // Without a signed-in user or an object id no request is made, and the current badge is
        // left as it is.
        if (parseUser == null) return;
        final String myUid = parseUser.getObjectId();
        if (myUid == null) return;
        String key = OwnFeedBadges.prefsKey(myUid);
        // Stays 0 when there is no prefs key or nothing is stored yet. OwnFeedBadges.isFirstVisit
        // then decides from this value whether to query at all.
        long seen = 0;
        if (key != null) {
            android.content.SharedPreferences prefs =
                    getSharedPreferences("own_feed_seen_prefs", Context.MODE_PRIVATE);
            if (prefs != null) seen = prefs.getLong(key, 0);
        }
        if (OwnFeedBadges.isFirstVisit(seen)) {
            // First visit: no badge and no query.
            updateOwnFeedBadge(0);
            return;
        }
        if (ownFeedBadgeViewModel == null)
            ownFeedBadgeViewModel = new FeedViewModel();
        // Each request takes a new token. A callback only applies its count if its token is still
        // the latest, and onStop also bumps the counter. Example: request A takes 1, then request
        // B takes 2; A's late callback sees 1 != 2 and is dropped.
        final int mySeq = ++ownFeedBadgeSeq;
        Date seenDate = new Date(seen);
        ownFeedBadgeViewModel.countOwnFeedActivity(myUid, seenDate,
                new FeedViewModel.CountView() {
                    @Override
                    public void onCountLoaded(int further) {
                        if (mySeq != ownFeedBadgeSeq || isFinishing()
                                || isDestroyed()) return;
                        // The loaded count is passed to OwnFeedBadges.sumUnseen with 0 as the
                        // second argument, and the result sets the badge.
                        updateOwnFeedBadge(OwnFeedBadges.sumUnseen(further, 0));
                    }
                    @Override
                    public void onError(Throwable error) {
                        // On failure the badge is not touched, so it keeps showing its last value.
                        AppLog.w(TAG, "OwnFeed badge unreadable; keeping last badge");
                    }
                });
    }

    /** Shows the count (capped at 99) on the profile tab, or removes the badge. */
    private void updateOwnFeedBadge(int count) {
        BottomNavigationView navView = findViewById(R.id.botm);
        if (navView == null) return;
        ViewInspector.event("ownBadge", "nav total=" + count);
        // OwnFeedBadges.shouldShowBadge decides whether to show a badge. Removing an absent badge
        // is harmless, so 0 can always clear it.
        if (!OwnFeedBadges.shouldShowBadge(count)) {
            navView.removeBadge(R.id.profile);
            return;
        }
        // Example: a count of 150 shows as 99, and 7 shows as 7.
        navView.getOrCreateBadge(R.id.profile)
                .setNumber(Math.min(count, 99));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, because the user may have signed out while the activity was
        // stopped.
        parseUser = ParseUser.getCurrentUser();
        Application.appRunning = true;

        // The link's data is cleared once it is handled, because getIntent keeps returning the
        // same intent and the next onStart would otherwise route it again.
        if (routeDeepLink(getIntent())) {
            getIntent().setData(null);
        }

        if (parseUser == null) {
            startActivity(new Intent(MainActivity.this, StartActivity.class));
            // finish() stops this screen, so the badge and update work below never runs without a
            // user.
            finish();
        } else {
            // App açıldığında yeni sürüm kontrolü
            if (!updateChecked) {
                updateChecked = true;
                checkForSilentUpdate();
            }

            String uid = parseUser.getObjectId();
            // The view model is created once per activity instance and initialised with the uid
            // from the first start after it was created.
            if (notificationViewModel == null) {
                notificationViewModel = new AppNotificationViewModel();
                notificationViewModel.init(uid);
            }
            chatsBadgeLiveData = notificationViewModel.getChatsLiveData();
            if (chatsBadgeLiveData != null) {
                // Any observers this activity registered earlier are cleared before observing
                // again, so repeated onStart calls never stack duplicate subscriptions.
                chatsBadgeLiveData.removeObservers(this);
                chatsBadgeLiveData.observe(this, chatsBadgeObserver);
            }
            requestOwnFeedBadge();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (chatsBadgeLiveData != null) {
            // The chat badge gets no updates while stopped; onStart attaches the observer again.
            chatsBadgeLiveData.removeObserver(chatsBadgeObserver);
        }
        // Invalidates any pending own-feed badge request.
        ownFeedBadgeSeq++;
    }

    /**
     * Adds up each chat's user_unread, which is stored as a string. Null entries, values that
     * cannot be read, values that are not numbers and values of zero or less are skipped. Example:
     * "3", " 2 ", "x" and "-1" give 5. Unlike the profile badge, this number is not capped.
     */
    private void updateChatBadge(@Nullable List<ParseObject> chatList) {
        BottomNavigationView navView = findViewById(R.id.botm);
        if (navView == null) return;
        int totalUnread = 0;
        if (chatList != null) {
            for (ParseObject o : chatList) {
                if (o == null) continue;
                String raw = null;
                try {
                    raw = o.getString("user_unread");
                } catch (Exception e) {
                    AppLog.w("ChatBadge", "unread not readable as String uid=" + o.getObjectId(), e);
                }
                if (raw == null) continue;
                try {
                    int n = Integer.parseInt(raw.trim());
                    if (n > 0) totalUnread += n;
                } catch (Exception e) {
                    AppLog.w("ChatBadge", "unread non-numeric value ignored uid=" + o.getObjectId());
                }
            }
        }
        if (totalUnread > 0) {
            navView.getOrCreateBadge(R.id.chat).setNumber(totalUnread);
        } else {
            navView.removeBadge(R.id.chat);
        }
    }

    /**
     * Returns false only for a null fragment; otherwise it returns true. If the tag is already
     * active, nothing changes. If a fragment with this tag exists, that one is shown and the
     * passed instance is discarded, so the tab keeps its state. Otherwise the passed fragment is
     * added under the tag.
     */
    public boolean loadFragment(Fragment fragment, String tag) {
        if (fragment == null) return false;

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existingFragment = fragmentManager.findFragmentByTag(tag);

        if (activeFragment != null && (activeFragment == existingFragment || tag.equals(activeFragment.getTag()))) {
            return true;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);

        // The old tab is hidden, not removed, so its views and state survive until it is shown
        // again.
        if (activeFragment != null) transaction.hide(activeFragment);

        if (existingFragment == null) {
            transaction.add(R.id.fragment_container, fragment, tag);
            activeFragment = fragment;
        } else {
            transaction.show(existingFragment);
            activeFragment = existingFragment;
        }

        // commit() runs asynchronously and throws once state is saved, which is why the async
        // callbacks check isStateSaved before calling here.
        transaction.commit();
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so the routeDeepLink call in a later onStart sees
        // this intent rather than the launch intent.
        setIntent(intent);
        String tabShow = intent != null ? intent.getStringExtra("tab_show") : null;
        if ("tab_chats".equals(tabShow)) {
            BottomNavigationView navView = findViewById(R.id.botm);
            // Menu and item are checked before selecting, so a layout without a chat item does
            // nothing instead of failing.
            if (navView != null && navView.getMenu() != null && navView.getMenu().findItem(R.id.chat) != null) {
                navView.setSelectedItemId(R.id.chat);
            }
        }
        if (routeDeepLink(intent)) {
            intent.setData(null);
        }
    }

    /**
     * Handles only the cando scheme and returns true when the link was acted on, which tells
     * callers to clear it. The host "discover" switches to the swipe tab. The host "profile" opens
     * ProfileActivity for the current user. Any other host, or a profile link with no signed-in
     * user, returns false and the data is kept.
     */
    private boolean routeDeepLink(Intent intent) {
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data == null) return false;
        String scheme = data.getScheme();
        if (!"cando".equals(scheme)) return false;

        String host = data.getHost();
        if ("discover".equals(host)) {
            BottomNavigationView navView = findViewById(R.id.botm);
            if (navView != null && navView.getSelectedItemId() != R.id.talrivex) {
                navView.setSelectedItemId(R.id.talrivex);
            }
            return true;
        }
        if ("profile".equals(host)) {
            // `cando://profile[/{feedId}]` has no profile id, so it opens the
            // current user's own profile.
            ParseObject currentUser = ParseUser.getCurrentUser();
            if (currentUser != null && currentUser.getObjectId() != null) {
                android.content.Intent profileIntent = new android.content.Intent(this, ProfileActivity.class);
                profileIntent.putExtra("user_uid", currentUser.getObjectId());
                // A feed id in the link opens that feed automatically.
                String autoFeedId = OwnFeedJoin.parseFeedIdFromLink(data.toString());
                if (autoFeedId != null && !autoFeedId.isEmpty()) {
                    profileIntent.putExtra("auto_open_feed_id", autoFeedId);
                }
                startActivity(profileIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * The bottom bar is looked up once here and captured by the listener, which then runs on every
     * insets dispatch to the content root.
     */
    private void applyBottomBarInsets() {
        View root = findViewById(android.R.id.content);
        View bottomBar = findViewById(R.id.botm);
        if (root == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) ->
                insetsPaddingListener(bottomBar, v, insets));
    }

    /**
     * The root gets the system-bar insets on the left, top and right. Its bottom padding comes
     * from BottomBarInsets.rootBottomPadding, using the system-bar and keyboard insets. The bar
     * keeps its other padding and only gets a new bottom value. Returning CONSUMED stops the
     * insets from reaching child views and being applied twice.
     */
    private static WindowInsetsCompat insetsPaddingListener(View bottomBar, View rootView, WindowInsetsCompat windowInsets) {
        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
        rootView.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                BottomBarInsets.rootBottomPadding(systemBars, ime));
        if (bottomBar != null) {
            bottomBar.setPadding(
                    bottomBar.getPaddingLeft(),
                    bottomBar.getPaddingTop(),
                    bottomBar.getPaddingRight(),
                    BottomBarInsets.barBottomPadding(systemBars));
        }
        return WindowInsetsCompat.CONSUMED;
    }

    /** True when the profile is VIP and its expire date is still in the future. */
    public static boolean isSearchVipValid(@Nullable ParseObject profile) {
        if (profile == null) return false;
        Date expireDate = profile.getDate("user_vip_expire_date");
        return profile.getBoolean("user_vip")
                && expireDate != null
                && expireDate.getTime() > System.currentTimeMillis();
    }

    private void showSearchSubscriptionSheet(BottomNavigationView bottomNavigationView) {
        // Showing a DialogFragment while the activity is finishing/destroyed or the
        // FragmentManager is destroyed or has saved its state throws IllegalStateException.
        if (isFinishing() || isDestroyed()
                || getSupportFragmentManager().isDestroyed()
                || getSupportFragmentManager().isStateSaved()) return;
        SubscriptionFragment subscription = new SubscriptionFragment();
        // Marks this sheet as opened automatically from the search upsell. It is cancelable, and
        // cancelling leaves the previously selected tab in place.
        subscription.setFunnelSource("search_upsell", "auto_open");
        subscription.setCancelable(true);
        subscription.setDelegate(new SubscriptionFragment.Delegate() {
            @Override
            public void onSubscribed(Date expireDate) {
                // After a subscription, search loads and its item is marked checked by hand, since
                // the listener returned false for the original tap.
                loadFragment(new SearchUserFragment(), "TAG_SEARCH");
                bottomNavigationView.getMenu().findItem(R.id.search).setChecked(true);
            }

            @Override
            public void onCanceled() {
            }
        });
        // Shown with the tag "SubscriptionFragment" by the activity's fragment manager, which the
        // guard above has just checked for a usable state.
        subscription.show(getSupportFragmentManager(), "SubscriptionFragment");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a tagged fragment can be found again; without a tag, onCreate leaves activeFragment
        // null.
        if (activeFragment != null && activeFragment.getTag() != null) {
            outState.putString("active_fragment_tag", activeFragment.getTag());
        }
    }

    /**
     * Loads the user's profile and writes default values for the settings
     * fields that are still missing, in a single update.
     */
    private void ensureDefaultSettings() {
        // Needs parseUser from onCreate; without a user the repair is skipped until the next
        // onCreate.
        if (parseUser == null) return;
        final String uid = parseUser.getObjectId();
        profileViewModel.getProfileById(uid, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profile) {
                // Only the settings that are still null are collected, so existing user choices
                // are never overwritten. Flags default to "yes", and user_verified and
                // user_premium default to "no".
                java.util.HashMap<String, Object> missing = new java.util.HashMap<>();
                if (profile.getString("show_feeds") == null) missing.put("show_feeds", "yes");
                if (profile.getString("show_profile") == null) missing.put("show_profile", "yes");
                if (profile.getString("show_status") == null) missing.put("show_status", "yes");
                if (profile.getString("share_location") == null) missing.put("share_location", "yes");
                if (profile.getString("share_birthage") == null) missing.put("share_birthage", "yes");
                if (profile.getString("share_visits") == null) missing.put("share_visits", "yes");
                if (profile.getString("user_verified") == null) missing.put("user_verified", "no");
                if (profile.getString("user_premium") == null) missing.put("user_premium", "no");
                if (profile.getString("alert_match") == null) missing.put("alert_match", "yes");
                if (profile.getString("alert_chats") == null) missing.put("alert_chats", "yes");
                if (profile.getString("alert_likes") == null) missing.put("alert_likes", "yes");
                if (profile.getString("alert_super") == null) missing.put("alert_super", "yes");
                if (profile.getString("alert_visits") == null) missing.put("alert_visits", "yes");
                // If nothing is missing, no write is made. Otherwise every gap is filled with one
                // updateProfile call.
                if (!missing.isEmpty()) {
                    profileViewModel.updateProfile(uid, missing, new UserRepository.ProfileCallback() {
                        @Override
                        public void onProfileLoaded(ParseObject saved) {
                        }

                        @Override
                        public void onError(ParseException e) {
                            // Best-effort default repair; errors are ignored.
                        }
                    });
                }
            }

            @Override
            public void onError(ParseException e) {
                // Best-effort default repair; errors are ignored.
            }
        });
    }

    private void checkForSilentUpdate() {
        updateViewModel = new UpdateViewModel();
        // Only an available update gets a callback. That callback starts UpdateActivity with
        // NEW_TASK and CLEAR_TOP flags; if there is no update, nothing happens.
        updateViewModel.checkForUpdateSilent(new UpdateViewModel.UpdateSilentCallback() {
            @Override
            public void onUpdateAvailable(UpdateRepository.UpdateConfig config) {
                Intent intent = new Intent(MainActivity.this, UpdateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Compares the stored version code with 73. Stored 0 writes 73 and shows nothing. Stored 70
     * shows the changelog sheet if fragment state allows, then writes 73. Stored 80 is rewritten
     * to 73 without a sheet. Stored 73 changes nothing.
     */
    private void checkVersionUpgrade() {
        try {
            SharedPreferences preferences = getSharedPreferences("pref", MODE_PRIVATE);
            if (preferences != null) {
                int lastSeenVersionCode = preferences.getInt(PREF_LAST_SEEN_VERSION_CODE, 0);

                if (lastSeenVersionCode == 0) {
                    // First launch: record the current version code (73) without showing the changelog.
                    preferences.edit().putInt(PREF_LAST_SEEN_VERSION_CODE, 73).apply();
                    return;
                }

                if (73 > lastSeenVersionCode) {
                    if (!isFinishing() && !isDestroyed()
                            && !getSupportFragmentManager().isStateSaved()) {
                        NewVersionChangelogBottomSheet.newInstance()
                                .show(getSupportFragmentManager(), "NewVersionChangelogBottomSheet");
                    } else {
                        AppLog.w(TAG, "Upgrade sheet deferred: fragment state not safe (lastSeen="
                                + lastSeenVersionCode + ", current=73)");
                    }
                    // The new version code is written even when the sheet was skipped, so a
                    // skipped sheet is not tried again on a later launch.
                    preferences.edit().putInt(PREF_LAST_SEEN_VERSION_CODE, 73).apply();
                } else if (73 < lastSeenVersionCode) {
                    preferences.edit().putInt(PREF_LAST_SEEN_VERSION_CODE, 73).apply();
                }
            }
        } catch (Exception e) {
            // Any exception from preferences or from showing the sheet is logged and ignored, so
            // onCreate continues.
            AppLog.e(TAG, "checkVersionUpgrade failed: " + e.getMessage());
        }
    }

    /**
     * The parameter shadows the field of the same name, so the field is set through
     * this.activeFragment. The passed fragment is removed, not hidden, so its state is lost. The
     * swipe fragment is then shown in a second transaction and becomes active, and its feeds badge
     * is refreshed.
     */
    public void popCurrentFragment(Fragment activeFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
        fragmentTransaction.remove(activeFragment);
        fragmentTransaction.commit();

        Fragment swipeFragment = fragmentManager.findFragmentByTag("TAG_SWIPE");
        if (swipeFragment != null) {
            FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
            fragmentTransaction2.show(swipeFragment);
            fragmentTransaction2.commit();
            this.activeFragment = swipeFragment;
            if (swipeFragment instanceof SwipeFragment) {
                ((SwipeFragment) swipeFragment).refreshFeedsBadge();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, including each return from another activity or from the
        // background.
        ServiceClass.startService(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
