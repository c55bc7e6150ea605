/*
 * Shows the comments of one feed in a bottom sheet and keeps the composer above the keyboard. The
 * feed and viewer ids are stored in the arguments by newInstance and read back in onCreate.
 * onViewCreated then binds the views, sets up the keyboard padding, wires the adapter and starts
 * subscribeTimeline. The live subscription and refreshFromServer both convert Parse rows into
 * comment objects, sort them oldest first, and update the adapter and the title count. Comment
 * actions go to the parent fragment when it implements the actions interface; otherwise a local
 * implementation calls the view model and reloads the list afterwards.
 */
package com.talrivex.xcodedevelopers.Feeds;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Message.ViewInspector;
import com.talrivex.xcodedevelopers.Parse.ParseUtilities;
import com.talrivex.xcodedevelopers.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;
import androidx.core.view.WindowInsetsCompat;

/**
 * Bottom sheet showing the comments of one feed, with a composer that is
 * kept above the keyboard.
 */
public class FeedCommentsSheetFragment extends BottomSheetDialogFragment {

    /**
     * Bundle keys that newInstance writes and onCreate reads, so both sides must use the same
     * keys.
     */
    private static final String ARG_FEED_ID = "feed_id";
    private static final String ARG_VIEWER_UID = "viewer_uid";
    private static final String TAG = "FeedCommentsSheet";

    /**
     * Both stay null until onCreate reads the arguments. With a null feedId the sheet does not
     * subscribe, refresh or send.
     */
    private String feedId;
    private String viewerUid;
    private RecyclerView commentList;
    private TextView titleView;
    private EditText commentInput;
    private FeedCommentAdapter adapter;
    /**
     * Kept so that onDestroyView can remove this view's observers. It is null before
     * subscribeTimeline runs and after teardown.
     */
    private LiveData liveComments;
    /**
     * Becomes true once the first non-empty live update has scrolled to the newest comment, so
     * later live updates keep the user's scroll position.
     */
    private boolean anchoredToBottom;

