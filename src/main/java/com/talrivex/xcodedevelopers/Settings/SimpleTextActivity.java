/*
 * Shows a screen whose toolbar title and body text come from the launching Intent's "title" and
 * "content" string extras, and closes it when the toolbar's up arrow is tapped.
 */
package com.talrivex.xcodedevelopers.Settings;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.R;

public class SimpleTextActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_text_activity);

        // Both extras are read once, at creation; a missing extra yields null here.
        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");

        Toolbar toolbar = findViewById(R.id.toolbarSimpleText);
        // The toolbar has to be installed as the action bar before getSupportActionBar is used
        // below, or the title and up arrow would not apply to it.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The up arrow is handled directly on the toolbar by closing the activity.
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView textView = findViewById(R.id.textViewSimpleTextContent);
        textView.setText(content);
    }
}
