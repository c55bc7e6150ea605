/*
 * Builds readable summaries of a view's layout. appendLayoutParams writes size and margins into a
 * caller's StringBuilder and hands RelativeLayout rule decoding to ruleNames, while visibilityName
 * turns a visibility constant into its name. LayoutChangeLogger and TextWatchLogger pass their
 * messages to dump, and dumpImage forwards to dump unchanged.
 */
package com.talrivex.xcodedevelopers.Message;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import unnamed.MapHelper;

/**
 * Layout diagnostics helpers for views (layout params, RelativeLayout rules,
 * visibility). The logging entry points are currently no-ops.
 */
public final class ViewInspector
{
    private static final String TAG = "ViewInspector";

    /** Last logged state per view key. */
    private static final Map<String, String> LAST_STATE = new HashMap<>();

    private ViewInspector()
    {
    }

    /** Appends size, margins and RelativeLayout rules of the view's layout params. */
    private static void appendLayoutParams(StringBuilder sb, View view)
    {
        final ViewGroup.LayoutParams layoutParams;
        // A failure while reading the params appends nothing at all, whereas null params append
        // lp=null.
        try
        {
            layoutParams = view.getLayoutParams();
        } catch (Exception e)
        {
            return;
        }
        if (layoutParams == null)
        {
            sb.append(" | lp=null");
            return;
        }
        // These are the raw layout values, so MATCH_PARENT and WRAP_CONTENT appear as -1 and -2
        // rather than pixel sizes; margins follow in left, top, right, bottom order.
        sb.append(" | lp=").append(layoutParams.width).append('x').append(layoutParams.height);
        if (layoutParams instanceof ViewGroup.MarginLayoutParams)
        {
            final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
            sb.append(" margins=")
                    .append(marginParams.leftMargin).append(',')
                    .append(marginParams.topMargin).append(',')
                    .append(marginParams.rightMargin).append(',')
                    .append(marginParams.bottomMargin);
        }
        // RelativeLayout.LayoutParams also extends MarginLayoutParams, so such views get both
        // margins and rules.
        if (layoutParams instanceof RelativeLayout.LayoutParams)
        {
            sb.append(" rules=").append(ruleNames((RelativeLayout.LayoutParams) layoutParams));
        }
    }

    public static void dumpImage(View view, String tag, String label)
    {
        dump(view, tag, label);
    }

    private static String ruleNames(RelativeLayout.LayoutParams relativeLayoutParams)
    {
        final int[] rules;
        try
        {
            rules = relativeLayoutParams.getRules();
        } catch (Exception e)
        {
            return "?";
        }
        if (rules == null)
        {
            return "-";
        }
        // Each name sits at the index of the matching RelativeLayout rule constant, from LEFT_OF
        // at 0 to ALIGN_PARENT_END at 21.
        final String[] names =
                {
                        "LEFT_OF", "RIGHT_OF", "ABOVE", "BELOW",
                        "ALIGN_BASELINE", "ALIGN_LEFT", "ALIGN_TOP", "ALIGN_RIGHT",
                        "ALIGN_BOTTOM", "ALIGN_PARENT_LEFT", "ALIGN_PARENT_TOP",
                        "ALIGN_PARENT_RIGHT", "ALIGN_PARENT_BOTTOM", "CENTER_IN_PARENT",
                        "CENTER_HORIZONTAL", "CENTER_VERTICAL",
                        "START_OF", "END_OF", "ALIGN_START", "ALIGN_END",
                        "ALIGN_PARENT_START", "ALIGN_PARENT_END"
                };
        StringBuilder sb = new StringBuilder();
        // Bounding by both lengths keeps a longer rules array from running past names. A nonzero
        // entry means the rule is set, so BELOW and ALIGN_PARENT_LEFT together give
        // BELOW+ALIGN_PARENT_LEFT, in index order.
        for (int i = 0; i < rules.length && i < names.length; i++)
        {
            if (rules[i] != 0)
            {
                if (sb.length() > 0)
                {
                    sb.append('+');
                }
                sb.append(names[i]);
            }
        }
        // A dash marks both a missing rules array and one with no rule set, while a question mark
        // marks a failed read.
        return sb.length() == 0 ? "-" : sb.toString();
    }

    private static String visibilityName(int visibility)
    {
        if (visibility == View.VISIBLE)
        {
            return "VISIBLE";
        }
        if (visibility == View.INVISIBLE)
        {
            return "INVISIBLE";
        }
        if (visibility == View.GONE)
        {
            return "GONE";
        }
        // Any value other than the three constants goes to MapHelper.intOrDefault with a question
        // mark as the default.
        return MapHelper.intOrDefault(visibility, "?");
    }
    
    public static void watchText(TextView textView, String tag)
    {
    }

    public static void watch(View view, String tag)
    {
    }

    public static void watchTouch(View view, String tag)
    {
    }

    public static void dump(View view, String tag, String label)
    {
    }

    public static void dumpScrollableState(RecyclerView rv, String label)
    {
    }

    public static void event(String tag, String label
                         )
    {
    }

    public static void transition(String tag, String label)
    {
    }
}
