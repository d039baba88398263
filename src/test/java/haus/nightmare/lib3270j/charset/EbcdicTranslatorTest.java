/*
 * Checks that code page 037 maps 'A' to 0xC1, and that for a CJK ideograph it cannot hold,
 * unicodeToEbcdic gives a negative value and unicodeToDbcs gives -1.
 */
package haus.nightmare.lib3270j.charset;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EbcdicTranslatorTest {

    @Test
    void aCharacterTheCodePageCannotHoldIsNegative() {
        EbcdicTranslator translator = new EbcdicTranslator(new CodePage("IBM037"));
        assertEquals(0xC1, translator.unicodeToEbcdic('A'));
        assertTrue(translator.unicodeToEbcdic('\u65e5') < 0);
        assertEquals(-1, translator.unicodeToDbcs('\u65e5'));
    }
}
