/*
 * Runs one-time onboarding tours of tap-target prompts over views, remembering per tour key in
 * private SharedPreferences whether the tour has completed. showSequence checks the stored flag
 * and a process-wide isShowing guard, then hands off to showStep. showStep walks the steps
 * recursively: hidden or missing targets are skipped, each visible one gets a prompt whose press
 * advances to the next index, and running past the end stores the flag and releases the guard.
 */
package com.talrivex.xcodedevelopers.Main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talrivex.xcodedevelopers.R;

import java.util.List;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class ShowcaseHelper {

    private static final String PREF_NAME = "cando_showcase_prefs";
    public static final String MAIN_SEQUENCE_KEY_V2 = "main_sequence_v2";
    public static final String OWN_FEED_SEQUENCE_KEY = "own_feed_sequence_v1";
    public static final String SEARCH_FILTER_SEQUENCE_KEY = "search_filter_sequence_v1";

    /**
     * Static across all activities, so only one tour runs at a time. It is set by showSequence and
     * cleared by showStep at the end of a tour or when the activity is gone, and also by the last
     * prompt finishing or being dismissed.
     */
    private static boolean isShowing = false;

    /**
     * The target may be null; such steps are skipped rather than shown.
     */
    public static class Step {
        public final View targetView;
        public final String title;
        public final String description;

        public Step(@Nullable View target, String title, String description) {
            this.targetView = target;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Проверяет, была ли уже показана последовательность.
     */
    public static boolean isSequenceShown(@Nullable Context context, String sequenceKey) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Stored under "shown_" plus the key; a missing entry or a null context reads as not
        // shown.
        return prefs.getBoolean("shown_" + sequenceKey, false);
    }

    /**
     * Помечает последовательность как показанную.
     */
    public static void markSequenceAsShown(@Nullable Context context, String sequenceKey) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("shown_" + sequenceKey, true).apply();
    }

    /**
     * Сбрасывает прогресс тура для конкретного ключа.
     */
    public static void clearSequenceShown(@Nullable Context context, String sequenceKey) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Writing false has the same effect as removing the entry, since reads default to false.
        prefs.edit().putBoolean("shown_" + sequenceKey, false).apply();
    }

    /**
     * Показывает последовательность подсказок.
     */
    public static void showSequence(@Nullable Activity activity, List<Step> steps, String sequenceKey, boolean overrideShown) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        if (steps == null || steps.isEmpty()) return;

        // overrideShown bypasses only the stored flag; a tour already in progress still blocks
        // this one.
        if (!overrideShown && isSequenceShown(activity, sequenceKey)) {
            return; // Уже показана
        }
        if (isShowing) return; // Уже идет показ других шагов

        isShowing = true;
        showStep(activity, steps, 0, sequenceKey);
    }

    private static void showStep(
            @Nullable final Activity activity,
            final List<Step> steps,
            final int index,
            final String sequenceKey
    ) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            isShowing = false;
            return;
        }

        // Completion is recorded only here, after every index was either shown and pressed or
        // skipped; if all targets are hidden, the tour is marked shown without displaying
        // anything.
        if (index >= steps.size()) {
            markSequenceAsShown(activity, sequenceKey);
            isShowing = false;
            return;
        }

        Step step = steps.get(index);
        // Example with three steps where the second view is GONE: index 0 prompts, its press calls
        // index 1, which recurses straight to index 2, and pressing that reaches index 3 and marks
        // the key.
        if (step.targetView == null || step.targetView.getVisibility() != View.VISIBLE) {
            // Если таргет не виден или null, пропускаем
            showStep(activity, steps, index + 1, sequenceKey);
            return;
        }

        String skipHint = activity.getString(R.string.showcase_skip_instruction);
        // The skip hint is appended directly with no separator, so any spacing must come from the
        // string resource.
        String fullDescription = step.description + skipHint;

        showPrompt(activity, steps, index, step.targetView, step.title, fullDescription, () -> {
            showStep(activity, steps, index + 1, sequenceKey);
        });
    }

    private static void showPrompt(@NonNull final Activity activity, final List<Step> steps, final int index,
                                   View target, String title, String description, final Runnable onDismiss) {
        new MaterialTapTargetPrompt.Builder(activity)
                .setTarget(target)
                .setPrimaryText(title)
                .setSecondaryText(description)
                .setBackButtonDismissEnabled(true)
                .setCaptureTouchEventOnFocal(true)
                .setCaptureTouchEventOutsidePrompt(true)
                .setBackgroundColour(ContextCompat.getColor(activity, R.color.showcase_overlay_bg))
                .setFocalColour(ContextCompat.getColor(activity, R.color.colorPrimary))
                .setPrimaryTextColour(ContextCompat.getColor(activity, R.color.showcase_text_primary))
                .setSecondaryTextColour(ContextCompat.getColor(activity, R.color.showcase_text_secondary))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int newState) {
                        // Pressing either the focal target or outside it advances the tour.
                        if (newState == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED
                                || newState == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED) {
                            onDismiss.run();
                            return;
                        }
                        // Последний шаг закрыт без перехода дальше
                        if ((newState == MaterialTapTargetPrompt.STATE_FINISHED || newState == MaterialTapTargetPrompt.STATE_DISMISSED)
                                && index == steps.size() - 1) {
                            isShowing = false;
                        }
                    }
                })
                .show();
    }
}
