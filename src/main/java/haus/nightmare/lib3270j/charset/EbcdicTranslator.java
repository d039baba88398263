package haus.nightmare.lib3270j.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;

/**
 * Converts single characters between Unicode and a host code page.
 */
public class EbcdicTranslator {

    private static final int SO = 0x0E;
    private static final int SI = 0x0F;

    private final CodePage codePage;
    private final CharsetEncoder encoder;
    private final char[] sbcsToUnicode = new char[256];

    public EbcdicTranslator(CodePage codePage) {
        this.codePage = codePage;
        this.encoder = codePage.getCharset().newEncoder();
        for (int b = 0; b < 256; b++) {
            sbcsToUnicode[b] = decode(new byte[]{(byte) b});
        }
    }

    public CodePage getCodePage() {
        return codePage;
    }

    /**
     * Returns the character of a single-byte code, or U+FFFD when it stands for none (such as SO
     * in a DBCS code page).
     */
    public char ebcdicToUnicode(int ebcdic) {
        return sbcsToUnicode[ebcdic & 0xFF];
    }

    /**
     * Returns the character of a two-byte DBCS code, or U+FFFD when it stands for none.
     */
    public char dbcsToUnicode(int dbcs) {
        return decode(new byte[]{SO, (byte) (dbcs >> 8), (byte) dbcs, SI});
    }

    /**
     * Returns the single-byte code (0..255) of a character, or -1 when the code page cannot hold
     * it in one byte.
     */
    public int unicodeToEbcdic(char c) {
        byte[] b = encode(c);
        return (b != null && b.length == 1) ? b[0] & 0xFF : -1;
    }

    /**
     * Returns the two-byte DBCS code of a character that the code page holds in its DBCS part,
     * else -1.
     */
    public int unicodeToDbcs(char c) {
        byte[] b = encode(c);
        if (b == null || b.length != 4 || b[0] != SO || b[3] != SI) {
            return -1;
        }
        return ((b[1] & 0xFF) << 8) | (b[2] & 0xFF);
    }

    private char decode(byte[] bytes) {
        String s = new String(bytes, codePage.getCharset());
        return s.length() == 1 ? s.charAt(0) : '\uFFFD';
    }

    private synchronized byte[] encode(char c) {
        try {
            ByteBuffer bb = encoder.encode(CharBuffer.wrap(new char[]{c}));
            byte[] b = new byte[bb.remaining()];
            bb.get(b);
            return b;
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
