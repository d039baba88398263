package haus.nightmare.lib3270j.ft;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * States, replies and translate tables of a DFT file transfer.
 * <p>
 * Each reply starts with the inbound AID 0x88, a two-byte length that leaves out the 0x88, then
 * 0xD0 and the two-byte reply code.
 */
public final class FTConstants {

    public enum FTState {
        NONE,
        RUNNING,
        ABORT_WAIT,
        ABORT_SENT
    }

    public static final byte[] RB_OPEN_ACK = reply(0x0009);

    public static final byte[] RB_CLOSE_ACK = reply(0x4109);

    public static final byte[] RB_GET_PAST_EOF = reply(0x4608, 0x69, 0x04, 0x22, 0x00);

    public static final byte[] RB_OPEN_FAILED = reply(0x0008, 0x69, 0x04, 0x01, 0x00);

    public static final byte[] STREAM_NAME_FT_MSG_BYTES_ASCII = "FT:MSG".getBytes(StandardCharsets.US_ASCII);

    public static final byte[] STREAM_NAME_FT_MSG_BYTES_EBCDIC = "FT:MSG".getBytes(Charset.forName("IBM037"));

    /**
     * IND$FILE's EBCDIC-to-ASCII table: code page 037 read as Latin-1.
     */
    public static final int[] FT2ASC = new int[256];

    /**
     * The inverse of FT2ASC.
     */
    public static final int[] ASC2FT = new int[256];

    static {
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        String latin1 = new String(all, Charset.forName("IBM037"));
        for (int i = 0; i < 256; i++) {
            FT2ASC[i] = latin1.charAt(i);
        }
        // The JDK reads NL (0x15) as LF, like 0x25; code page 037 has NL at Latin-1 0x85.
        FT2ASC[0x15] = 0x85;
        for (int i = 0; i < 256; i++) {
            ASC2FT[FT2ASC[i]] = i;
        }
    }

    private FTConstants() {
    }

    /**
     * Acknowledges a Data Insert: reply code 0x4705, then 0x6306 and the four-byte record number.
     */
    public static byte[] createDataAck(long recnum) {
        return reply(0x4705, 0x63, 0x06, (int) (recnum >> 24), (int) (recnum >> 16),
                (int) (recnum >> 8), (int) recnum);
    }

    private static byte[] reply(int code, int... body) {
        byte[] out = new byte[6 + body.length];
        int length = out.length - 1;
        out[0] = (byte) 0x88;
        out[1] = (byte) (length >> 8);
        out[2] = (byte) length;
        out[3] = (byte) 0xD0;
        out[4] = (byte) (code >> 8);
        out[5] = (byte) code;
        for (int i = 0; i < body.length; i++) {
            out[6 + i] = (byte) body[i];
        }
        return out;
    }
}
