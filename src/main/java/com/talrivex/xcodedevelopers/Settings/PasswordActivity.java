/*
 * Lets a signed-in Parse user set a new password. onCreate sends anyone without a current Parse
 * user back to StartActivity, then wires up the toolbar and the update button. A tap checks both
 * fields with validateNewPassword, shows a progress dialog the user cannot cancel, and passes the
 * new password to AccountSettingsViewModel.assignPassword. Its callback closes the dialog and
 * either returns to AccountActivity or shows a failure toast.
 */
package com.talrivex.xcodedevelopers.Settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talrivex.xcodedevelopers.BaseActivity;
import com.talrivex.xcodedevelopers.Extra.DialogGuards;
import com.talrivex.xcodedevelopers.R;
import com.talrivex.xcodedevelopers.Start.StartActivity;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public class PasswordActivity extends BaseActivity {

    ParseUser parseUser;
    EditText editTextPasswordNew, editTextPasswordCheck;
    Button buttonPasswordUpdate;
    //dialog to show the update status
    ProgressDialog dialog;
    private AccountSettingsViewModel accountSettingsViewModel = new AccountSettingsViewModel();
    Toolbar toolbarPasswordToolbar;
    String user_email,currentUser;

    /**
     * Returns a localized error message, or null when the pair is acceptable. Length is checked
     * before matching, so "abc"/"xyz" gets the length message, while "secret1"/"secret2" gets the
     * mismatch message. It is static and reads no views, so it can run without the activity's
     * layout.
     */
    public static String validateNewPassword(Context context, String passwordNew, String passwordCheck) {
        if (passwordNew == null || passwordNew.length() < 6) {
            return context.getString(R.string.your_new_password_should_be_at_least_6_characters_please_recheck_it);
        }

        // passwordNew cannot be null here, because the first check already returned on null.
        if (passwordCheck == null || !passwordNew.equals(passwordCheck)) {
            return context.getString(R.string.new_password_and_confirm_passwords_do_not_match_please_recheck_it);
        }

        return null;
    }

    @Override
    public void  onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_activity);

        //initialize
        parseUser= ParseUser.getCurrentUser();// get current user from parse

        //check current user in parse
        if (parseUser == null) {
            // CLEAR_TOP closes any activities above an existing StartActivity in the task. finish
            // and return stop the rest of onCreate from touching views for a missing user.
            Intent intent = new Intent(this, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);//bring back to start
            finish();
            return;
        }
        //initialize
        editTextPasswordNew =findViewById(R.id.editTextPasswordNew);
        editTextPasswordCheck =findViewById(R.id.editTextPasswordCheck);
        buttonPasswordUpdate =findViewById(R.id.buttonPasswordUpdate);
        //retrive toolbar

        toolbarPasswordToolbar =  findViewById(R.id.toolbarPasswordToolbar);
        setSupportActionBar(toolbarPasswordToolbar);//set toolbar
        // getSupportActionBar returns the toolbar only after setSupportActionBar on the line
        // above, so these calls must stay in this order.
        getSupportActionBar().setTitle(getString(R.string.password_update));//title for toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//display home button
        toolbarPasswordToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//back button click event
                finish();
            }
        });
        Intent intent=getIntent();
        user_email= intent.getStringExtra("user_email");//get email from the intent
        //click for password update button
        buttonPasswordUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPassword = editTextPasswordNew.getText().toString();
                String confirmPassword = editTextPasswordCheck.getText().toString();

                // Any non-null result is the message to show, and the handler returns before any
                // dialog or server call.
                String validationError = validateNewPassword(PasswordActivity.this, newPassword, confirmPassword);
                if (validationError != null) {
                    Toast.makeText(PasswordActivity.this, validationError, Toast.LENGTH_SHORT).show();
                    return;
                }

                //show dialog with message
                dialog = new ProgressDialog(PasswordActivity.this);
                dialog.setTitle(getString(R.string.please_wait));
                dialog.setMessage(getString(R.string.updating_password));
                dialog.setCancelable(false);
                dialog.show();

                accountSettingsViewModel.assignPassword(newPassword, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        // The dialog is dismissed before branching, so it closes on both success
                        // and failure.
                        DialogGuards.dismiss(dialog);
                        if (e == null) {
                            Intent intent = new Intent(PasswordActivity.this, AccountActivity.class);
                            // If an AccountActivity is already in the task, CLEAR_TOP closes the
                            // activities above it, this screen included, instead of stacking a new
                            // copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            Toast.makeText(PasswordActivity.this, getString(R.string.password_updated_succesfully), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PasswordActivity.this, getString(R.string.password_update_failed_please_try_again_later), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

    }
}
