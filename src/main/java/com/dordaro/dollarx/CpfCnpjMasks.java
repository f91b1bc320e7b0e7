/*
 * Keeps an EditText in CPF or CNPJ layout while the user types. insert returns a TextWatcher whose
 * afterTextChanged strips every non-digit, keeps at most 14 digits and picks the CPF mask for up
 * to 11 digits or the CNPJ mask beyond that. It rewrites the field only when the masked text
 * differs from what is there.
 */
package com.dordaro.dollarx;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CpfCnpjMasks {

    /**
     * Each '#' takes the next digit. Any other character is copied only when a digit still follows
     * it, so "123" stays "123" and never becomes "123.".
     */
    private static final String CPF_MASK = "###.###.###-##";
    private static final String CNPJ_MASK = "##.###.###/####-##";

    // Formats the typed digits as a CPF up to 11 digits and as a CNPJ past that, up to 14
    public static TextWatcher insert(final EditText editText) {
        return new TextWatcher() {
            private boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating)
                    return;

                String digits = s.toString().replaceAll("[^0-9]", "");
                if (digits.length() > 14)
                    digits = digits.substring(0, 14);
                // For example, 12 digits "123456789012" pick the CNPJ mask and become
                // "12.345.678/9012".
                String mask = digits.length() > 11 ? CNPJ_MASK : CPF_MASK;

                StringBuilder masked = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    // The loop stops the moment the digits run out, before any trailing separator
                    // is added.
                    if (i == digits.length())
                        break;
                    masked.append(m == '#' ? digits.charAt(i++) : m);
                }

                // When the text is already masked, nothing is set, so the cursor stays wherever
                // the user put it.
                if (!masked.toString().equals(s.toString())) {
                    isUpdating = true;
                    editText.setText(masked);
                    // The rewrite changes the length, so the cursor is put back at the end.
                    editText.setSelection(masked.length());
                    isUpdating = false;
                }
            }
        };
    }
}
