package com.talrivex.xcodedevelopers.Settings;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Constants;
import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Profile.ProfileViewModel;
import com.talrivex.xcodedevelopers.R;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports the user named by the "user_uid" extra: the ticked reasons and an optional text go to
 * the "reportUser" cloud function, which checks for self, duplicate and AI-persona reports.
 */
public class ReportActivity extends BaseActivity {

    private static final String TAG = "ReportActivity";

    /**
     * Reason keys sent to the server, in the order of {@link #REASON_BOXES}.
     */
    private static final String[] REASON_KEYS = {"abusive", "adult", "adverts", "fake", "offence",
            "photos", "religious", "spam", "underage"};
    private static final int[] REASON_BOXES = {R.id.checkBoxProfileReportAbusive, R.id.checkBoxProfileReportAdult,
            R.id.checkBoxProfileReportAdverts, R.id.checkBoxProfileReportFake, R.id.checkBoxProfileReportOffence,
            R.id.checkBoxProfileReportPhotos, R.id.checkBoxProfileReportReligious, R.id.checkBoxProfileReportSpam,
            R.id.checkBoxProfileReportUnderage};

    private final ProfileViewModel profileViewModel = new ProfileViewModel();

    private String reportedUid;
    private EditText editTextProfileReportOther;
    private Button buttonProfileReportButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_activity);

        reportedUid = getIntent().getStringExtra("user_uid");

        Toolbar toolbar = findViewById(R.id.toolbarReport);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.report_user);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        editTextProfileReportOther = findViewById(R.id.editTextProfileReportOther);
        buttonProfileReportButton = findViewById(R.id.buttonProfileReportButton);
        buttonProfileReportButton.setOnClickListener(v -> sendReport());
    }

    private void sendReport() {
        List<String> reasons = new ArrayList<>();
        for (int i = 0; i < REASON_BOXES.length; i++) {
            CheckBox box = findViewById(REASON_BOXES[i]);
            if (box.isChecked()) reasons.add(REASON_KEYS[i]);
        }
        String other = editTextProfileReportOther.getText().toString().trim();
        // A free text alone counts as a reason.
        if (reasons.isEmpty() && other.isEmpty()) {
            Toast.makeText(this, R.string.please_select_report_types_to_send, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!other.isEmpty()) reasons.add("other");

        ParseUser parseUser = ParseUser.getCurrentUser();
        Map<String, Object> params = new HashMap<>();
        params.put("report_user", reportedUid);
        params.put(Constants.FIELD_REPORT_USERBY, parseUser != null ? parseUser.getObjectId() : null);
        params.put(Constants.FIELD_REPORT_REASON, android.text.TextUtils.join(",", reasons));
        params.put("report_text", other);
        params.put(Constants.FIELD_REPORT_DATE, new Date());

        // Kept off until the answer arrives, so one tap sends one report.
        buttonProfileReportButton.setEnabled(false);
        profileViewModel.reportUser(params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (isFinishing() || isDestroyed()) return;
                buttonProfileReportButton.setEnabled(true);
                if (e == null) {
                    Toast.makeText(ReportActivity.this, R.string.user_reported, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    AppLog.e(TAG, "reportUser FAILED user=" + reportedUid, e);
                    Toast.makeText(ReportActivity.this, ErrorHelper.getErrorMessage(ReportActivity.this, e), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