    /**
     * Returns the parent fragment when it implements the comment actions; otherwise it builds a
     * new anonymous implementation on every call. The result is never null.
     */
    private FeedsAdapter.CommentActions hostActions() {
        if (getParentFragment() instanceof FeedsAdapter.CommentActions) {
            return (FeedsAdapter.CommentActions) getParentFragment();
        }
        // Fallback when the parent does not handle comment actions itself
        return new FeedsAdapter.CommentActions() {
            @Override
            public void onSendComment(String feedParseId, String comment) {
                // Nothing is sent when an id or the text is missing, the text is blank, or the
                // fragment is detached; the toasts below need a context.
                if (feedParseId == null || viewerUid == null || comment == null) {
                    return;
                }
                if (comment.trim().isEmpty() || !isAdded() || getContext() == null) {
                    return;
                }
                if (!FeedCommentConfig.commentsEnabled()) {
                    android.widget.Toast.makeText(getContext(), R.string.comment_error_disabled, android.widget.Toast.LENGTH_SHORT).show();
                    return;
                }
                // The length limit comes from FeedCommentConfig and is checked on the trimmed
                // text. For example, "  hi  " counts as 2 characters whatever the limit.
                int maxLength = FeedCommentConfig.maxLength();
                String trimmed = comment.trim();
                if (trimmed.length() > maxLength) {
                    android.widget.Toast.makeText(getContext(),
                            getContext().getString(R.string.comment_error_too_long, maxLength),
                            android.widget.Toast.LENGTH_SHORT).show();
                    return;
                }
                // A new view model is created for each call. Its callback may arrive after the
                // sheet is gone, so every toast first checks isAdded and the context. On success
                // the list is reloaded from the server.
                new FeedViewModel().postComment(feedParseId, viewerUid, trimmed, new com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback<com.parse.ParseObject>() {
                    @Override
                    public void onFailure(com.parse.ParseException error) {
                        // Logs the error code, or "null" when no exception was passed, before any
                        // toast is shown.
                        ViewInspector.event("ownSheetSend", "FAILED code=" + (error != null ? error.getCode() : "null"));
                        if (isAdded() && getContext() != null) {
                            android.widget.Toast.makeText(getContext(), ErrorHelper.getErrorMessage(getContext(), error), android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onSuccess() {
                        ViewInspector.event("ownSheetSend", "posted feedId=" + feedParseId);
                        if (isAdded() && getContext() != null) {
                            android.widget.Toast.makeText(getContext(), R.string.comment_posted, android.widget.Toast.LENGTH_SHORT).show();
                        }
                        refreshFromServer();
                    }
                });
            }

            @Override
            public void onDeleteComment(FeedCommentClass comment) {
                // Deleting needs the server object id. The comment is deleted only after OK is
                // pressed; Cancel just closes the dialog.
                if (comment == null || comment.getObjectId() == null || getContext() == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Cando_BottomSheetDialog);
                builder.setMessage(R.string.comment_delete_confirm);
                builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        new FeedViewModel().deleteComment(comment.getObjectId(), new com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback<com.parse.ParseObject>() {
                            @Override
                            public void onFailure(com.parse.ParseException error) {
                                if (isAdded() && getContext() != null) {
                                    android.widget.Toast.makeText(getContext(), ErrorHelper.getErrorMessage(getContext(), error), android.widget.Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onSuccess() {
                                if (isAdded() && getContext() != null) {
                                    android.widget.Toast.makeText(getContext(), R.string.comment_deleted, android.widget.Toast.LENGTH_SHORT).show();
                                }
                                refreshFromServer();
                            }
                        });
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }

            @Override
            public void onReportComment(FeedCommentClass comment) {
                if (comment == null || comment.getObjectId() == null || viewerUid == null || getContext() == null) {
                    return;
                }
                // reasonKeys and reasonLabels are parallel arrays: the label at index i is shown
                // and the key at the same index is sent. Both must keep the same order and length.
                final String[] reasonKeys = new String[]{"spam", "abuse", "adult", "hate", "other"};
                String[] reasonLabels = new String[]{
                        getString(R.string.comment_report_reason_spam),
                        getString(R.string.comment_report_reason_abuse),
                        getString(R.string.comment_report_reason_adult),
                        getString(R.string.comment_report_reason_hate),
                        getString(R.string.comment_report_reason_other)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Cando_BottomSheetDialog);
                builder.setTitle(R.string.comment_report_reason_title);
                builder.setItems(reasonLabels, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // Clamps the tapped index into the keys array. For example, 7 becomes 4
                        // ("other") and -1 becomes 0 ("spam"). A successful report only shows a
                        // toast; the list is not reloaded.
                        String reason = reasonKeys[Math.max(0, Math.min(which, reasonKeys.length - 1))];
                        new FeedViewModel().reportComment(comment.getObjectId(), feedId, viewerUid, reason, new com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback<com.parse.ParseObject>() {
                            @Override
                            public void onFailure(com.parse.ParseException error) {
                                if (isAdded() && getContext() != null) {
                                    android.widget.Toast.makeText(getContext(), ErrorHelper.getErrorMessage(getContext(), error), android.widget.Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onSuccess() {
                                if (isAdded() && getContext() != null) {
                                    android.widget.Toast.makeText(getContext(), R.string.comment_reported, android.widget.Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                builder.show();
            }

            // The fallback does nothing for toggling or opening comments.
            @Override
            public void onToggleComments(String feedParseId) {
            }

            @Override
            public void openCommentsSheet(String feedParseId) {
            }
        };
    }

    /**
     * Stores both ids in the arguments bundle, so they are restored with the fragment when the
     * system recreates it.
     */
    public static FeedCommentsSheetFragment newInstance(String feedId, String viewerUid) {
        FeedCommentsSheetFragment fragment = new FeedCommentsSheetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FEED_ID, feedId);
        args.putString(ARG_VIEWER_UID, viewerUid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to be called before the dialog is built, which is why it runs here in
        // onCreate.
        setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.Theme_Cando_BottomSheetDialog);
        if (getArguments() != null) {
            feedId = getArguments().getString(ARG_FEED_ID);
            viewerUid = getArguments().getString(ARG_VIEWER_UID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeds_comments_sheet, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog instanceof BottomSheetDialog) {
            // Skipping the collapsed state and setting state 3
            // (BottomSheetBehavior.STATE_EXPANDED) opens the sheet fully. A drag down then hides
            // the sheet instead of stopping half way. This runs again each time onStart is called.
            BottomSheetBehavior behavior = ((BottomSheetDialog) dialog).getBehavior();
            if (behavior != null) {
                behavior.setSkipCollapsed(true);
                behavior.setState(3);
            }
            // The composer padding follows the keyboard insets itself, so the window must not resize
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commentList = view.findViewById(R.id.recyclerFeedCommentsSheetList);
        titleView = view.findViewById(R.id.textViewFeedCommentsSheetTitle);
        commentInput = view.findViewById(R.id.editTextFeedCommentsSheetInput);
        View composerView = view.findViewById(R.id.layoutFeedCommentsSheetComposer);

        if (composerView != null) {
            // The resting bottom padding is 12 dp in pixels, and the keyboard height is added to
            // it. For example, at density 2.0 with a 600 px keyboard the padding becomes 24 + 600
            // = 624 px, and it returns to 24 px when the keyboard closes.
            final int baseBottomPx = (int) (12 * view.getResources().getDisplayMetrics().density);
            final View composer = composerView;
            // Sets the final padding whenever insets reach the root view. The insets are returned
            // unchanged so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v,
                                                              WindowInsetsCompat insets) {
                    int ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                    composer.setPadding(
                            composer.getPaddingLeft(),
                            composer.getPaddingTop(),
                            composer.getPaddingRight(),
                            baseBottomPx + ime);
                    return insets;
                }
            });
            // Keeps the composer padding in step with the keyboard while it animates
            ViewCompat.setWindowInsetsAnimationCallback(composerView,
                    new WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
                        @Override
                        public WindowInsetsCompat onProgress(
                                WindowInsetsCompat insets,
                                List<WindowInsetsAnimationCompat> runningAnimations) {
                            // Uses the same formula as the listener above, so the padding during
                            // the animation ends at the same value as the final inset.
                            int ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                            composer.setPadding(
                                    composer.getPaddingLeft(),
                                    composer.getPaddingTop(),
                                    composer.getPaddingRight(),
                                    baseBottomPx + ime);
                            return insets;
                        }
                    });
        }
        // The layout must contain the close button and the list, because neither is null-checked
        // before use.
        ImageButton closeButton = view.findViewById(R.id.imageViewFeedCommentsSheetClose);
        ImageButton sendButton = view.findViewById(R.id.imageViewFeedCommentsSheetSend);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses even if the fragment's state has already been saved, where a plain
                // dismiss would throw.
                dismissAllowingStateLoss();
            }
        });

        // The adapter starts without comments; setComments fills it from the live path or the
        // refresh path. Row menus go through hostActions, so the parent's handling is used when it
        // has one.
        adapter = new FeedCommentAdapter(null, new FeedCommentAdapter.CommentRowActions() {
            @Override
            public void openAuthorProfile(View anchorView, String viewedUserId) {
                FeedsAdapter.openCommentAuthorProfile(anchorView, viewedUserId, viewerUid);
            }

            @Override
            public void showOptions(FeedCommentClass comment) {
                if (!isAdded() || getContext() == null) {
                    return;
                }
                FeedsAdapter.CommentActions actions = hostActions();
                FeedsAdapter.showCommentOptions(getContext(), actions, comment, viewerUid);
            }
        });
        commentList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        commentList.setAdapter(adapter);

        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedsAdapter.CommentActions actions = hostActions();
                    // The input is cleared as soon as the text is handed off, before the send
                    // result is known. The list is reloaded here and, in the fallback, again on
                    // success.
                    String text = commentInput != null ? commentInput.getText().toString().trim() : "";
                    if (actions == null || feedId == null || text.isEmpty()) {
                        return;
                    }
                    actions.onSendComment(feedId, text);
                    commentInput.setText("");
                    refreshFromServer();
                }
            });
        }

        // Subscribing last makes sure the adapter and the list exist when the first live update
        // arrives.
        subscribeTimeline();
    }

    /**
     * Needs the view lifecycle owner, so it must run from onViewCreated or later. The observer
     * stops by itself when the view is destroyed.
     */
    private void subscribeTimeline() {
        if (feedId == null || getContext() == null) {
            return;
        }
        FeedViewModel model = new FeedViewModel();
        liveComments = model.observeFeedComments(feedId);
        // The Observer is raw, so the Object overload receives each update and forwards it to the
        // typed onChanged. That cast assumes the LiveData carries a list of ParseObjects.
        liveComments.observe(getViewLifecycleOwner(), new Observer() {
            public void onChanged(List<ParseObject> commentData) {
                if (adapter == null) {
                    return;
                }
                // Rows for which toObjectSafely returns null are skipped, so the title count
                // includes only converted comments.
                ArrayList<FeedCommentClass> comments = new ArrayList<>();
                if (commentData != null) {
                    for (ParseObject object : commentData) {
                        FeedCommentClass comment = ParseUtilities.toObjectSafely(object, FeedCommentClass.class);
                        if (comment != null) {
                            comments.add(comment);
                        }
                    }
                }
                FeedsAdapter.sortCommentsOldestFirst(comments);
                traceSheetOrder(comments, "live");
                adapter.setComments(comments);
                updateTitle(comments.size());
                // Scrolls to the last comment only on the first non-empty update. For example, an
                // empty first update leaves the flag false, and a later update with 3 comments
                // scrolls to index 2.
                if (!anchoredToBottom && !comments.isEmpty() && commentList != null) {
                    anchoredToBottom = true;
                    commentList.scrollToPosition(comments.size() - 1);
                }
            }

            @Override
            public void onChanged(Object o) {
                onChanged((List) o);
            }
        });
    }

    /**
     * Fetches the comments once more, separately from the live subscription. An error or a null
     * result leaves the list unchanged.
     */
    private void refreshFromServer() {
        if (feedId == null) {
            return;
        }
        FeedViewModel model = new FeedViewModel();
        model.refreshComments(feedId, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException ex) {
                // The callback can arrive after the view is gone; onDestroyView sets adapter to
                // null, so either check stops a stale update.
                if (ex != null || objects == null || adapter == null || !isAdded()) {
                    return;
                }
                ArrayList<FeedCommentClass> refreshedComments = new ArrayList<>();
                for (ParseObject object : objects) {
                    FeedCommentClass comment = ParseUtilities.toObjectSafely(object, FeedCommentClass.class);
                    if (comment != null) {
                        refreshedComments.add(comment);
                    }
                }
                FeedsAdapter.sortCommentsOldestFirst(refreshedComments);
                traceSheetOrder(refreshedComments, "refresh");
                adapter.setComments(refreshedComments);
                updateTitle(refreshedComments.size());
                // Unlike the live path, this always scrolls to the newest comment. For example, 10
                // comments scroll to index 9.
                if (commentList != null && !refreshedComments.isEmpty()) {
                    commentList.scrollToPosition(refreshedComments.size() - 1);
                }
            }
        });
    }

    /**
     * Logs size, first and last comment (date and user) of the list to trace the sheet's ordering.
     */
    private void traceSheetOrder(java.util.List<FeedCommentClass> comments, String source) {
        // An empty or null list is logged only as size=0, because there is no first or last
        // comment to report.
        if (comments == null || comments.isEmpty()) {
            com.talrivex.xcodedevelopers.Message.ViewInspector.event(
                    "feedSheetOrder", source + " size=0");
            return;
        }
        FeedCommentClass first = comments.get(0);
        FeedCommentClass last = comments.get(comments.size() - 1);
        com.talrivex.xcodedevelopers.Message.ViewInspector.event(
                "feedSheetOrder",
                source + " size=" + comments.size()
                        + " first=" + (first.getComment_date() != null ? first.getComment_date().getTime() : "null") + "/" + first.getComment_user()
                        + " last=" + (last.getComment_date() != null ? last.getComment_date().getTime() : "null") + "/" + last.getComment_user());
    }

    private void updateTitle(int count) {
        if (titleView == null || getContext() == null) {
            return;
        }
        // A count of zero or less shows the plain title; otherwise the count is appended, so 5
        // gives the title followed by " (5)".
        if (count <= 0) {
            titleView.setText(getContext().getString(R.string.feed_comments_title));
        } else {
            titleView.setText(getContext().getString(R.string.feed_comments_title) + " (" + count + ")");
        }
    }

    @Override
    public void onDestroyView() {
        // Observers are removed and the list is detached while the view lifecycle owner is still
        // valid. Setting adapter to null makes late server callbacks return early.
        if (liveComments != null) {
            liveComments.removeObservers(getViewLifecycleOwner());
            liveComments = null;
        }
        if (commentList != null) {
            commentList.setAdapter(null);
            commentList = null;
        }
        adapter = null;
        super.onDestroyView();
    }
}
