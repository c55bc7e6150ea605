/*
 * TextWatcher that reports the text length and line count of a TextView through ViewInspector.dump
 * under a fixed label after each edit; the before and during callbacks do nothing.
 */
package com.talrivex.xcodedevelopers.Message;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

class TextWatchLogger implements TextWatcher
{
    final TextView field;
    final String label;

    public TextWatchLogger(TextView textView, String tag)
    {
        field = textView;
        label = tag;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void afterTextChanged(final Editable editable)
    {
        // Posted so the line count is read on the UI queue after the edit.
        field.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Length is -1 for a null editable; the editable is read only when the posted task
                // runs, so it shows its state at that moment.
                ViewInspector.dump(field, label, "text len=" + (editable == null ? -1 : editable.length()) + " lines=" + field.getLineCount());
            }
        });
    }
}
