package haus.nightmare.lib3270j.input;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * The session's path to the host: sends inbound records over the host connection.
 */
public class InputProcessor {

    private static final int IAC = 0xFF;
    private static final int EOR = 0xEF;

    private final OutputStream host;
    private boolean keyboardLocked = false;

    public InputProcessor(OutputStream host) {
        this.host = host;
    }

    /**
     * Sends an inbound record, which starts with its AID, as one TN3270 record: each 0xFF byte
     * doubled, ended by IAC EOR. Sending an AID locks the keyboard until {@link #reset()}.
     */
    public synchronized void sendStructuredFieldData(byte[] data) {
        ByteArrayOutputStream record = new ByteArrayOutputStream(data.length + 2);
        for (byte b : data) {
            record.write(b);
            if ((b & 0xFF) == IAC) {
                record.write(IAC);
            }
        }
        record.write(IAC);
        record.write(EOR);
        try {
            host.write(record.toByteArray());
            host.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        keyboardLocked = true;
    }

    /**
     * Unlocks the keyboard.
     */
    public synchronized void reset() {
        keyboardLocked = false;
    }

    public synchronized boolean isKeyboardLocked() {
        return keyboardLocked;
    }
}
