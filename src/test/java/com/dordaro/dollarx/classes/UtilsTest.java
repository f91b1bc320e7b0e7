/*
 * Checks that Utils.GetDoubleFromAPI reads the simulation endpoint's Brazilian-formatted answer,
 * which uses a thousands dot and a decimal comma, as a plain double.
 */
package com.dordaro.dollarx.classes;

import static org.junit.Assert.assertEquals;

import com.dordaro.dollarx.AppTest;

import java.net.URL;

import org.junit.Test;

public class UtilsTest extends AppTest {

    @Test
    public void doubleFromApiReadsBrazilianNumbers() throws Exception {
        // simular answers "6.481,44"
        assertEquals(6481.44, Utils.GetDoubleFromAPI(new URL("http://203.0.113.10/simular?valor=1234.56")), 0);
    }
}
