/*
 * Any callback a subclass does not override does nothing, so a listener that overrides only
 * afterTextChanged silently ignores the other two notifications.
 */
package com.quanolor.event.utils.adapter;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher with empty methods, so a listener overrides only the callbacks it needs.
 */
public class TextWatcherAdapter implements TextWatcher {

    public TextWatcherAdapter() {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
