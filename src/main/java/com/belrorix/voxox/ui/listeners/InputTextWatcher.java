package com.belrorix.voxox.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.util2.AppUtils;

/**
 * Clears the error state of an input field as soon as the user edits it.
 */
public class InputTextWatcher implements TextWatcher {

    private final EditText field;

    public InputTextWatcher(final EditText field) {
        this.field = field;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        AppUtils.setFieldError(field, false, null);
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }
}
