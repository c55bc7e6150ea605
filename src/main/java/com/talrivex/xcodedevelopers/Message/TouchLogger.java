/*
 * OnTouchListener whose onTouch builds one debug line per event from the event and the view's
 * current flags. It keeps no state between events except the label, so each line stands alone.
 */
package com.talrivex.xcodedevelopers.Message;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talrivex.xcodedevelopers.Extra.AppLog;

/**
 * Per-MotionEvent logger for a watched view: action, coords, and the view's
 * interactivity snapshot (clickable/longClickable/focusable/movementMethod).
 * Always returns false so the view's own touch handling continues.
 */
class TouchLogger implements View.OnTouchListener
{
    final String label;

    public TouchLogger(String label)
    {
        this.label = label;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        final String action;
        // getActionMasked strips the pointer index, so multi-touch events map to their base
        // action; only DOWN, UP and CANCEL get names, and any other action, such as MOVE, is
        // logged as its numeric constant, for example 2.
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                action = "DOWN";
                break;
            case MotionEvent.ACTION_UP:
                action = "UP";
                break;
            case MotionEvent.ACTION_CANCEL:
                action = "CANCEL";
                break;
            default:
                action = String.valueOf(event.getActionMasked());
                break;
        }
        final String mm;
        {
            // Only TextViews have a movement method: any other view, or a TextView with none set,
            // logs mm=none, otherwise the simple class name such as LinkMovementMethod.
            if (view instanceof TextView)
            {
                final TextView tv = (TextView) view;
                mm = (tv.getMovementMethod() == null ? "none" : tv.getMovementMethod().getClass().getSimpleName()
                );
            } else
            {
                mm = "none";
            }
        }
        AppLog.d("ViewInspector", "[VI-touch] " + label + " | " + action
                + " x=" + (int) event.getX() + " y=" + (int) event.getY()
                + " | clickable=" + view.isClickable()
                + " longClickable=" + view.isLongClickable()
                + " focusable=" + view.isFocusable()
                + " mm=" + mm
        );
        return false;
    }
}
