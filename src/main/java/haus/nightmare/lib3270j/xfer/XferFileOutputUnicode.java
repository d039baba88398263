package haus.nightmare.lib3270j.xfer;

import haus.nightmare.lib3270j.charset.CodePage;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The local file of a Unicode download. In text mode the host's bytes are decoded through the code
 * page (DBCS between SO and SI), each host line end (the code page's NL or LF) becomes the given
 * eol, and the characters are written in the Unicode encoding; otherwise the bytes are written as
 * they come. Each write reaches the file before it returns.
 */
public class XferFileOutputUnicode extends OutputStream {

    private static final int SO = 0x0E;
    private static final int SI = 0x0F;

    private final FileOutputStream out;
    private final String eol;
    private final boolean ascii;
    private final EbcdicTranslator translator;
    private final Charset unicodeType;
    private final boolean dbcs;

    private boolean inDbcs = false;
    private int dbcsFirstByte = -1;

    /**
     * @param eol         the local line end, one char a byte
     * @param ascii       text mode
     * @param dbcs        SO and SI bracket DBCS runs in the host's bytes
     * @param writeBom    a new or empty text file starts with a byte order mark
     */
    public XferFileOutputUnicode(File file, boolean append, byte[] eol, boolean ascii, CodePage codePage,
                                 Charset unicodeType, boolean dbcs, boolean writeBom) throws IOException {
        boolean empty = !append || file.length() == 0;
        this.out = new FileOutputStream(file, append);
        this.eol = new String(eol, StandardCharsets.ISO_8859_1);
        this.ascii = ascii;
        this.translator = new EbcdicTranslator(codePage);
        this.unicodeType = unicodeType;
        this.dbcs = dbcs;
        if (writeBom && ascii && empty) {
            out.write("\uFEFF".getBytes(unicodeType));
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        if (!ascii) {
            out.write(data, off, len);
            return;
        }
        StringBuilder text = new StringBuilder(len);
        for (int i = off; i < off + len; i++) {
            int b = data[i] & 0xFF;
            if (dbcs && b == SO) {
                inDbcs = true;
            } else if (dbcs && b == SI) {
                inDbcs = false;
                dbcsFirstByte = -1;
            } else if (inDbcs && dbcsFirstByte < 0) {
                dbcsFirstByte = b;
            } else if (inDbcs) {
                text.append(translator.dbcsToUnicode((dbcsFirstByte << 8) | b));
                dbcsFirstByte = -1;
            } else {
                char c = translator.ebcdicToUnicode(b);
                if (c == '\n') {
                    text.append(eol);
                } else {
                    text.append(c);
                }
            }
        }
        out.write(text.toString().getBytes(unicodeType));
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
