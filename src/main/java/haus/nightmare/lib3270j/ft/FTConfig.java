/*
 * Holds the mutable options of one file transfer as plain fields with getters and setters and no
 * checks. A caller sets them before initTransfer and the transfer reads them through the
 * listener's getConfig. The defaults describe a binary upload in the default record format with
 * lrecl 0, no DBCS, UTF-8 for Unicode files and a 2500-byte DFT buffer.
 */
package haus.nightmare.lib3270j.ft;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The options of one file transfer.
 */
public class FTConfig {

    /**
     * The tests show FIXED padding each line with blanks to lrecl, and VARIABLE putting a
     * four-byte header before each record whose first two bytes give the length including the
     * header, e.g. 0,6 for "ab".
     */
    public enum RecordFormat {
        DEFAULT,
        FIXED,
        VARIABLE
    }

    private boolean receive = false;
    private boolean append = false;
    private boolean ascii = false;
    /**
     * In text mode the tests show a host CR LF becoming a local LF on download and a local LF
     * becoming CR LF on upload.
     */
    private boolean crFlag = false;
    private boolean remapFlag = false;
    private boolean unicode = false;
    private Charset unicodeType = StandardCharsets.UTF_8;
    private RecordFormat recfm = RecordFormat.DEFAULT;
    /**
     * 0 leaves the record length unset; with FIXED and lrecl 4 the tests expect "abcdéf" split
     * into "abcd" and "éf" padded to four.
     */
    private int lrecl = 0;
    private boolean dbcs = false;
    private boolean optionNoso = false;
    private int dftBufferSize = 2500;

    /**
     * True for a download (host to local), false for an upload.
     */
    public boolean isReceive() {
        return receive;
    }

    public void setReceive(boolean receive) {
        this.receive = receive;
    }

    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public boolean isAscii() {
        return ascii;
    }

    public void setAscii(boolean ascii) {
        this.ascii = ascii;
    }

    public boolean isCrFlag() {
        return crFlag;
    }

    public void setCrFlag(boolean crFlag) {
        this.crFlag = crFlag;
    }

    public boolean isRemapFlag() {
        return remapFlag;
    }

    public void setRemapFlag(boolean remapFlag) {
        this.remapFlag = remapFlag;
    }

    public boolean isUnicode() {
        return unicode;
    }

    public void setUnicode(boolean unicode) {
        this.unicode = unicode;
    }

    /**
     * The local file's Unicode encoding: UTF-8, UTF-16LE or UTF-16BE.
     */
    public Charset getUnicodeType() {
        return unicodeType;
    }

    public void setUnicodeType(Charset unicodeType) {
        this.unicodeType = unicodeType;
    }

    public RecordFormat getRecfm() {
        return recfm;
    }

    public void setRecfm(RecordFormat recfm) {
        this.recfm = recfm;
    }

    public int getLrecl() {
        return lrecl;
    }

    public void setLrecl(int lrecl) {
        this.lrecl = lrecl;
    }

    public boolean isDbcs() {
        return dbcs;
    }

    public void setDbcs(boolean dbcs) {
        this.dbcs = dbcs;
    }

    public boolean isOptionNoso() {
        return optionNoso;
    }

    public void setOptionNoso(boolean optionNoso) {
        this.optionNoso = optionNoso;
    }

    public int getDftBufferSize() {
        return dftBufferSize;
    }

    public void setDftBufferSize(int dftBufferSize) {
        this.dftBufferSize = dftBufferSize;
    }
}
