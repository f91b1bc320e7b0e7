// Stand-in for azimolabs' MaskFormatter: a TextWatcher fitting an EditText's text to a mask ('9' digit, '%' letter or digit, other chars literal).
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
        int len = mask.length();
        for (int i = 0; i < s.length() && out.length() < len; i++) {
            char c = s.charAt(i), m = mask.charAt(out.length());
            boolean typedLiteral = false;
            while (m != '9' && m != '%') { // literal: insert it, swallowing c if c is that literal
                out.append(m);
                if (c == m) typedLiteral = true;
                if (typedLiteral || out.length() == len) break;
                m = mask.charAt(out.length());
            }
            if (typedLiteral || out.length() == len) continue;
            if (m == '9' ? Character.isDigit(c) : Character.isLetterOrDigit(c)) out.append(c);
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
