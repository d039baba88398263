package haus.nightmare.lib3270j.charset;

import java.nio.charset.Charset;

/**
 * A host code page, backed by one of the JDK's EBCDIC charsets (IBM037, IBM1047, x-IBM930, ...).
 */
public class CodePage {

    private final Charset charset;

    public CodePage(String charsetName) {
        this.charset = Charset.forName(charsetName);
    }

    public Charset getCharset() {
        return charset;
    }

    /**
     * True for a mixed SBCS/DBCS code page, whose charset needs more than one byte for some
     * characters (SO, the DBCS pair, SI).
     */
    public boolean isDBCS() {
        return charset.newEncoder().maxBytesPerChar() > 1;
    }
}
