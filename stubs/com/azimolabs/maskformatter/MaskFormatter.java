// Stand-in for azimolabs' MaskFormatter: a TextWatcher fitting an EditText's text to a mask ('9' a digit, '%' a letter or digit).
package com.azimolabs.maskformatter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskFormatter implements TextWatcher {
    private final String mask;
    private boolean busy;

    /** The EditText is the one this watcher gets added to; the Editable passed to afterTextChanged is edited. */
    public MaskFormatter(String mask, EditText editText) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        if (busy) return;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length() && out.length() < mask.length(); i++) {
            char c = s.charAt(i);
            if (mask.charAt(out.length()) == '9' ? Character.isDigit(c) : Character.isLetterOrDigit(c)) out.append(c);
        }
        if (out.toString().contentEquals(s)) return;
        busy = true;
        try {
            s.replace(0, s.length(), out);
        } finally {
            busy = false;
        }
    }
}
