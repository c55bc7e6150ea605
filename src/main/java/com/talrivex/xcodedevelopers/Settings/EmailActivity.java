/*
 * Screen that shows the email_activity layout and displays a short toast with the email string
 * resource.
 */
package com.talrivex.xcodedevelopers.Settings;

import android.os.Bundle;
import android.widget.Toast;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.R;

public class EmailActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        setContentView(R.layout.email_activity);

    }

    @Override
    public void onStart() {

        super.onStart();

        // onStart runs each time the screen becomes visible, so the toast appears again after
        // returning from another screen.
        Toast.makeText(this, getResources().getString(R.string.email), Toast.LENGTH_SHORT).show();
    }

}
