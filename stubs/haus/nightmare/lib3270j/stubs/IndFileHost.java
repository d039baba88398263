package haus.nightmare.lib3270j.stubs;

import haus.nightmare.lib3270j.ft.FTDft;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the mainframe's IND$FILE, its DFT side: not the host program, only what the tests
 * and the example need of it. It hands an FTDft the structured fields that the host sends (a
 * two-byte length, 0xD0, the two-byte request code, the body), reads FTDft's replies from the
 * TN3270 records that the InputProcessor writes to {@link #terminalStream()}, and checks them.
 * Its datasets are the bytes that it sends or has received; it translates nothing.
 */
public class IndFileHost {

    private final ByteArrayOutputStream fromTerminal = new ByteArrayOutputStream();
    private int readPos = 0;

    /**
     * The stream that the terminal's InputProcessor writes to.
     */
    public OutputStream terminalStream() {
        return fromTerminal;
    }

    /**
     * The records that the terminal has sent since the last call, 0xFF undoubled, IAC EOR removed.
     */
    public List<byte[]> records() {
        byte[] all = fromTerminal.toByteArray();
        List<byte[]> records = new ArrayList<>();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        for (int i = readPos; i + 1 < all.length; i++) {
            if ((all[i] & 0xFF) != 0xFF) {
                record.write(all[i]);
            } else if ((all[++i] & 0xFF) == 0xEF) {
                records.add(record.toByteArray());
                record.reset();
                readPos = i + 1;
            } else {
                record.write(all[i]);
            }
        }
        return records;
    }

    /**
     * Sends one structured field and returns the terminal's reply, or null when it sent none.
     */
    public byte[] request(FTDft ft, int code, byte[] body) {
        byte[] field = new byte[5 + body.length];
        field[0] = (byte) (field.length >> 8);
        field[1] = (byte) field.length;
        field[2] = (byte) 0xD0;
        field[3] = (byte) (code >> 8);
        field[4] = (byte) code;
        System.arraycopy(body, 0, field, 5, body.length);
        ft.processStructuredField(field, 0, field.length);
        List<byte[]> replies = records();
        if (replies.size() > 1) {
            throw new IllegalStateException(replies.size() + " replies to request 0x" + Integer.toHexString(code));
        }
        return replies.isEmpty() ? null : replies.get(0);
    }

    /**
     * Opens a stream ("FT:DATA" or "FT:MSG") as a 35-byte Open: the attributes that are above 0
     * (rules 1 LRECL, 2 RECFM with 1 for F and 2 for V, 3 BLKSIZE, 4 size), then the name at
     * offset 28. Checks the open ack.
     */
    public byte[] open(FTDft ft, String name, int lrecl, int recfm, int blksize, long size) {
        ByteArrayOutputStream attributes = new ByteArrayOutputStream();
        if (lrecl > 0) {
            attributes.writeBytes(new byte[]{1, 0, 5, (byte) (lrecl >> 8), (byte) lrecl});
        }
        if (recfm > 0) {
            attributes.writeBytes(new byte[]{2, 0, 4, (byte) recfm});
        }
        if (blksize > 0) {
            attributes.writeBytes(new byte[]{3, 0, 5, (byte) (blksize >> 8), (byte) blksize});
        }
        if (size > 0) {
            attributes.writeBytes(new byte[]{4, 0, 7, (byte) (size >> 24), (byte) (size >> 16),
                    (byte) (size >> 8), (byte) size});
        }
        byte[] body = Arrays.copyOf(attributes.toByteArray(), 30);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(nameBytes, 0, body, 23, Math.min(7, nameBytes.length));
        return check(request(ft, 0x0012, body), 0x0009, 0);
    }

    /**
     * Sends len bytes of data from off in one Data Insert and returns the reply.
     */
    public byte[] insert(FTDft ft, byte[] data, int off, int len) {
        byte[] body = new byte[5 + len];
        body[0] = (byte) 0xC0;
        body[1] = (byte) 0x80;
        body[2] = 0x61;
        body[3] = (byte) ((len + 5) >> 8);
        body[4] = (byte) (len + 5);
        System.arraycopy(data, off, body, 5, len);
        return request(ft, 0x4704, body);
    }

    public byte[] get(FTDft ft) {
        return request(ft, 0x4611, new byte[0]);
    }

    public byte[] close(FTDft ft) {
        return check(request(ft, 0x4112, new byte[0]), 0x4109, 0);
    }

    /**
     * Sends a host error reply: the request code (low byte 0x08), then 0x6904 and the error code.
     */
    public byte[] errorReply(FTDft ft, int code, int errorCode) {
        return request(ft, code, new byte[]{0x69, 0x04, (byte) (errorCode >> 8), (byte) errorCode});
    }

    /**
     * Sends a dataset to the terminal: Open with its attributes, Data Inserts that each fit the
     * terminal's buffer, Close. Returns false when the terminal aborts.
     */
    public boolean download(FTDft ft, byte[] dataset, int lrecl, int recfm, int blksize) {
        open(ft, "FT:DATA", lrecl, recfm, blksize, dataset.length);
        int chunk = ft.getMTUSize() - 10;
        long recnum = 1;
        for (int off = 0; off < dataset.length; off += chunk) {
            byte[] reply = insert(ft, dataset, off, Math.min(chunk, dataset.length - off));
            if (isAbort(reply)) {
                return false;
            }
            check(reply, 0x4705, recnum++);
        }
        close(ft);
        return true;
    }

    /**
     * Receives a dataset from the terminal: Open, Gets until the past-EOF reply, Close. Returns its
     * bytes, or null when the terminal aborts.
     */
    public byte[] upload(FTDft ft) {
        open(ft, "FT:DATA", 0, 0, 0, 0);
        ByteArrayOutputStream dataset = new ByteArrayOutputStream();
        for (long recnum = 1; ; recnum++) {
            byte[] reply = get(ft);
            if (isAbort(reply) && reply.length == 10 && reply[8] == 0x22 && reply[9] == 0) {
                break;
            }
            if (isAbort(reply)) {
                return null;
            }
            dataset.writeBytes(data(check(reply, 0x4605, recnum)));
        }
        close(ft);
        return dataset.toByteArray();
    }

    /**
     * Ends a transfer the way the host does: the message stream with one message.
     */
    public void message(FTDft ft, String text) {
        open(ft, "FT:MSG", 0, 0, 0, 0);
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        check(insert(ft, bytes, 0, bytes.length), 0x4705, 1);
        close(ft);
    }

    /**
     * The data of a Get reply or data packet: the bytes after the 0x61 block header.
     */
    public static byte[] data(byte[] reply) {
        int len = ((reply[15] & 0xFF) << 8 | (reply[16] & 0xFF)) - 5;
        return Arrays.copyOfRange(reply, 17, 17 + len);
    }

    /**
     * The record number of a reply that carries 0x6306, else -1.
     */
    public static long recnum(byte[] reply) {
        if (reply.length < 12 || reply[6] != 0x63 || reply[7] != 0x06) {
            return -1;
        }
        return (reply[8] & 0xFFL) << 24 | (reply[9] & 0xFFL) << 16 | (reply[10] & 0xFFL) << 8 | (reply[11] & 0xFFL);
    }

    private static boolean isAbort(byte[] reply) {
        return reply != null && reply.length > 5 && reply[5] == 0x08;
    }

    /**
     * Checks a reply's AID, length, 0xD0, code and, when recnum is above 0, its record number.
     */
    private static byte[] check(byte[] reply, int code, long recnum) {
        if (reply == null || reply.length < 6 || (reply[0] & 0xFF) != 0x88
                || ((reply[1] & 0xFF) << 8 | (reply[2] & 0xFF)) != reply.length - 1
                || (reply[3] & 0xFF) != 0xD0 || ((reply[4] & 0xFF) << 8 | (reply[5] & 0xFF)) != code
                || (recnum > 0 && recnum(reply) != recnum)) {
            throw new IllegalStateException("expected reply 0x" + Integer.toHexString(code)
                    + (recnum > 0 ? " for record " + recnum : "") + ", got " + Arrays.toString(reply));
        }
        return reply;
    }
}
