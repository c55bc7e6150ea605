package com.talrivex.xcodedevelopers.Main;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrivex.xcodedevelopers.R;

import java.util.List;

import unnamed.CircleFocal;
import unnamed.ColorCompat;
import unnamed.FontLoader;
import unnamed.PromptAnimationListener;
import unnamed.PromptOptions;
import unnamed.PromptStateListener;
import unnamed.PromptUpdateListener;
import unnamed.PromptView;
import unnamed.RectFocal;
import unnamed.RectShape;
import unnamed.ShowcaseAttrs;
import unnamed.ShowcaseContext;
import unnamed.ShowcasePrompt;

/**
 * Shows a tour as a chain of prompts, one step at a time. Whether a tour was shown is stored per
 * key in private preferences as "shown_" + key.
 */
public class ShowcaseHelper {

    private static final String PREF_NAME = "cando_showcase_prefs";
    /**
     * The stored flag is keyed by these strings, so changing a key makes that tour show again for
     * every user.
     */
    public static final String MAIN_SEQUENCE_KEY_V2 = "main_sequence_v2";
    public static final String OWN_FEED_SEQUENCE_KEY = "own_feed_sequence_v1";
    public static final String SEARCH_FILTER_SEQUENCE_KEY = "search_filter_sequence_v1";

