/*
 * Shows a bottom sheet with the installed version as a badge and that version's release notes from
 * ChangelogManager rendered as Markdown, or a placeholder text when no notes are found. Each view
 * creation also logs an analytics event, and the button dismisses the sheet.
 */
package com.talrivex.xcodedevelopers.Update;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;

import io.noties.markwon.Markwon;

/**
 * Bottom sheet showing the release notes of the current app version.
 */
public class NewVersionChangelogBottomSheet extends BottomSheetDialogFragment {

    public static final String TAG = "NewVersionChangelogBottomSheet";
    private static final String ANALYTICS_EVENT = "app_upgrade_notes_viewed";

    /**
     * Takes no arguments; all content is read when the view is created.
     */
    public static NewVersionChangelogBottomSheet newInstance() {
        return new NewVersionChangelogBottomSheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_version_changelog_bottom_sheet, container, false);
        TextView versionBadge = view.findViewById(R.id.textChangelogVersionBadge);
        TextView contentText = view.findViewById(R.id.textChangelogContent);
        Button dismissButton = view.findViewById(R.id.buttonChangelogDismiss);

        bindContent(versionBadge, contentText);
        // Runs on each onCreateView, so recreating the view, for example after rotation, logs the
        // event again.
        trackViewed();

        dismissButton.setOnClickListener(v -> dismiss());

        return view;
    }

    private void bindContent(TextView versionBadge, TextView contentText) {
        // The badge shows the installed version's normalized triple, "1.67.1" for "1.67.1-direct",
        // as the notes do. If normalization fails or returns null, the raw name is shown instead.
        String currentVersion = "1.67.1-direct";
        // The broad catch also covers NameNotFoundException; the badge then keeps whatever value
        // was set before the failure.
        try {
            if (getContext() != null) {
                currentVersion = getContext().getPackageManager()
                        .getPackageInfo(getContext().getPackageName(), 0).versionName;
            }
            String normalized = ChangelogManager.normalizeVersion(currentVersion);
            if (normalized != null && !normalized.isEmpty()) {
                currentVersion = normalized;
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Version normalize failed: " + e.getMessage());
        }

        if (versionBadge != null) {
            versionBadge.setText(currentVersion);
        }

        // getLatestReleaseNotes returns an empty string on any failure, which falls through to the
        // placeholder text below.
        String notes = "";
        try {
            if (getContext() != null) {
                notes = ChangelogManager.getLatestReleaseNotes(getContext());
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Changelog load failed: " + e.getMessage());
        }

        if (contentText != null) {
            if (notes == null || notes.isEmpty()) {
                contentText.setText(getString(R.string.update_no_release_notes));
            } else if (getContext() != null) {
                // Preserve single newlines as markdown hard line breaks; blank lines stay paragraph breaks.
                String markdown = notes.replace("\r\n", "\n")
                        .replaceAll("(?<!\n)\n(?!\n)", "  \n");
                // Example: "a\nb\n\nc" becomes "a  \nb\n\nc"; two trailing spaces force a line
                // break, and the blank line is left as a paragraph break.
                Markwon.create(getContext()).setMarkdown(contentText, markdown);
            } else {
                // Reached only if the context was lost between the earlier checks and this one;
                // the notes are then shown as plain text.
                contentText.setText(notes);
            }
        }
    }

    private void trackViewed() {
        try {
            HashMap<String, Object> eventData = new HashMap<>();
            // The event carries this fixed string, not the version read in bindContent.
            eventData.put("version", "1.67.1-direct");
            AnalyticsRepository.getInstance().trackEvent(ANALYTICS_EVENT, eventData);
        } catch (Exception e) {
            AppLog.e(TAG, "Analytics dispatch failed: " + e.getMessage());
        }
    }
}
