/*
 * Checks that InputProcessor writes structured-field data to its stream as one record, with 0xFF
 * doubled and IAC EOR appended, and that sending locks the keyboard until reset.
 */
package haus.nightmare.lib3270j.input;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InputProcessorTest {

    @Test
    void sendsOneRecordWithIacDoubledAndLocksUntilReset() {
        ByteArrayOutputStream host = new ByteArrayOutputStream();
        InputProcessor input = new InputProcessor(host);
        assertFalse(input.isKeyboardLocked());

        input.sendStructuredFieldData(new byte[]{(byte) 0x88, 0x01, (byte) 0xFF, 0x02});
        // The one 0xFF becomes 0xFF 0xFF and 0xFF 0xEF ends the record, so four input bytes come
        // out as seven.
        assertArrayEquals(new byte[]{(byte) 0x88, 0x01, (byte) 0xFF, (byte) 0xFF, 0x02, (byte) 0xFF, (byte) 0xEF},
                host.toByteArray());
        assertTrue(input.isKeyboardLocked());
        input.reset();
        assertFalse(input.isKeyboardLocked());
    }
}
