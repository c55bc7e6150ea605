package com.talrivex.xcodedevelopers.Chats;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Extra.TimeTicker;
import com.talrivex.xcodedevelopers.Main.AppNotificationViewModel;
import com.talrivex.xcodedevelopers.Message.MessageActivity;
import com.talrivex.xcodedevelopers.Profile.ProfileViewModel;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Users.OnlineUsersActivity;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The chats tab: the user's conversations from the live user_chats list, newest first, with the
 * last message and unread count. A tap opens the chat, a long press offers to delete it.
 */
public class ChatsFragment extends Fragment {

    ParseUser parseUser;
    private RecyclerView recyclerViewChatsView;
    LinearLayout linearLayoutChatsContent, linearLayoutChatsEmpty;
    private ChatsAdapter chatsAdapter;
    private ShimmerFrameLayout shimmerChatsView;

    private AppNotificationViewModel notificationViewModel;
    private LiveData<List<ParseObject>> chatsLiveData;
    private LiveData<Boolean> chatsLoadingLiveData;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.chats_fragment, container, false);
        // There may be no current user yet; checkAndInitViewModel tries again on resume.
        parseUser = ParseUser.getCurrentUser();

        shimmerChatsView = view.findViewById(R.id.shimmerChatsView);
        shimmerChatsView.startShimmer();
        recyclerViewChatsView = view.findViewById(R.id.recyclerViewChatsView);
        linearLayoutChatsContent = view.findViewById(R.id.linearLayoutChatsContent);
        linearLayoutChatsContent.setVisibility(View.VISIBLE);
        linearLayoutChatsEmpty = view.findViewById(R.id.linearLayoutChatsEmpty);
        linearLayoutChatsEmpty.setVisibility(View.GONE);

        view.findViewById(R.id.fabOnlineUsers).setOnClickListener(v ->
                startActivity(new Intent(getContext(), OnlineUsersActivity.class)));

        notificationViewModel = new AppNotificationViewModel();
        if (parseUser != null) {
            notificationViewModel.init(parseUser.getObjectId());
        }

        setupRecyclerView();
        // Must run after setupRecyclerView, because the observer writes into chatsAdapter.
        observeChats();
        return view;
    }

    @Override
    public void onPause() {
        TimeTicker.getInstance().unregister(recyclerViewChatsView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAndInitViewModel();
        if (chatsLiveData == null) {
            observeChats();
        }
        // Ask for a fresh list 300 ms after resume, on the main thread.
        handler.postDelayed(() -> {
            if (notificationViewModel != null) notificationViewModel.refreshChats();
        }, 300);
        TimeTicker.getInstance().register(recyclerViewChatsView, chatsAdapter);
    }

    private void checkAndInitViewModel() {
        if (parseUser == null) {
            parseUser = ParseUser.getCurrentUser();
            if (parseUser != null && notificationViewModel != null) {
                notificationViewModel.init(parseUser.getObjectId());
            }
            if (parseUser != null) {
                setupRecyclerView();
                if (chatsLiveData != null && chatsLiveData.getValue() != null) {
                    onChatsChanged(chatsLiveData.getValue());
                }
            }
        }
    }

    private void observeChats() {
        chatsLiveData = notificationViewModel.getChatsLiveData();
        if (chatsLiveData == null) return;
        chatsLiveData.observe(getViewLifecycleOwner(), this::onChatsChanged);

        chatsLoadingLiveData = notificationViewModel.getChatsIsLoading();
        chatsLoadingLiveData.observe(getViewLifecycleOwner(), loading -> {
            if (!Boolean.TRUE.equals(loading)) {
                hideShimmer();
                updateEmptyState();
            }
        });
    }

    private void onChatsChanged(List<ParseObject> list) {
        // A null list keeps the current rows but still recomputes the empty state.
        if (list != null) {
            hideShimmer();
            // Updates keep a row in place, so the list is sorted here: newest message first, rows
            // without a date last.
            List<ParseObject> sorted = new ArrayList<>(list);
            Collections.sort(sorted, (a, b) -> {
                Date da = a.getDate("user_datesent");
                Date db = b.getDate("user_datesent");
                if (da == null) return db == null ? 0 : 1;
                if (db == null) return -1;
                return db.compareTo(da);
            });
            chatsAdapter.updateDataSet(sorted);
        }
        updateEmptyState();
    }

    private void hideShimmer() {
        if (shimmerChatsView != null && shimmerChatsView.isShimmerStarted()) {
            shimmerChatsView.stopShimmer();
            shimmerChatsView.setVisibility(View.GONE);
            recyclerViewChatsView.setVisibility(View.VISIBLE);
        }
    }

    private void setupRecyclerView() {
        chatsAdapter = new ChatsAdapter(null, parseUser != null ? parseUser.getObjectId() : null);
        recyclerViewChatsView.setHasFixedSize(true);
        recyclerViewChatsView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewChatsView.setAdapter(chatsAdapter);

        chatsAdapter.setOnItemClickListener(new ChatsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String partnerUid, int position) {
                Intent intent = new Intent(getContext(), MessageActivity.class);
                intent.putExtra("user_uid", partnerUid);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(String partnerUid, int position) {
                confirmDeleteChat(partnerUid);
            }
        });
    }

    private void confirmDeleteChat(String partnerUid) {
        if (getContext() == null || parseUser == null) return;
        new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                .setTitle(R.string.delete_chat_title)
                .setMessage(R.string.delete_chat_message)
                .setPositiveButton(R.string.yes_delete, (d, w) -> deleteChat(partnerUid))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteChat(String partnerUid) {
        new ProfileViewModel().deleteUserChat(parseUser.getObjectId(), partnerUid, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profile) {
                // The chat list refreshes itself once the entry is gone.
            }

            @Override
            public void onError(ParseException e) {
                if (getContext() == null) return;
                Toast.makeText(getContext(), ErrorHelper.getErrorMessage(getContext(), e), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateEmptyState() {
        // The empty layout shows only once loading has finished and the list has no rows.
        if (shimmerChatsView != null && shimmerChatsView.isShimmerStarted()) return;
        boolean hasData = chatsAdapter != null && chatsAdapter.getItemCount() > 0;
        linearLayoutChatsContent.setVisibility(hasData ? View.VISIBLE : View.GONE);
        linearLayoutChatsEmpty.setVisibility(hasData ? View.GONE : View.VISIBLE);
    }
}