    /**
     * This is static, so only one sequence runs at a time across all activities. It is cleared
     * when a sequence ends, when the activity is gone, or by the last prompt's state listener.
     */
    private static boolean isShowing = false;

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
        // A null context counts as not shown.
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("shown_" + sequenceKey, false);
    }

    /**
     * Помечает последовательность как показанную.
     */
    public static void markSequenceAsShown(@Nullable Context context, String sequenceKey) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply() writes asynchronously, but reads through the same preferences see the new value
        // at once.
        prefs.edit().putBoolean("shown_" + sequenceKey, true).apply();
    }

    /**
     * Сбрасывает прогресс тура для конкретного ключа.
     */
    public static void clearSequenceShown(@Nullable Context context, String sequenceKey) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // This stores false instead of removing the key; isSequenceShown treats both the same way.
        prefs.edit().putBoolean("shown_" + sequenceKey, false).apply();
    }

    /**
     * Показывает последовательность подсказок.
     */
    public static void showSequence(@Nullable Activity activity, List<Step> steps, String sequenceKey, boolean overrideShown) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        if (steps == null || steps.isEmpty()) return;

        // overrideShown replays a tour that was already shown; finishing it marks it shown again.
        if (!overrideShown && isSequenceShown(activity, sequenceKey)) {
            return; // Уже показана
        }
        // A call made while another sequence is running is dropped, not queued.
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
        // If the activity goes away mid-tour, the flag is cleared but the tour is not marked
        // shown, so it runs again next time.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            isShowing = false;
            return;
        }

        // A tour is marked shown only after the index runs past the last step. This also happens
        // when the trailing steps were skipped, or when every step was skipped.
        if (index >= steps.size()) {
            markSequenceAsShown(activity, sequenceKey);
            isShowing = false;
            return;
        }

        Step step = steps.get(index);
        // Steps with a null or non-visible target get no prompt. Each skip adds one recursive
        // call.
        if (step.targetView == null || step.targetView.getVisibility() != View.VISIBLE) {
            // Если таргет не виден или null, пропускаем
            showStep(activity, steps, index + 1, sequenceKey);
            return;
        }

        String skipHint = activity.getString(R.string.showcase_skip_instruction);
        // The hint is appended with no separator, so the hint string must carry its own leading
        // spacing.
        String fullDescription = step.description + skipHint;

        // The next step starts only from the dismissal callback, never on a timer.
        showPrompt(activity, steps, index, step.targetView, step.title, fullDescription, () -> {
            showStep(activity, steps, index + 1, sequenceKey);
        });
    }

    private static void showPrompt(@NonNull final Activity activity, final List<Step> steps, final int index,
                                   View target, String title, String description, final Runnable onDismiss) {
        ShowcaseContext showcaseContext = new ShowcaseContext(4, activity);
        PromptOptions promptOptions = new PromptOptions();

        // Значения по умолчанию до применения темы
        promptOptions.textColorPrimary = Color.WHITE;
        promptOptions.textColorSecondary = Color.argb(179, 255, 255, 255);
        promptOptions.backgroundColor = Color.argb(244, 63, 81, 181);
        promptOptions.focalColor = Color.WHITE;
        promptOptions.autoDismiss = true;
        promptOptions.touchOutsideDismiss = true;
        promptOptions.touchTargetDismiss = true;
        promptOptions.blendMode = PorterDuff.Mode.MULTIPLY;
        promptOptions.showIndicator = true;
        promptOptions.titleGravity = Gravity.START;
        promptOptions.descriptionGravity = Gravity.START;

        CircleFocal focalImplementation = new CircleFocal();
        Paint circlePaint = new Paint();
        focalImplementation.paint = circlePaint;
        circlePaint.setAntiAlias(true);
        focalImplementation.position = new PointF();
        focalImplementation.basePosition = new PointF();
        focalImplementation.path = new Path();
        promptOptions.circleFocal = focalImplementation;

        RectFocal focalImplementation2 = new RectFocal();
        Paint rectPaint = new Paint();
        focalImplementation2.paint = rectPaint;
        rectPaint.setAntiAlias(true);
        focalImplementation2.position = new PointF();
        focalImplementation2.bounds = new RectF();
        focalImplementation2.path = new Path();
        promptOptions.rectFocal = focalImplementation2;

        RectShape focalImplementation3 = new RectShape();
        focalImplementation3.bounds = new RectF();
        promptOptions.rectShape = focalImplementation3;

        promptOptions.context = showcaseContext;

        // Sizes are given in dp and converted to px. For example, density 2.0 gives a focal radius
        // of 88 px and a padding of 44 px.
        float density = activity.getResources().getDisplayMetrics().density;
        promptOptions.focalRadius = 44f * density;
        promptOptions.focalPadding = 22f * density;
        promptOptions.focalMinSize = 18f * density;
        promptOptions.maxTextWidth = 400f * density;
        promptOptions.focalMargin = 40f * density;
        promptOptions.textPadding = 20f * density;
        promptOptions.contentPadding = 16f * density;

        // Переопределения из стиля темы
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(2130968576, typedValue, true);
        // The numeric indexes must follow the order of ShowcaseAttrs.STYLEABLE.
        TypedArray a = activity.obtainStyledAttributes(typedValue.resourceId, ShowcaseAttrs.STYLEABLE);
        promptOptions.textColorPrimary = a.getColor(14, promptOptions.textColorPrimary);
        promptOptions.textColorSecondary = a.getColor(20, promptOptions.textColorSecondary);
        // The title and description from the theme are replaced below by the step's own text.
        promptOptions.title = a.getString(13);
        promptOptions.description = a.getString(19);
        promptOptions.backgroundColor = a.getColor(2, promptOptions.backgroundColor);
        promptOptions.focalColor = a.getColor(6, promptOptions.focalColor);
        promptOptions.focalRadius = a.getDimension(7, promptOptions.focalRadius);
        promptOptions.focalPadding = a.getDimension(16, promptOptions.focalPadding);
        promptOptions.focalMinSize = a.getDimension(22, promptOptions.focalMinSize);
        promptOptions.maxTextWidth = a.getDimension(12, promptOptions.maxTextWidth);
        promptOptions.focalMargin = a.getDimension(26, promptOptions.focalMargin);
        promptOptions.textPadding = a.getDimension(8, promptOptions.textPadding);
        promptOptions.contentPadding = a.getDimension(27, promptOptions.contentPadding);
        promptOptions.touchOutsideDismiss = a.getBoolean(0, promptOptions.touchOutsideDismiss);
        promptOptions.touchTargetDismiss = a.getBoolean(1, promptOptions.touchTargetDismiss);
        promptOptions.retainFocus = a.getBoolean(4, promptOptions.retainFocus);
        promptOptions.showBorder = a.getBoolean(3, promptOptions.showBorder);
        promptOptions.titleStyle = a.getInt(17, promptOptions.titleStyle);
        promptOptions.descriptionStyle = a.getInt(23, promptOptions.descriptionStyle);
        String titleFontName = a.getString(15);
        promptOptions.titleTypeface = FontLoader.resolve(a.getInt(18, 0), promptOptions.titleStyle, titleFontName);
        String descriptionFontName = a.getString(21);
        promptOptions.descriptionTypeface = FontLoader.resolve(a.getInt(24, 0), promptOptions.descriptionStyle, descriptionFontName);
        promptOptions.fontName = a.getString(5);
        a.getColor(9, promptOptions.backgroundColor);
        a.getColorStateList(10);
        switch (a.getInt(11, -1)) {
            case 14:
                promptOptions.blendMode = PorterDuff.Mode.MULTIPLY;
                break;
            case 15:
                promptOptions.blendMode = PorterDuff.Mode.SCREEN;
                break;
            case 16:
                promptOptions.blendMode = PorterDuff.Mode.valueOf("ADD");
                break;
            case 3:
                promptOptions.blendMode = PorterDuff.Mode.SRC_OVER;
                break;
            case 5:
                promptOptions.blendMode = PorterDuff.Mode.SRC_IN;
                break;
            case 9:
                promptOptions.blendMode = PorterDuff.Mode.SRC_ATOP;
                break;
        }
        int target1 = a.getResourceId(25, 0);
        // No TypedArray read may come after recycle.
        a.recycle();
        // A target taken from the theme is overwritten below by the step's target.
        if (target1 != 0) {
            promptOptions.target = activity.findViewById(target1);
            if (promptOptions.target != null) {
                promptOptions.hasTarget = true;
            }
        }
        View parentView = activity.findViewById(android.R.id.content);
        if (parentView != null) {
            // The prompt is attached to the parent of the content view, so it can cover the whole
            // content area.
            promptOptions.parentView = ((View) parentView.getParent());
        }
        promptOptions.target = target;
        promptOptions.hasTarget = promptOptions.target != null;

        promptOptions.title = title;
        promptOptions.description = description;

        // These fields ignore the theme and always use the app's showcase colors.
        promptOptions.autoDismiss = true;
        promptOptions.showBorder = true;
        promptOptions.retainFocus = true;
        promptOptions.backgroundColor = ColorCompat.getColor(activity, R.color.showcase_overlay_bg);
        promptOptions.focalColor = ColorCompat.getColor(activity, R.color.colorPrimary);
        promptOptions.textColorPrimary = ColorCompat.getColor(activity, R.color.showcase_text_primary);
        promptOptions.textColorSecondary = ColorCompat.getColor(activity, R.color.showcase_text_secondary);

        promptOptions.stateListener = new PromptStateListener() {
            @Override
            public void onPromptStateChanged(ShowcasePrompt prompt, int newState) {
                // Only these two states call onDismiss and so advance the tour.
                if (newState == 3 || newState == 8) {
                    onDismiss.run();
                    return;
                }
                // Последний шаг закрыт без перехода дальше
                if ((newState == 4 || newState == 6) && index == steps.size() - 1) {
                    isShowing = false;
                }
            }
        };

        ShowcasePrompt prompt;
        // When called from showStep, both conditions always hold: the target was checked for null,
        // and the description is a concatenation, which is never null.
        if (promptOptions.hasTarget && (promptOptions.title != null || promptOptions.description != null)) {
            prompt = new ShowcasePrompt(promptOptions);
            // A default interpolator is set only if none was already configured.
            if (promptOptions.animationInterpolator == null) {
                promptOptions.animationInterpolator = new AccelerateDecelerateInterpolator();
            }
            int backgroundColor = promptOptions.backgroundColor;
            // The circle is drawn with the background colour and the rect with the focal colour.
            // Their base alphas come from each colour's own alpha.
            circlePaint.setColor(backgroundColor);
            focalImplementation.baseAlpha = Color.alpha(backgroundColor);
            circlePaint.setAlpha(focalImplementation.baseAlpha);
            int focalColor = promptOptions.focalColor;
            rectPaint.setColor(focalColor);
            focalImplementation2.baseAlpha = Color.alpha(focalColor);
            rectPaint.setAlpha(focalImplementation2.baseAlpha);
            focalImplementation2.highlightAlpha = 150;
            focalImplementation2.highlightEnabled = true;
            focalImplementation2.size = promptOptions.focalRadius;
        } else {
            prompt = null;
        }

        if (prompt != null) {
            PromptView promptView = prompt.promptView;
            int state = prompt.state;
            // Не показываем повторно, если подсказка уже запускается или показана
            if (state != 1 && state != 2) {
                ViewGroup group = promptView.options.context.getPromptParentView();
                // A prompt still dismissing, or a view with that id already in the parent, is
                // cleaned up before this view is added.
                if (prompt.isDismissing() || group.findViewById(2131362528) != null) {
                    prompt.cleanUp(prompt.state);
                }
                group.addView(promptView);
                ViewTreeObserver viewTreeObserver = ((ViewGroup) promptView.getParent()).getViewTreeObserver();
                // The layout listener is registered only on a live observer.
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(prompt.layoutListener);
                }
                // Order matters: set the state, prepare, reset the drawing to 0, then run a fresh
                // 0→1 animator for 225 ms.
                prompt.setState(1);
                prompt.prepare();
                prompt.updateAnimation(0f, 0f);
                prompt.cancelAnimations();
                prompt.animator = ValueAnimator.ofFloat(0f, 1f);
                prompt.animator.setInterpolator(promptView.options.animationInterpolator);
                prompt.animator.setDuration(225L);
                prompt.animator.addUpdateListener(new PromptUpdateListener(prompt, 0));
                prompt.animator.addListener(new PromptAnimationListener(prompt, 2));
                prompt.animator.start();
            }
        }
    }
}
