package com.talrivex.xcodedevelopers.Settings;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Profile.UserRepository;
import com.talrivex.xcodedevelopers.R;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact form: the ticked topics and an optional text become one "supports" row.
 */
public class SupportActivity extends BaseActivity {

    private static final String TAG = "SupportActivity";

    /**
     * Topic keys stored in the row, in the order of {@link #TOPIC_BOXES}.
     */
    private static final String[] TOPIC_KEYS = {"billing", "difficult", "enjoy", "freezes", "friends",
            "notify", "referral"};
    private static final int[] TOPIC_BOXES = {R.id.checkBoxSupportBilling, R.id.checkBoxSupportDifficult,
            R.id.checkBoxSupportEnjoy, R.id.checkBoxSupportFreezes, R.id.checkBoxSupportFriends,
            R.id.checkBoxSupportNotify, R.id.checkBoxSupportReferral};

    private final AccountSettingsViewModel accountSettingsViewModel = new AccountSettingsViewModel();

    private EditText editTextSupportOther;
    private Button buttonSupportButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_activity);

        Toolbar toolbar = findViewById(R.id.toolbarSupport);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.help_and_support);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        editTextSupportOther = findViewById(R.id.editTextSupportOther);
        buttonSupportButton = findViewById(R.id.buttonSupportButton);
        buttonSupportButton.setOnClickListener(v -> sendTicket());
    }

    private void sendTicket() {
        List<String> topics = new ArrayList<>();
        for (int i = 0; i < TOPIC_BOXES.length; i++) {
            CheckBox box = findViewById(TOPIC_BOXES[i]);
            if (box.isChecked()) topics.add(TOPIC_KEYS[i]);
        }
        String other = editTextSupportOther.getText().toString().trim();
        // A free text alone is enough for a ticket.
        if (topics.isEmpty() && other.isEmpty()) {
            Toast.makeText(this, R.string.please_select_support_types_to_send, Toast.LENGTH_SHORT).show();
            return;
        }

        ParseUser parseUser = ParseUser.getCurrentUser();
        Map<String, Object> values = new HashMap<>();
        values.put("support_userby", parseUser != null ? parseUser.getObjectId() : null);
        values.put("support_topics", android.text.TextUtils.join(",", topics));
        values.put("support_text", other);
        values.put("support_date", new Date());

        // Kept off until the answer arrives, so one tap sends one ticket.
        buttonSupportButton.setEnabled(false);
        accountSettingsViewModel.addSupportTicket(values, new UserRepository.ProfileCallback() {
            @Override
            public void onProfileLoaded(ParseObject profile) {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(SupportActivity.this, R.string.your_feedback_is_sent, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(ParseException e) {
                if (isFinishing() || isDestroyed()) return;
                buttonSupportButton.setEnabled(true);
                AppLog.e(TAG, "addSupportTicket FAILED", e);
                Toast.makeText(SupportActivity.this, ErrorHelper.getErrorMessage(SupportActivity.this, e), Toast.LENGTH_LONG).show();
            }
        });
    }
}
