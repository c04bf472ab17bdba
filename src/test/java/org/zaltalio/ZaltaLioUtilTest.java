/*
 * Checks the text helpers that turn type names and cell text into values and that pull the first
 * real number out of a string. It also checks how the column renderer writes a value, according to
 * its kind and magnitude.
 */
package org.zaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

/**
 * Job 16: the text helpers, and how the plot writes values.
 */
public class ZaltaLioUtilTest {

    @Test
    public void typeNamesAndTextBecomeValues() {
        String[] names = {"integer", "Int", "DOUBLE", "float", "real", "date", "text"};
        Class[] types = {Integer.class, Integer.class, Double.class, Double.class, Double.class, Date.class, Object.class};
        for (int i = 0; i < names.length; i++) {
            // Case does not matter, and "text" maps to Object, which convert leaves as the string
            // itself.
            assertEquals(types[i], ZaltaLioUtil.stringToType(names[i]));
        }
        assertEquals(12, ZaltaLioUtil.convert("12", Integer.class));
        assertEquals(2.5, ZaltaLioUtil.convert("2.5", Double.class));
        // The deprecated Date constructor counts years from 1900 and months from 0, so it names
        // the same day as the slash-separated text.
        assertEquals(new Date(124, 0, 15), ZaltaLioUtil.convert("2024/01/15", Date.class));
        assertEquals("12", ZaltaLioUtil.convert("12", Object.class));
        try {
            // Integer conversion does not round or truncate a decimal; it throws.
            ZaltaLioUtil.convert("1.5", Integer.class);
            fail();
        } catch (NumberFormatException e) {
        }
    }

    @Test
    public void theFirstRealStartsAtItsSignPointOrFirstDigit() {
        assertEquals(12.5, ZaltaLioUtil.findFirstReal("x=12.5"), 1e-9);
        assertEquals(-12.5, ZaltaLioUtil.findFirstReal("x=-12.5"), 1e-9);
        assertEquals(-0.5, ZaltaLioUtil.findFirstReal("x=-.5"), 1e-9);
        // Text without any number gives 0.0, while a number followed by more text fails to parse
        // instead of stopping at the space.
        assertEquals(0.0, ZaltaLioUtil.findFirstReal("none"), 1e-9);
        try {
            ZaltaLioUtil.findFirstReal("12.5 kg");
            fail();
        } catch (NumberFormatException e) {
        }
    }

    @Test
    public void valuesAreWrittenByMagnitude() {
        ZaltaLioColumnRenderer r = new ZaltaLioColumnRenderer();
        Object[] values = {null, 0.0, -0.00001234, 2.5, 12.25, 12345.6, new Date(124, 0, 15, 8, 30), "red", 7};
        // Tiny magnitudes switch to exponent form, and fewer decimals show as values grow, so
        // 12.25 reads 12.2 and 12345.6 reads 12346; null prints as ?.
        String[] texts = {"?", "0", "-1.234E-05", "2.5", "12.2", "12346", "2024/01/15 08:30", "red", "7"};
        for (int i = 0; i < values.length; i++) {
            assertEquals(texts[i], r.columnObjectToString(null, values[i]));
        }
    }
}
