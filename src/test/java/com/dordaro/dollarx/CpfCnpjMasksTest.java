/*
 * Checks the CPF/CNPJ watcher on a real EditText. setText fires the watcher, which rewrites the
 * field before getText reads it back.
 */
package com.dordaro.dollarx;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;

public class CpfCnpjMasksTest extends AppTest {

    @Test
    public void masksCpfUpTo11DigitsAndCnpjUpTo14() {
        EditText cpf = new EditText(context());
        cpf.addTextChangedListener(CpfCnpjMasks.insert(cpf));
        // The last two cases show digits past the fourteenth being dropped, and letters, hyphens
        // and spaces being stripped.
        String[][] cases = {{"12345678901", "123.456.789-01"}, {"123456789012", "12.345.678/9012"},
                {"12345678901234999", "12.345.678/9012-34"}, {"1a2-b3 4", "123.4"}};
        for (String[] c : cases) {
            cpf.setText(c[0]);
            assertEquals(c[1], cpf.getText().toString());
        }
    }
}
