package com.talrivex.xcodedevelopers.Crash;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.R;

/**
 * Screen whose button deliberately throws an uncaught exception so the crash
 * reporter captures it and submits it to the CrashReport collection.
 */
public class CrashTestActivity extends BaseActivity {

    private static final String TAG = "CrashTest";

    /**
     * Sets up the crash-test screen; the only action on it is the button below, which ends the
     * process on purpose.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_test);

        // The action bar can be absent, depending on the theme, so the title is set only when it
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.crash_test_title);
        }

        // The handler logs, shows a toast, then throws; nothing catches the exception, so it
        // leaves onClick on the main thread.
        findViewById(R.id.buttonCrashTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.d(TAG, "[Task 708] Deliberate crash triggered by Manager (debug build).");
                Toast.makeText(CrashTestActivity.this, R.string.crash_test_triggered, Toast.LENGTH_SHORT).show();
                // Deliberately uncaught on the UI thread so the crash reporter handles it.
                throw new RuntimeException("APP_DEBUG_CRASH_TASK708: deliberate crash test");
            }
        });
    }
}
