package haus.nightmare.lib3270j.xfer;

import haus.nightmare.lib3270j.charset.CodePage;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The local file of a Unicode upload, read as host bytes: each character converted to the code
 * page (DBCS runs between SO and SI), each eol turned into the code page's line end (the byte
 * that LF converts to). A character that the code page cannot hold becomes a blank (0x40).
 */
public class XferFileInputUnicode extends InputStream {

    private static final int SO = 0x0E;
    private static final int SI = 0x0F;

    private final Reader reader;
    private final String eol;
    private final EbcdicTranslator translator;
    private final char[] chunk;
    private final boolean noso;

    /**
     * Characters read but held back because they may begin an eol.
     */
    private final StringBuilder carry = new StringBuilder();
    private byte[] converted = new byte[0];
    private int convertedPos = 0;
    private boolean inDbcs = false;
    private boolean eof = false;

    /**
     * @param eol          the local line end, one char a byte
     * @param charsPerRead how many characters are read from the file at a time
     * @param noso         DBCS runs go without SO and SI
     */
    public XferFileInputUnicode(File file, byte[] eol, CodePage codePage, Charset unicodeType,
                                int charsPerRead, boolean noso) throws IOException {
        this.reader = new InputStreamReader(new FileInputStream(file), unicodeType);
        this.eol = new String(eol, StandardCharsets.ISO_8859_1);
        this.translator = new EbcdicTranslator(codePage);
        this.chunk = new char[Math.max(1, charsPerRead)];
        this.noso = noso;
    }

    /**
     * Puts up to len converted bytes into buf and returns their count, or -1 at the end of the
     * file.
     */
    public int readData(byte[] buf, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            if (convertedPos == converted.length) {
                if (eof) {
                    break;
                }
                convertNextChunk();
                continue;
            }
            int k = Math.min(len - n, converted.length - convertedPos);
            System.arraycopy(converted, convertedPos, buf, off + n, k);
            n += k;
            convertedPos += k;
        }
        return n > 0 ? n : -1;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return readData(one, 0, 1) > 0 ? one[0] & 0xFF : -1;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    private void convertNextChunk() throws IOException {
        int n = reader.read(chunk);
        String text;
        if (n < 0) {
            eof = true;
            text = carry.toString();
            carry.setLength(0);
        } else {
            carry.append(chunk, 0, n);
            int hold = 0;
            for (int k = Math.min(eol.length() - 1, carry.length()); k > 0; k--) {
                if (carry.substring(carry.length() - k).equals(eol.substring(0, k))) {
                    hold = k;
                    break;
                }
            }
            text = carry.substring(0, carry.length() - hold);
            carry.delete(0, carry.length() - hold);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() + 2);
        for (char c : text.replace(eol, "\n").toCharArray()) {
            int dbcsCode = translator.unicodeToDbcs(c);
            if (dbcsCode != -1) {
                if (!inDbcs && !noso) {
                    out.write(SO);
                }
                inDbcs = true;
                out.write(dbcsCode >> 8);
                out.write(dbcsCode);
            } else {
                if (inDbcs && !noso) {
                    out.write(SI);
                }
                inDbcs = false;
                int b = translator.unicodeToEbcdic(c);
                out.write(b >= 0 ? b : 0x40);
            }
        }
        if (eof && inDbcs && !noso) {
            out.write(SI);
        }
        converted = out.toByteArray();
        convertedPos = 0;
    }
}
