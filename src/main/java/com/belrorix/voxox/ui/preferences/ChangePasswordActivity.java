/*
 * Lets a signed-in user change their password: three fields are checked in order, and only if all
 * pass is the new password sent through a background task. The Done key on the confirm field and
 * the onChangePassword click handler both go through submitIfValid, which runs validateInputs and
 * then updatePassword. On success the session is rebuilt with the new password and the screen
 * closes with RESULT_OK; otherwise an error dialog is shown and the screen stays open.
 */
package com.belrorix.voxox.ui.preferences;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.ui.BaseActivity;

import app.model.ConfigResponse;
import app.viewmodel.PushRegistrationPresenter;
import app.util2.AppLog;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util.InputValidator;

public class ChangePasswordActivity extends BaseActivity
{
  private String TAG = "ChangePasswordActivity";
  private EditText currentPasswordView;
  private EditText newPasswordView;
  private EditText confirmPasswordView;
  /**
   * Set by validateInputs and read later by the task callback to build the new session, so
   * validation must run before updatePassword.
   */
  private String newPassword;
  /**
   * True from task start until its callback finishes, so more taps or Done presses while a request
   * is in flight send nothing.
   */
  private boolean submitting;

  private void submitIfValid()
  {
    if(isValidInput())
    {
      updatePassword();
    }
  }

  private void clearFields()
  {
    currentPasswordView.setText(null);
    newPasswordView.setText(null);
    confirmPasswordView.setText(null);

    newPassword = null;
  }

  private void updatePassword()
  {
    // With no network it returns before setting submitting, so the user can simply retry.
    if (!AppUtils.checkNetworkAvailable(this))
    {
      return;
    }
    if(!submitting)
    {
      submitting = true;
      showProgress();

      // Raised for the length of the request and lowered again at the end of onTaskCompleted,
      // whatever the result.
      SessionManager.INSTANCE.setMigrationDone(true);
      new PushRegistrationPresenter(newPassword) {
        @Override
        public void onTaskCompleted(Integer resultCode) {
          super.onTaskCompleted(resultCode);

          // Starts as the generic error; only the full success path replaces it, which also
          // suppresses the dialog below. For example, resultCode 0 with an unsuccessful config
          // keeps error_invalid_request and shows it.
          int statusRes = R.string.error_invalid_request;
          if (resultCode == 0) {
            ConfigResponse config = response.getResponse();
            if (config.isSuccess()) {
              SessionManager sessionManager = SessionManager.INSTANCE;

              String userId = sessionManager.getCarrierName(ChangePasswordActivity.this);
              // The user id and remember-me choice are carried over from the current session; only
              // the password and config change.
              if (sessionManager.createLoginSession(userId, newPassword, config, sessionManager.isRememberMe())) {
                sessionManager.syncDisplayName(ChangePasswordActivity.this);

                //As password has been updated clear all fields
                clearFields();

                // finish is called here, but hiding the progress and resetting the flags below
                // still run.
                setResult(RESULT_OK);
                finish();
                statusRes = R.string.info_password_updated;
              } else {
                AppLog.warn(TAG, "UpdatePasswordTask() : Unable to create new login session");
              }
            } else {
              AppLog.warn(TAG, "UpdatePasswordTask() : Bad sign in response");
            }
          } else {
            AppLog.warn(TAG, "UpdatePasswordTask() : HTTP Failure");
          }

          hideProgress();

          if (statusRes != R.string.info_password_updated) {
            DialogUtils.showHtmlDialog(ChangePasswordActivity.this, getString(statusRes));
          }

          submitting = false;
          SessionManager.INSTANCE.setMigrationDone(false);
        }
      }.execute();
    }
  }

  private void clearErrors()
  {
    AppUtils.setFieldError(currentPasswordView, false, null /*error*/);
    AppUtils.setFieldError(newPasswordView, false, null /*error*/);
    AppUtils.setFieldError(confirmPasswordView, false, null /*error*/);
  }

  private int validateInputs()
  {
    // -1 means no error yet. Android string resource ids are positive, so each later block runs
    // only while errorId is still negative, and the first failing check sets the error and focuses
    // its field.
    int errorId = -1;
    clearErrors();

    String password = currentPasswordView.getText().toString();
    InputValidator.normalizeInput(password);
    if(!SessionManager.INSTANCE.isCurrentPassword(password))
    {
      errorId = R.string.error_current_password_incorrect;
      AppUtils.setFieldError(currentPasswordView, true, null /*error*/);
      currentPasswordView.requestFocus();
    }

    if(errorId < 0)
    {
      // No errors so far, validate new password:
      password = newPasswordView.getText().toString();
      InputValidator.normalizeInput(password);
      newPassword = password;

      // A positive result is a string resource id for the broken rule and stops the remaining
      // checks.
      errorId = InputValidator.validatePassword(password);
      if(errorId > 0)
      {
        AppUtils.setFieldError(newPasswordView, true, null /*error*/);
        newPasswordView.requestFocus();
      }
    }

    if(errorId < 0)
    {
      // No error so far, check if new password is the same as the current one:
      if(SessionManager.INSTANCE.isCurrentPassword(newPassword))
      {
        errorId = R.string.error_new_password_same_as_current;
        AppUtils.setFieldError(newPasswordView, true, null /*error*/);
        newPasswordView.requestFocus();
      }
    }

    if(errorId < 0)
    {
      // Still no error, match new password with confirm password:
      password = confirmPasswordView.getText().toString();
      InputValidator.normalizeInput(password);
      // newPassword is never null here, because reaching this block means the block that sets it
      // has already run.
      if(!newPassword.equals(password))
      {
        errorId = R.string.error_password_not_matched;
        AppUtils.setFieldError(confirmPasswordView, true, null /*error*/);
        confirmPasswordView.requestFocus();
      }
    }

    return errorId;
  }

  public void onChangePassword(View view)
  {
    submitIfValid();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_password);

    currentPasswordView = findViewById(R.id.currentPasswordView);
    newPasswordView = findViewById(R.id.newPasswordView);

    confirmPasswordView = findViewById(R.id.confirmPasswordView);
    confirmPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
      {
        boolean handled = false;
        // Only the Done action submits; other actions return false so the system handles them as
        // usual.
        if(id == EditorInfo.IME_ACTION_DONE)
        {
          submitIfValid();
          handled = true;
        }
        return handled;
      }
    });

    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(getString(R.string.title_change_password));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if(android.R.id.home == item.getItemId())
    {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  protected boolean isValidInput()
  {
    boolean valid = true;

    int resourceId = validateInputs();
    // A positive id is shown as a long toast; the dialog is used only for errors from the request.
    if(resourceId > 0)
    {
      valid = false;
      AppLog.debug(TAG, "isValidInput() : error = " + getString(resourceId));
      DialogUtils.showLongToast(resourceId);
    }

    return valid;
  }
}
