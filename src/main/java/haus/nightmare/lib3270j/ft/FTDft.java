/*
 * Runs the terminal side of an IND$FILE DFT transfer. processStructuredField decodes each host
 * request and sends it to the open, data-insert (download), get (upload) or close handler; each
 * handler replies through InputProcessor.sendStructuredFieldData and reports progress and outcome
 * through FTDftListener. initTransfer must run first to bind the local file or streams and clear
 * state. Downloads flow from dftDataInsert through writeDownloadData and record reassembly into
 * outputStream, and uploads flow from inputStream through the line or byte readers into the
 * dftGetRequest reply. The record counter, EOF and message flags, host attributes, buffered record
 * fragments and the last sent reply live in instance fields shared across calls, and cleanup
 * closes the streams and resets them.
 */
package haus.nightmare.lib3270j.ft;

import haus.nightmare.lib3270j.charset.CodePage;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.xfer.XferFileInputUnicode;
import haus.nightmare.lib3270j.xfer.XferFileOutputUnicode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * DFT mode handler for IND$FILE file transfers.
 * <p>
 * Handles the host's DFT structured field requests (open, insert, data insert,
 * get, close, set cursor) and answers them with the matching replies, writing
 * downloaded data to the output stream and reading upload data from the input stream.
 */
public class FTDft {

    private static final Logger log = Logger.getLogger(FTDft.class.getName());

    /**
     * Checked by isMessageStream against the upper-cased stream name, alongside its broader "MSG"
     * test.
     */
    private static final String OPEN_MSG = "FT:MSG";

    /**
     * handleHostMessage treats a message starting with this prefix as successful completion; it is
     * tested before the general TRANS prefix, which otherwise leads to an abort.
     */
    private static final String END_TRANSFER = "TRANS03";

    private final InputProcessor input;
    private final EbcdicTranslator translator;
    private final FTDftListener listener;

    /**
     * Sequence number written into each Get reply, data packet and data ack, then incremented;
     * reset to 1 on open and by resetState, so the first reply after an open carries 1.
     */
    private long recnum = 1;
    /**
     * Set once the upload source is exhausted; dftGetRequest then answers with the past-EOF reply
     * and the upload readers stop reading.
     */
    private boolean dftEof = false;
    /**
     * True while the host's current open names the message stream; data inserts are then read as
     * host status text instead of file data.
     */
    private boolean messageFlag = false;
    /**
     * Running payload count for both directions, passed to onBytesTransferred after each chunk.
     */
    private long bytesTransferred = 0;
    /**
     * Filled from DDM attribute rule 0x04 on open; stays 0 if the host sends none.
     */
    private long estimatedTotalBytes = 0;

    /**
     * Host dataset attributes parsed from the open request; the F/V record format and the LRECL
     * serve as fallbacks alongside the local config when records are packed or unpacked.
     */
    private int hostLrecl = 0;
    private String hostRecfm = "";
    private int hostBlksize = 0;

    /**
     * Custom MTU-like size set by the user (0 = use config default).
     */
    private int customMtuSize = 0;

    /**
     * Converted byte queued after an inserted CR in ASCII+CRFLAG upload mode.
     * Value -1 means no pending byte.
     */
    private int pendingByte = -1;

    /**
     * Accumulates incoming download data while reassembling host records.
     * VARIABLE transfers prepend a 4-byte RDW, while fixed-length transfers
     * carry logical records of exactly LRECL bytes.
     */
    private final ByteArrayOutputStream downloadRecordBuffer = new ByteArrayOutputStream();
    private boolean dbcsMode = false;
    private boolean hasPendingByteInDBCS = false;
    private byte pendingByteDBCS = 0;
    /**
     * Converted upload bytes carried to the next record or Get: the rest of a line split at LRECL,
     * a whole line that did not fit, or an oversized fixed record still being sent.
     */
    private byte[] pendingUploadRecord = null;
    /**
     * Bytes of an oversized fixed record already sent; used only when LRECL exceeds the Get
     * payload size.
     */
    private int pendingUploadRecordOffset = 0;

    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Whether the last byte read in dftAsciiRead was CR, so a following LF passes through instead
     * of being expanded again.
     */
    private boolean lastCr = false;

    /**
     * The collaborators are kept for the object's life: listener supplies config and state on each
     * request, translator converts between EBCDIC and Unicode, and input sends every reply.
     */
    public FTDft(InputProcessor input, EbcdicTranslator translator, FTDftListener listener) {
        this.input = input;
        this.translator = translator;
        this.listener = listener;
    }

    /**
     * Set the MTU (Maximum Transmission Unit) size for DFT transfers.
     * This is the maximum size of the RU (Request Unit) which controls host-side copy limits.
     * <p>
     * Typical values:
     * - 256-512: Slow networks, B&S devices
     * - 1024-2048: Moderate networks
     * - 2500-4096: Fast networks (default: 2500)
     * - 8192-32768: Very fast networks, local connections
     *
     * @param size MTU size in bytes (minimum 256, maximum 32768)
     */
    public void setMTUSize(int size) {
        // Clamps into 256..32768, e.g. 100 becomes 256 and 40000 becomes 32768, then also stores
        // the value in the config so getMTUSize and the config agree.
        this.customMtuSize = Math.max(256, Math.min(32768, size));
        if (listener != null && listener.getConfig() != null) {
            listener.getConfig().setDftBufferSize(this.customMtuSize);
        }
    }

    /**
     * Get the current MTU size for DFT transfers.
     *
     * @return MTU size in bytes
     */
    public int getMTUSize() {
        // Precedence is the value from setMTUSize, then the config's DFT buffer size, then 2500;
        // Get replies and sendDataPacket use this minus 27 as the payload limit, 2473 by default.
        if (customMtuSize > 0) {
            return customMtuSize;
        }
        if (listener != null && listener.getConfig() != null) {
            return listener.getConfig().getDftBufferSize();
        }
        return 2500;
    }

    /**
     * Get bytes transferred.
     *
     * @return number of bytes transferred
     */
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    /**
     * Get estimated file size.
     *
     * @return estimated total bytes
     */
    public long getEstimatedTotalBytes() {
        return estimatedTotalBytes;
    }

    /**
     * Get host logical record length.
     *
     * @return LRECL value or 0
     */
    public int getHostLrecl() {
        return hostLrecl;
    }

    /**
     * Get host record format.
     *
     * @return RECFM value (F/V/U)
     */
    public String getHostRecfm() {
        return hostRecfm;
    }

    /**
     * Get host block size.
     *
     * @return BLKSIZE value
     */
    public int getHostBlksize() {
        return hostBlksize;
    }

    /**
     * Check whether an active transfer is in progress.
     */
    public boolean isTransferActive() {
        // False when there is no listener; otherwise any state except NONE counts as active.
        return listener != null && listener.getCurrentState() != FTConstants.FTState.NONE;
    }

    // =========================================================
    //  Transfer Initialization
    // =========================================================
    public void initTransfer(InputStream inputStream, OutputStream outputStream) {
        // The caller's streams are adopted as they are, and cleanup later closes them; resetState
        // runs afterwards so no fragment of an earlier transfer carries over.
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        resetState();
    }

    public void initTransfer(File file) throws IOException {
        // State is reset before the streams are replaced; the direction comes from
        // config.isReceive, and a null config falls through to the plain upload branch.
        FTConfig config = listener.getConfig();
        resetState();

        // Unicode transfers wrap the file with the translator's code page, which stays null when
        // there is no translator.
        if (config != null && config.isUnicode()) {
            // Unicode handling
            CodePage cp = null;
            if (translator != null) {
                cp = translator.getCodePage();
            }

            // A download opens the Unicode writer with CRLF line ends and turns DBCS on when the
            // code page is DBCS; only outputStream is set, so the Get path finds no input.
            if (config.isReceive()) {
                // Host -> Local (Download)
                outputStream = new XferFileOutputUnicode(
                        file,
                        config.isAppend(),
                        new byte[]{ASCII_CR, ASCII_LF}, // default eol
                        config.isAscii(),
                        cp,
                        config.getUnicodeType(),
                        cp != null && cp.isDBCS(),
                        false
                );
                inputStream = null;
            } else {
                // Local -> Host (Upload)
                inputStream = new XferFileInputUnicode(
                        file,
                        new byte[]{ASCII_CR, ASCII_LF}, // default eol
                        cp,
                        config.getUnicodeType(),
                        1,
                        false
                );
                outputStream = null;
            }
        } else {
            // Standard ASCII/Binary handling
            if (config != null && config.isReceive()) {
                // A plain download writes bytes straight to the file, appending when the config
                // asks; any conversion happens earlier, in writeDownloadData.
                outputStream = new FileOutputStream(file, config.isAppend());
                inputStream = null;
            } else {
                inputStream = new FileInputStream(file);
                outputStream = null;
            }
        }
    }

    /**
     * Returns every per-transfer field to its start value; both initTransfer overloads and cleanup
     * call it, so the saved retransmit buffer is also cleared and readModified has nothing to
     * resend afterwards.
     */
    private void resetState() {
        recnum = 1;
        dftEof = false;
        messageFlag = false;
        bytesTransferred = 0;
        estimatedTotalBytes = 0;
        hostLrecl = 0;
        hostRecfm = "";
        hostBlksize = 0;
        dftSaveBuf = null;
        dftSaveBufLen = 0;
        lastCr = false;
        pendingByte = -1;
        downloadRecordBuffer.reset();
        dbcsMode = false;
        hasPendingByteInDBCS = false;
        pendingByteDBCS = 0;
        pendingUploadRecord = null;
        pendingUploadRecordOffset = 0;
    }

    /**
     * Clean up resources.
     */
    public void cleanup() {
        // An IOException from a close is only logged and does not stop the state reset and
        // input.reset below.
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            log.warning("Error closing file: " + e.getMessage());
        }
        dftSaveBuf = null;
        dftSaveBufLen = 0;
        resetState();
        if (input != null) {
            input.reset();
        }
    }

    // =========================================================
    //  DFT Main Processor
    // =========================================================

    /**
     * Process a structured field during file transfer.
     *
     * @param data    buffer holding the structured field
     * @param sfStart start of the structured field in the buffer
     * @param sfLen   structured field length
     */
    public void processStructuredField(byte[] data, int sfStart, int sfLen) {
        // Request code follows the 3-byte SF header
        int rq = sfStart + 3;
        // The request code needs two bytes after the 3-byte header; e.g. sfLen 4 leaves only one,
        // and the field is dropped without any reply.
        if (rq + 2 > sfStart + sfLen) {
            log.warning("DFT: SF too short");
            return;
        }
        // Big-endian two-byte request code; e.g. bytes 46 11 give 0x4611, which the switch hands
        // to dftGetRequest.
        int requestCode = ((data[rq] & 0xFF) << 8) | (data[rq + 1] & 0xFF);
        log.fine("DFT: request code 0x" + Integer.toHexString(requestCode));
        // Check if this is a host error reply rather than a genuine request.
        // Host error replies have 0x08 in the low byte of the request code, or contain SF code 0x6904.
        if ((requestCode & 0xFF) == 0x08 || isErrorField(data, rq, sfStart + sfLen - rq)) {
            // Error replies are routed off before the switch, so a code such as 0x4708 never
            // reaches the unknown-code abort.
            handleHostErrorReply(data, rq, sfStart + sfLen - rq);
            return;
        }

        // The length given to the insert handlers is counted from the request code, e.g. a 20-byte
        // field at sfStart 0 gives len 17; open gets the whole field so it can scan it for
        // markers.
        switch (requestCode) {
            case 0x4611:
                dftGetRequest();
                break;
            case 0x4711:
                dftInsertRequest(data, rq, sfStart + sfLen - rq);
                break;
            case 0x0012:
                dftOpenRequest(data, sfStart, sfLen);
                break;
            case 0x4112:
                dftCloseRequest();
                break;
            case 0x4511:
                log.fine("DFT: SetCursor (ignored)");
                break;
            case 0x4704:
                dftDataInsert(data, rq, sfStart + sfLen - rq);
                break;
            default:
                log.warning("DFT: Unknown request code 0x" + Integer.toHexString(requestCode));
                // Any unrecognised code is answered with an abort reply, and the listener is told
                // the transfer aborted.
                dftAbort("Unknown DFT request", 0x4704);
                break;
        }
    }

    /**
     * Check if a field carries the host error reply header 0x6904 right after its request code.
     */
    private boolean isErrorField(byte[] data, int rq, int len) {
        int end = Math.min(rq + len, data.length);
        // Four bytes must remain from i so the two-byte error value after 0x6904 can be read.
        // Only the header position is tried, so data that holds 69 04 is no error.
        int i = rq + 2;
        // For example, with rq 3 the bytes at offsets 5 and 6 must be 69 04, and end must exceed
        // 8.
        return i + 3 < end && (((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF)) == 0x6904;
    }

    /**
     * Handle host error reply received during an active file transfer.
     */
    private void handleHostErrorReply(byte[] data, int rq, int len) {
        // Unlike isErrorField, this scans every offset from rq for 69 04 and takes the next two
        // bytes as the error code; if none is found, errCode stays 0 and the default message is
        // used.
        int end = Math.min(rq + len, data.length);
        int errCode = 0;
        for (int i = rq; i + 3 < end; i++) {
            int code = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            if (code == 0x6904) {
                errCode = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
                break;
            }
        }

        String errMsg;
        switch (errCode) {
            case 0x0100:
                errMsg = "Host file open failed (file not found, cannot open, or dataset does not exist)";
                break;
            case 0x0200:
                errMsg = "Host transfer sequence not allowed (state violation)";
                break;
            case 0x2200:
                // If we're running and receive EOF error, treat as completion —
                // the host had nothing left to send, which is normal termination.
                if (listener != null && listener.getCurrentState() == FTConstants.FTState.RUNNING) {
                    log.info("DFT: Host reported end of file (0x2200)");
                    listener.onTransferComplete(null);
                    return;
                }
                errMsg = "Host reached end of file";
                break;
            case 0x3E00:
                errMsg = "Host file access not authorized (security violation)";
                break;
            case 0x6000:
                errMsg = "Host command syntax error or invalid transfer options";
                break;
            default:
                errMsg = "Host transfer error (code 0x" + Integer.toHexString(errCode) + ")";
                break;
        }

        log.warning("DFT host error reply: " + errMsg + " (errCode=0x" + Integer.toHexString(errCode) + ")");
        // Every path except the running end-of-file case ends here, sending an abort reply and
        // notifying onTransferAborted through dftAbort.
        dftAbort(errMsg, 0x4704);
    }

    /**
     * Binary-safe substring search within a byte array.
     * Matches the pattern byte-for-byte between start and end. Returns false if either
     * array is null, the pattern is empty, or the pattern does not fit.
     */
    private static boolean containsBytes(byte[] data, int start, int end, byte[] pattern) {
        if (data == null || pattern == null || pattern.length == 0) {
            return false;
        }
        // limit is the last start that still leaves room for the whole pattern; e.g. end 10 with a
        // 6-byte pattern tries starts up to 4.
        int limit = Math.min(end, data.length) - pattern.length;
        for (int i = Math.max(0, start); i <= limit; i++) {
            boolean match = true;
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    // =========================================================
    //  DFT Handlers
    // =========================================================
    private void dftOpenRequest(byte[] data, int sfStart, int sfLen) {
        log.fine("DFT: Open request");

        // The first two bytes at sfStart select where the seven-byte stream name is read; any
        // other value leaves the name empty, and then only the byte markers below can flag a
        // message stream.
        int requestCode = ((data[sfStart] & 0xFF) << 8) | (data[sfStart + 1] & 0xFF);
        String streamName = "";

        if (requestCode == 0x0023 && sfStart + 3 + 25 <= data.length) {
            // Open Request (x'0023'): stream name is at offset 25-32.
            streamName = extractName(data, sfStart + 3 + 25, 7);
        } else if (requestCode == 0x0029 && sfStart + 3 + 31 <= data.length) {
            // Open Extended (x'0029'): stream name is at offset 31-38
            streamName = extractName(data, sfStart + 3 + 31, 7);

        }

        // Attribute parsing starts after the 3-byte header and overwrites the host LRECL, RECFM,
        // BLKSIZE and size estimate for this open.
        parseDdmAttributes(data, sfStart + 3, sfLen - 3);
        // check against known message stream markers — anywhere in the record, not just at offset 25.
        // Also search at raw-EBCDIC level as a last-resort so we don't miss the marker.
        int recEnd = Math.min(sfStart + sfLen, data.length);
        boolean hasAsciiMarker = containsBytes(data, sfStart, recEnd, FTConstants.STREAM_NAME_FT_MSG_BYTES_ASCII);
        boolean hasEbcdicMarker = containsBytes(data, sfStart, recEnd, FTConstants.STREAM_NAME_FT_MSG_BYTES_EBCDIC);
        boolean isMsgStream = hasAsciiMarker || hasEbcdicMarker || isMessageStream(streamName);

        // Only a data-stream open calls onDftRunning; a message-stream open just sets messageFlag
        // so that the next insert is read as text.
        if (isMsgStream) {
            messageFlag = true;
            log.info("DFT: Open request for message stream (" + streamName + ")");
        } else {
            messageFlag = false;
            listener.onDftRunning();
        }
        // Each open restarts the record count and clears EOF before acknowledging, so a later
        // stream does not inherit the previous stream's counters.
        dftEof = false;
        recnum = 1;
        dftOpenAck();
    }

    /**
     * Walks entries laid out as a rule byte, a two-byte length that includes these three bytes,
     * then the value; e.g. 01 00 05 00 50 sets hostLrecl to 80 and moves pos by 5.
     */
    private void parseDdmAttributes(byte[] data, int ddmStart, int ddmLen) {
        int end = Math.min(ddmStart + ddmLen, data.length);
        int pos = ddmStart + 2;
        while (pos + 3 <= end) {
            int rules = data[pos] & 0xFF;
            int len = ((data[pos + 1] & 0xFF) << 8) | (data[pos + 2] & 0xFF);
            // A length below 3 would stall the walk and one past the end would overrun it, so the
            // walk slides forward one byte and tries again.
            if (len < 3 || pos + len > end) {
                pos++;
                continue;
            }
            if (rules == 0x01 && len >= 5) {
                hostLrecl = ((data[pos + 3] & 0xFF) << 8) | (data[pos + 4] & 0xFF);
            } else if (rules == 0x02 && len >= 4) {
                int recfm = data[pos + 3] & 0xFF;
                // Value 1 gives F, 2 gives V, and anything else gives U.
                hostRecfm = (recfm == 1) ? "F"
                        : (recfm == 2) ? "V"
                        : "U";
            } else if (rules == 0x03 && len >= 5) {
                hostBlksize = ((data[pos + 3] & 0xFF) << 8) | (data[pos + 4] & 0xFF);
            } else if (rules == 0x04 && len >= 7) {
                // Four-byte big-endian size, built in long so that a top byte of 0x80 or more does
                // not make the total negative.
                estimatedTotalBytes = ((long) (data[pos + 3] & 0xFF) << 24)
                        | ((long) (data[pos + 4] & 0xFF) << 16)
                        | ((long) (data[pos + 5] & 0xFF) << 8)
                        | ((long) data[pos + 6] & 0xFF);
            }
            pos += len;
        }
    }

    private boolean isMessageStream(String streamName) {
        if (streamName == null) {
            return false;
        }
        String name = streamName.toUpperCase();
        // Matches any name containing MSG in any case, so e.g. "ft:msg" counts.
        return name.contains(OPEN_MSG) || name.contains("MSG");
    }

    /**
     * Check whether the stream name denotes a data stream (case-insensitive).
     *
     * @param streamName given stream name
     * @return is data stream
     */
    private boolean isDataStream(String streamName) {
        if (streamName == null) {
            return false;
        }
        String name = streamName.toUpperCase();
        // The same check for DATA; extractName uses both checks to decide which decoding produced
        // a recognisable name.
        return name.contains("FT:DATA") || name.contains("DATA");
    }

    /**
     * Reads up to maxLen bytes, stopping at 0, and decodes them both as ASCII and through the
     * EBCDIC translator; the reading that contains MSG or DATA wins, ASCII is tried first, and
     * ASCII is also the fallback.
     */
    private String extractName(byte[] data, int start, int maxLen) {
        StringBuilder ascii = new StringBuilder();
        StringBuilder ebcdic = new StringBuilder();
        for (int i = 0; i < maxLen && (start + i) < data.length; i++) {
            int b = data[start + i] & 0xFF;
            if (b == 0) {
                break;
            }
            ascii.append((char) b);
            ebcdic.append(translator.ebcdicToUnicode(b));
        }
        String a = ascii.toString().trim();
        String e = ebcdic.toString().trim();
        if (isMessageStream(a) || isDataStream(a)) {
            return a;
        }
        if (isMessageStream(e) || isDataStream(e)) {
            return e;
        }
        return a;
    }

    private void dftOpenAck() {
        // Cloned so that the shared constant array is not the one handed to the sender.
        input.sendStructuredFieldData(FTConstants.RB_OPEN_ACK.clone());
    }

    private void dftInsertRequest(byte[] data, int rq, int len) {
        log.fine("DFT: Insert");
        // Insert and Data Insert requests are parsed the same way.
        dftDataInsert(data, rq, len);
    }

    private void dftDataInsert(byte[] data, int rq, int len) {
        FTConfig config = listener.getConfig();
        // A user cancel (ABORT_WAIT) is answered at the next data request of a file stream;
        // message-stream data still gets through, so the host's closing text is seen.
        if (!messageFlag && listener.getCurrentState() == FTConstants.FTState.ABORT_WAIT) {
            dftAbort("Transfer cancelled by user", 0x4704);
            return;
        }
        // Elements start two bytes after rq, past the request code.
        int p = rq + 2;
        int end = rq + len;
        boolean ackNeeded = false;

        while (p < end) {
            if ((data[p] & 0xFF) == 0x61) {
                if (p + 3 > end) {
                    break;
                }
                // Data element 0x61 carries a two-byte length that includes five header bytes;
                // e.g. 61 00 69 with enough room gives 100 data bytes. A length of 5 or less takes
                // everything up to the field end.
                int rlen = ((data[p + 1] & 0xFF) << 8) | (data[p + 2] & 0xFF);
                int aoff = p + 3;
                int alen = (rlen > 5)
                        ? Math.min(rlen - 5, end - aoff)
                        : end - aoff;
                p = aoff;
                if (alen > 0 && p + alen <= end) {
                    ackNeeded = true;
                    // A message stream is acknowledged before its text is parsed, and only its
                    // first data element is used; the return also skips the second ack below.
                    if (messageFlag) {
                        dftDataAck();
                        handleHostMessage(data, p, alen);
                        return;
                    }
                    try {
                        // A write failure aborts the transfer instead of acknowledging data that
                        // was not stored.
                        writeDownloadData(data, p, alen, config);
                        bytesTransferred += alen;
                        listener.onBytesTransferred(bytesTransferred);
                    } catch (IOException e) {
                        dftAbort("Write error: " + e.getMessage(), 0x4704);
                        return;
                    }
                }
                p += Math.max(0, alen);
            } else {
                if (p + 1 < end) {
                    int subSf = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
                    // Other elements are stepped over by their code: 0x6306 takes six bytes, every
                    // other code two, and a lone trailing byte one.
                    if (subSf == 0x6306) {
                        p += 6;
                    } else if (subSf == 0xC080) {
                        p += 2;
                    } else {
                        p += 2;
                    }
                } else {
                    p++;
                }
            }
        }
        // One ack per Data Insert field, however many data elements it held; each ack uses up one
        // record number.
        if (ackNeeded) {
            dftDataAck();
        }
    }

    /**
     * Decodes up to alen bytes, stopping at 0 or 0x24, both as ASCII and as EBCDIC.
     */
    private void handleHostMessage(byte[] data, int p, int alen) {
        StringBuilder ascii = new StringBuilder();
        StringBuilder ebcdic = new StringBuilder();
        for (int i = 0; i < alen; i++) {
            int b = data[p + i] & 0xFF;
            if (b == 0 || b == 0x24) {
                break;
            }
            ascii.append((char) b);
            ebcdic.append(translator.ebcdicToUnicode(b));
        }
        String a = ascii.toString().trim();
        String e = ebcdic.toString().trim();
        String msg;
        // The reading that looks like status text (a TRANS prefix, or "file" or "error") wins;
        // failing that, ASCII is kept unless fewer than half of its characters are printable and
        // the EBCDIC reading is non-empty.
        if (a.toUpperCase().startsWith("TRANS") || a.toLowerCase().contains("file") || a.toLowerCase().contains("error")) {
            msg = a;
        } else if (e.toUpperCase().startsWith("TRANS") || e.toLowerCase().contains("file") || e.toLowerCase().contains("error")) {
            msg = e;
        } else {
            msg = a;
            int asciiCount = 0;
            for (char c : a.toCharArray()) {
                if (c >= 0x20 && c <= 0x7E) {
                    asciiCount++;
                }
            }
            if (asciiCount < a.length() / 2 && !e.isEmpty()) {
                msg = e;
            }
        }
        log.info("DFT host message: " + msg);
        String upper = msg.toUpperCase();
        // Completion markers are checked before abort markers because TRANS03 also starts with
        // TRANS; e.g. "TRANS03 File transfer complete" completes, "TRANS14 ..." aborts, and text
        // matching neither counts as completion unless the state is ABORT_SENT.
        if (upper.startsWith(END_TRANSFER) || upper.contains("COMPLETE")
                || upper.contains("TRANSFERRED") || upper.contains("SUCCESS")
                || upper.contains("DFH0500") || upper.contains("DFH0501")) {
            listener.onTransferComplete(msg);
        } else if (upper.startsWith("TRANS") || upper.startsWith("DFH")
                || upper.contains("ERROR") || upper.contains("FAILED")
                || upper.contains("ABORT") || upper.contains("NOT FOUND")
                || (listener != null && listener.getCurrentState() == FTConstants.FTState.ABORT_SENT)) {
            listener.onTransferAborted(msg.isEmpty() ? "Transfer aborted" : msg);
        } else {
            listener.onTransferComplete(msg);
        }
    }

    private void writeDownloadData(byte[] data, int p, int alen, FTConfig config) throws IOException {
        // With no output stream or no data nothing is written, yet dftDataInsert still adds alen
        // to bytesTransferred.
        if (outputStream == null || alen <= 0) {
            return;
        }
        // Unicode and binary downloads are written unchanged; only ASCII mode, or no config at
        // all, gets record handling and character conversion.
        if (config != null && config.isUnicode()) {
            outputStream.write(data, p, alen);
        } else if (config == null || config.isAscii()) {
            // Variable is checked before fixed when the config and host attributes name both;
            // fixed also needs an LRECL, preferring the config's, and otherwise the bytes are
            // converted as one stream.
            boolean variable = (config != null && config.getRecfm() == FTConfig.RecordFormat.VARIABLE)
                    || "V".equalsIgnoreCase(hostRecfm);
            boolean fixed = (config != null && config.getRecfm() == FTConfig.RecordFormat.FIXED)
                    || "F".equalsIgnoreCase(hostRecfm);
            int fixedLrecl = (config != null && config.getLrecl() > 0) ? config.getLrecl() : hostLrecl;

            if (variable) {
                downloadRecordBuffer.write(data, p, alen);
                processVariableDownloadRecords(config);
            } else if (fixed && fixedLrecl > 0) {
                downloadRecordBuffer.write(data, p, alen);
                processFixedDownloadRecords(fixedLrecl, config);
            } else {
                writeConvertedChunk(data, p, alen, config);
            }
        } else {
            outputStream.write(data, p, alen);
        }
    }

    private void processVariableDownloadRecords(FTConfig config) throws IOException {
        // Each record starts with a 4-byte RDW whose first two bytes give the length including the
        // RDW; e.g. 00 09 00 00 followed by five data bytes writes those five bytes and a line
        // separator.
        while (downloadRecordBuffer.size() >= 4) {
            byte[] buf = downloadRecordBuffer.toByteArray();
            int recordLen = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
            if (recordLen < 4) {
                // Invalid RDW; drop one byte and resync.
                downloadRecordBuffer.reset();
                if (buf.length > 1) {
                    downloadRecordBuffer.write(buf, 1, buf.length - 1);
                }
                continue;
            }
            // An incomplete record stays buffered until more data arrives or the transfer closes.
            if (buf.length < recordLen) {
                break;
            }

            writeConvertedChunk(buf, 4, recordLen - 4, config);
            // The platform line separator is written as UTF-8 after each record.
            outputStream.write(System.lineSeparator().getBytes(StandardCharsets.UTF_8));

            // Bytes left after the record are put back so that they start the next RDW.
            downloadRecordBuffer.reset();
            if (buf.length > recordLen) {
                downloadRecordBuffer.write(buf, recordLen, buf.length - recordLen);
            }
        }
    }

    private void processFixedDownloadRecords(int lrecl, FTConfig config) throws IOException {
        while (downloadRecordBuffer.size() >= lrecl) {
            byte[] buf = downloadRecordBuffer.toByteArray();
            // Trailing pad bytes (0x20, or the remapped 0x40 when remapping) are trimmed; 0x40 is
            // '@' in ASCII and stays.
            // For example, LRECL 80 holding "HELLO" plus 75 blanks writes 5 bytes and a line
            // break, and an all-blank record becomes an empty line.
            int bodyLen = lrecl;
            while (bodyLen > 0) {
                int b = buf[bodyLen - 1] & 0xFF;
                if (b == 0x20 || (config != null && config.isRemapFlag() && b == FTConstants.FT2ASC[0x40])) {
                    bodyLen--;
                    continue;
                }
                break;
            }

            writeConvertedChunk(buf, 0, bodyLen, config);
            outputStream.write(System.lineSeparator().getBytes(StandardCharsets.UTF_8));

            // Exactly LRECL bytes are consumed, because the trimmed pad bytes were still part of
            // the record.
            downloadRecordBuffer.reset();
            if (buf.length > lrecl) {
                downloadRecordBuffer.write(buf, lrecl, buf.length - lrecl);
            }
        }
    }

    /**
     * Writes whatever partial record is left at close; dftCloseRequest is its only caller.
     */
    private void flushRemainingDownloadRecords() throws IOException {
        if (outputStream == null || downloadRecordBuffer.size() == 0) {
            return;
        }

        FTConfig config = (listener != null) ? listener.getConfig() : null;
        byte[] tail = downloadRecordBuffer.toByteArray();
        downloadRecordBuffer.reset();

        // In ASCII mode trailing pad bytes are dropped as in a fixed record, but no line separator
        // is added; otherwise the tail, including any partial RDW, is written raw.
        if (config != null && config.isAscii()) {
            int end = tail.length;
            while (end > 0) {
                int b = tail[end - 1] & 0xFF;
                if (b == 0x20 || (config.isRemapFlag() && b == FTConstants.FT2ASC[0x40])) {
                    end--;
                    continue;
                }
                break;
            }
            if (end > 0) {
                writeConvertedChunk(tail, 0, end, config);
            }
        } else {
            outputStream.write(tail);
        }
        outputStream.flush();
    }

    private void writeConvertedChunk(byte[] data, int offset, int len, FTConfig config) throws IOException {
        if (outputStream == null || len <= 0) {
            return;
        }

        for (int i = 0; i < len; i++) {
            int cc = data[offset + i] & 0xFF;

            // SUB and EOT bytes are dropped every time, and CR is dropped too when CRFLAG is set.
            if (cc == ASCII_SUB || cc == ASCII_EOT
                    || (config != null && config.isCrFlag() && cc == ASCII_CR)) {
                continue;
            }

            if (config != null && config.isRemapFlag()) {
                // With remapping, bytes from 0x20 up, except 0x80-0x9E, go back through ASC2FT and
                // the translator to Unicode and are written as UTF-8, so one input byte can yield
                // several output bytes; 0xFF becomes U+009F, and control bytes are written as
                // their own code point in UTF-8.
                if (cc >= 0x20 && (cc < 0x80 || cc >= 0xA0 || cc == 0x9F)) {
                    if (cc == 0xFF) {
                        outputStream.write(String.valueOf((char) 0x9F).getBytes(StandardCharsets.UTF_8));
                    } else {
                        int ebcdic = FTConstants.ASC2FT[cc];
                        char unicode = translator.ebcdicToUnicode(ebcdic);
                        outputStream.write(String.valueOf(unicode).getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    outputStream.write(String.valueOf((char) cc).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                // Without remapping the byte is written as it is.
                outputStream.write(cc);
            }
        }
    }

    private void dftGetRequest() {
        FTConfig config = listener.getConfig();
        log.fine("DFT: Get");

        // As in dftDataInsert, a pending user cancel answers this Get with an abort instead of
        // data.
        if (!messageFlag && listener.getCurrentState() == FTConstants.FTState.ABORT_WAIT) {
            dftAbort("Transfer cancelled by user", 0x4611);
            return;
        }

        int mtuSize = getMTUSize();
        // Reserve room for the reply header
        int maxSize = mtuSize - 27;
        // For example, the default MTU of 2500 gives a 2473-byte payload buffer.
        byte[] buf = new byte[maxSize];
        int dataLen = 0;

        // Fixed is chosen before variable, and fixed needs a positive LRECL from the config or the
        // host; otherwise, and always for binary and Unicode, the loop below fills the buffer as a
        // byte stream.
        boolean isFixed = (config != null && config.getRecfm() == FTConfig.RecordFormat.FIXED)
                || "F".equalsIgnoreCase(hostRecfm);
        boolean isVariable = (config != null && config.getRecfm() == FTConfig.RecordFormat.VARIABLE)
                || "V".equalsIgnoreCase(hostRecfm);
        int effectiveLrecl = (config != null && config.getLrecl() > 0)
                ? config.getLrecl()
                : hostLrecl;

        try {
            if (config != null && config.isAscii() && isFixed && effectiveLrecl > 0) {
                dataLen = readFixedRecordUpload(buf, maxSize, effectiveLrecl, config);
            } else if (config != null && config.isAscii() && isVariable) {
                dataLen = readVariableRecordUpload(buf, maxSize, config);
            } else {
                // Stops when the buffer is full or the source runs out; reaching EOF here still
                // sends the bytes already read, and the next Get answers past EOF.
                while (!dftEof && dataLen < maxSize) {
                    if (config != null && config.isUnicode() && inputStream instanceof XferFileInputUnicode) {
                        XferFileInputUnicode xfIn = (XferFileInputUnicode) inputStream;
                        // readData returns number of bytes read
                        int n = xfIn.readData(buf, dataLen, maxSize - dataLen);
                        if (n <= 0) {
                            dftEof = true;
                            break;
                        }
                        dataLen += n;
                    } else {
                        if (config != null && config.isAscii()) {
                            // ASCII read mode used for non-record transfers.
                            int c = dftAsciiRead(config);
                            if (c == -1) {
                                dftEof = true;
                                break;
                            }
                            // dftAsciiRead yields one converted byte per call, so a CRFLAG
                            // expansion can split a CR/LF pair across two replies through
                            // pendingByte.
                            buf[dataLen++] = (byte) c;
                        } else {
                            if (inputStream == null) {
                                dftEof = true;
                                break;
                            }
                            // binary path
                            int n = inputStream.read(buf, dataLen, maxSize - dataLen);
                            if (n <= 0) {
                                dftEof = true;
                                break;
                            }
                            dataLen += n;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            dftAbort("Read error: " + ex.getMessage(), 0x4611);
            return;
        }

        if (dataLen > 0) {
            // Send data...
            log.fine("DFT: > GetReply rec=" + recnum + " " + dataLen + " bytes");
            // Reply layout: 0x88, a two-byte length patched below, five fixed bytes, the four-byte
            // big-endian recnum, three fixed bytes ending in the 0x61 element code, then the
            // two-byte element length and the data, 17 bytes ahead of the data in all.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(mtuSize);

            // Structured Field Header
            baos.write(0x88);
            int dftReplyStartMark = baos.size();
            baos.write(0);
            baos.write(0);
            baos.write(0xD0);
            baos.write(0x46);
            baos.write(0x05);
            baos.write(0x63);
            baos.write(0x06);
            baos.write((int) ((recnum >> 24) & 0xFF));
            baos.write((int) ((recnum >> 16) & 0xFF));
            baos.write((int) ((recnum >> 8) & 0xFF));
            baos.write((int) (recnum & 0xFF));
            recnum++;
            baos.write(0xC0);
            baos.write(0x80);
            baos.write(0x61);
            // The element length counts five header bytes, the same 5 that dftDataInsert subtracts
            // on download; e.g. 100 data bytes give 105.
            int varlength = (dataLen + 5);
            baos.write((varlength >> 8) & 0xFF);
            baos.write(varlength & 0xFF);
            baos.write(buf, 0, dataLen);
            bytesTransferred += dataLen;

            byte[] out = baos.toByteArray();
            // The length field leaves out the leading 0x88 byte; e.g. 100 data bytes make a
            // 117-byte reply whose length field is 116.
            int totalLength = out.length - 1;
            out[dftReplyStartMark] = (byte) ((totalLength >> 8) & 0xFF);
            out[dftReplyStartMark + 1] = (byte) (totalLength & 0xFF);
            // A copy is kept so that readModified can resend this exact reply, record number
            // included, without rebuilding it.
            dftSaveBuf = out.clone();
            dftSaveBufLen = out.length;
            input.sendStructuredFieldData(out);
            listener.onBytesTransferred(bytesTransferred);

        } else {
            // EOF
            log.fine("DFT: > GetReply EOF");
            // The past-EOF reply is saved for retransmission as well, and dftEof stays set, so
            // each later Get gets the same answer.
            dftEof = true;
            dftSaveBuf = FTConstants.RB_GET_PAST_EOF.clone();
            dftSaveBufLen = FTConstants.RB_GET_PAST_EOF.length;
            input.sendStructuredFieldData(FTConstants.RB_GET_PAST_EOF.clone());
            listener.onBytesTransferred(bytesTransferred);
        }
    }

    /**
     * Reads one raw line: CR is dropped anywhere, LF, SUB or EOT ends the line and is consumed.
     * E.g. "AB\r\nCD" gives AB, then CD, then null; an empty line gives an empty array, and null
     * comes only when EOF arrives before any byte.
     */
    private byte[] readNextUploadLineConverted(FTConfig config) throws IOException {
        if (inputStream == null || dftEof) {
            return null;
        }

        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        int ch;
        boolean readAnything = false;
        while ((ch = inputStream.read()) != -1) {
            readAnything = true;
            if (ch == ASCII_CR) {
                continue;
            }
            if (ch == ASCII_LF || ch == ASCII_SUB || ch == ASCII_EOT) {
                break;
            }
            sink.write(ch);
        }

        if (!readAnything && ch == -1) {
            return null;
        }

        return convertLineForUpload(sink.toByteArray(), config);
    }

    /**
     * Convert a single line of Unicode text to bytes for upload: ASCII, and EBCDIC for DBCS.
     * In mixed SBCS/DBCS mode, inserts SO (x'0E') / SI (x'0F') as needed.
     * <p>
     * If the file uses CRLF line endings, each CR/LF is already normalized
     * so the original bytes won't contain x'0D' / x'0A'.
     * </p>
     */
    private byte[] convertLineForUpload(byte[] asciiLine, FTConfig config) {
        // Bytes are decoded as UTF-8 here, and each decoded char then becomes one SBCS byte or one
        // DBCS byte pair.
        String line = new String(asciiLine, StandardCharsets.UTF_8);
        ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(asciiLine.length + 8);

        // Track whether we have an open DBCS sequence
        boolean hasDbcs = false;
        boolean optionNoso = config != null && config.isOptionNoso();

        // Determine if we're in DBCS mode
        boolean dbcs = (config != null && config.isDbcs())
                || (translator != null && translator.getCodePage() != null
                && translator.getCodePage().isDBCS());

        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            int dbcsCode = -1;

            // A char counts as DBCS only when DBCS is on and the translator returns a code other
            // than -1.
            if (dbcs && translator != null) {
                dbcsCode = translator.unicodeToDbcs(ch);
            }

            // For example, A, a DBCS char, then B becomes A's byte, 0E, the two DBCS bytes, 0F and
            // B's byte; with NOSO set, the 0E and 0F are left out.
            if (dbcsCode != -1) {
                // DBCS character
                if (!hasDbcs && !optionNoso) {
                    lineBuffer.write(0x0E);
                    hasDbcs = true;
                }
                lineBuffer.write((dbcsCode >> 8) & 0xFF);
                lineBuffer.write(dbcsCode & 0xFF);
            } else {
                // SBCS character
                if (hasDbcs && !optionNoso) {
                    lineBuffer.write(0x0F);
                    hasDbcs = false;
                }
                lineBuffer.write(convertAsciiByte(ch, config));
            }
        }

        // Close any open DBCS
        if (hasDbcs && !optionNoso) {
            lineBuffer.write(0x0F);
        }

        return lineBuffer.toByteArray();
    }

    private int readFixedRecordUpload(byte[] buf, int maxSize, int lrecl, FTConfig config) throws IOException {
        int dataLen = 0;
        // The pad byte is a space, or the remapped form of EBCDIC 0x40 when remapping; these are
        // the same bytes the download side trims.
        int padByte = (config != null && config.isRemapFlag()) ? FTConstants.FT2ASC[0x40] : 0x20;

        // Only whole records are placed; for example, maxSize 2473 with LRECL 80 holds 30 records
        // (2400 bytes). A record longer than maxSize goes up alone, over several Gets.
        while ((dataLen + lrecl <= maxSize || lrecl > maxSize) && !dftEof) {
            byte[] line;
            if (pendingUploadRecord != null) {
                line = pendingUploadRecord;
                pendingUploadRecord = null;
            } else {
                line = readNextUploadLineConverted(config);
            }

            if (line == null) {
                dftEof = true;
                return dataLen;
            }

            // pendingUploadRecordOffset counts the bytes of such a record already sent; its line
            // is kept until the whole record is out.
            if (lrecl > maxSize) {
                // For example, LRECL 5000 with maxSize 2473 sends 2473, 2473 and then 54 bytes,
                // padding past the line's end; the offset returns to 0 once the record is out, and
                // any line text beyond LRECL is queued as the next record.
                int off = pendingUploadRecordOffset;
                int n = Math.min(lrecl - off, maxSize);
                for (int i = 0; i < n; i++) {
                    buf[i] = (off + i < line.length) ? line[off + i] : (byte) padByte;
                }
                pendingUploadRecordOffset = (off + n < lrecl) ? off + n : 0;
                if (pendingUploadRecordOffset > 0) {
                    pendingUploadRecord = line;
                } else if (line.length > lrecl) {
                    pendingUploadRecord = Arrays.copyOfRange(line, lrecl, line.length);
                }
                return n;
            }

            // Short lines are padded to LRECL, and long lines are cut at LRECL with the rest
            // queued as the following record; e.g. LRECL 80 with a 100-byte line sends 80 bytes,
            // then the 20-byte rest padded to 80.
            if (line.length <= lrecl) {
                System.arraycopy(line, 0, buf, dataLen, line.length);
                dataLen += line.length;
                for (int i = line.length; i < lrecl; i++) {
                    buf[dataLen++] = (byte) padByte;
                }
            } else {
                System.arraycopy(line, 0, buf, dataLen, lrecl);
                dataLen += lrecl;
                int rem = line.length - lrecl;
                pendingUploadRecord = new byte[rem];
                System.arraycopy(line, lrecl, pendingUploadRecord, 0, rem);
            }
        }
        return dataLen;
    }

    private int readVariableRecordUpload(byte[] buf, int maxSize, FTConfig config) throws IOException {
        int dataLen = 0;
        // The loop needs room for at least an RDW plus one byte.
        while (dataLen + 4 < maxSize && !dftEof) {
            byte[] line;
            if (pendingUploadRecord != null) {
                line = pendingUploadRecord;
                pendingUploadRecord = null;
            } else {
                line = readNextUploadLineConverted(config);
            }

            if (line == null) {
                dftEof = true;
                return dataLen;
            }

            // The RDW length includes its own 4 bytes and its last two bytes are zero; e.g. a
            // 10-byte line gives 00 0E 00 00 followed by the line.
            int recordLen = line.length + 4;
            if (dataLen + recordLen <= maxSize) {
                buf[dataLen++] = (byte) ((recordLen >> 8) & 0xFF);
                buf[dataLen++] = (byte) (recordLen & 0xFF);
                buf[dataLen++] = 0;
                buf[dataLen++] = 0;
                System.arraycopy(line, 0, buf, dataLen, line.length);
                dataLen += line.length;
            } else {
                // A record that does not fit waits for the next Get unless the buffer is empty, in
                // which case it is split: with maxSize 2473, a 3000-byte line goes as RDW 2473
                // with 2469 bytes, and the 531-byte rest becomes its own record next time.
                if (dataLen > 0) {
                    pendingUploadRecord = line;
                } else {
                    int chunkDataLen = maxSize - 4;
                    int recordLengthField = chunkDataLen + 4;
                    buf[dataLen++] = (byte) ((recordLengthField >> 8) & 0xFF);
                    buf[dataLen++] = (byte) (recordLengthField & 0xFF);
                    buf[dataLen++] = 0;
                    buf[dataLen++] = 0;
                    System.arraycopy(line, 0, buf, dataLen, chunkDataLen);
                    dataLen += chunkDataLen;
                    int rem = line.length - chunkDataLen;
                    pendingUploadRecord = new byte[rem];
                    System.arraycopy(line, chunkDataLen, pendingUploadRecord, 0, rem);
                }
                break;
            }
        }
        return dataLen;
    }

    /**
     * Send data directly to the host as a structured field data-out packet.
     *
     * @param data raw data bytes to send
     * @param off  offset in data array
     * @param len  number of bytes to send
     */
    public void sendDataPacket(byte[] data, int off, int len) {
        // Pushes data outside a Get request; null data or a non-positive len sends nothing.
        if (data == null || len <= 0) {
            return;
        }

        // Split into structured fields of at most MTU - 27 payload bytes each
        int maxSize = getMTUSize() - 27;

        int remaining = len;
        int offset = 0;

        while (remaining > 0) {
            // For example, 5000 bytes at the default MTU go as three fields of 2473, 2473 and 54
            // bytes, each with the next recnum.
            int sendSize = Math.min(remaining, maxSize);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(sendSize + 30);

            // Structured Field Header
            baos.write(0x88);
            // Same layout and length patching as the Get reply in dftGetRequest.
            int dftReplyStartMark = baos.size();
            baos.write(0);
            baos.write(0);
            baos.write(0xD0);
            baos.write(0x46);
            baos.write(0x05);
            baos.write(0x63);
            baos.write(0x06);
            baos.write((int) ((recnum >> 24) & 0xFF));
            baos.write((int) ((recnum >> 16) & 0xFF));
            baos.write((int) ((recnum >> 8) & 0xFF));
            baos.write((int) (recnum & 0xFF));
            recnum++;
            baos.write(0xC0);
            baos.write(0x80);
            baos.write(0x61);
            int varlength = (sendSize + 5);
            baos.write((varlength >> 8) & 0xFF);
            baos.write(varlength & 0xFF);
            baos.write(data, off + offset, sendSize);
            byte[] out = baos.toByteArray();
            int totalLength = out.length - 1;
            out[dftReplyStartMark] = (byte) ((totalLength >> 8) & 0xFF);
            out[dftReplyStartMark + 1] = (byte) (totalLength & 0xFF);

            // Each chunk overwrites the saved buffer, so only the last chunk can be resent by
            // readModified.
            dftSaveBuf = out.clone();
            dftSaveBufLen = out.length;
            input.sendStructuredFieldData(out);

            bytesTransferred += sendSize;
            if (listener != null) {
                listener.onBytesTransferred(bytesTransferred);
            }

            remaining -= sendSize;
            offset += sendSize;
        }
    }

    /**
     * Send data to the host from a byte array (without offset).
     *
     * @param data data bytes to send
     */
    public void sendDataPacket(byte[] data) {
        if (data != null) {
            sendDataPacket(data, 0, data.length);
        }
    }

    private static final int ASCII_LF = 0x0A;
    private static final int ASCII_CR = 0x0D;
    private static final int ASCII_SUB = 0x1A;
    private static final int ASCII_EOT = 0x04;

    /**
     * Read one byte from the input stream and convert it for upload.
     * With CRFLAG set, a bare LF is expanded to CR LF.
     *
     * @return a converted byte (0-255), -1 is EOF
     * @throws IOException if we had a problem reading a byte from this filestream
     */
    private int dftAsciiRead(FTConfig config) throws IOException {
        // A byte queued by the CRFLAG expansion is returned before any new byte is read.
        if (pendingByte != -1) {
            int val = pendingByte;
            pendingByte = -1;
            return val;
        }
        // A missing stream reads as EOF.
        if (inputStream == null) {
            return -1;
        }
        int ch = inputStream.read();
        if (ch == -1) {
            return -1;
        }

        // With CRFLAG, an LF not preceded by CR is returned as CR now and LF on the next call;
        // e.g. A LF B yields A, CR, LF, B, while A CR LF passes through unchanged.
        if (config.isCrFlag() && !lastCr && ch == ASCII_LF) {
            lastCr = false;
            pendingByte = convertAsciiByte('\n', config);
            return convertAsciiByte('\r', config);
        }
        lastCr = (ch == ASCII_CR);
        return convertAsciiByte((char) ch, config);
    }

    /**
     * Normalize a single ASCII/Unicode code unit to the ASCII value expected by DFT upload.
     */
    private int convertAsciiByte(char c, FTConfig config) {
        int ebcdic;
        // config must be non-null. Without remapping, a char goes up as its own code, and one
        // above 0xFF becomes 0x20; with remapping, the result always passes through FT2ASC.
        if (!config.isRemapFlag()) {
            return (c <= 0xFF) ? c : 0x20;
        }
        // Printable chars (0x20-0x7F and from 0x9F up) go through the translator, with 0x9F pinned
        // to EBCDIC 0xFF; control chars and 0x80-0x9E use the ASC2FT table, and a negative result
        // becomes 0x40.
        if (c >= 0x20 && (c < 0x80 || c >= 0x9F)) {
            if (c == 0x9F) {
                ebcdic = 0xFF;
            } else {
                ebcdic = translator.unicodeToEbcdic(c);
            }
        } else {
            ebcdic = FTConstants.ASC2FT[c & 0xFF];
        }
        if (ebcdic < 0) {
            ebcdic = 0x40;
        }
        return FTConstants.FT2ASC[ebcdic & 0xFF];
    }

    private void dftCloseRequest() {
        log.fine("DFT: Close");
        try {
            // Buffered record fragments are flushed before the ack, so the file holds all the data
            // by the time completion is reported; a flush error is only logged.
            flushRemainingDownloadRecords();
        } catch (IOException e) {
            log.warning("DFT: Error flushing download buffer on close: " + e.getMessage());
        }
        input.sendStructuredFieldData(FTConstants.RB_CLOSE_ACK.clone());
        // Completion is reported on any close while the listener's state is not NONE, whether the
        // stream was data or messages.
        if (listener.getCurrentState() != FTConstants.FTState.NONE) {
            log.info("DFT: File transfer completed on close request (" + bytesTransferred + " bytes)");
            listener.onTransferComplete(null);
        }
    }

    private void dftDataAck() {
        // Each ack carries the current recnum and then advances it.
        input.sendStructuredFieldData(FTConstants.createDataAck(recnum++));
    }

    private void dftAbort(String reason, int requestCode) {
        log.warning("DFT: ABORT — " + reason);
        // 0x0012, the code the dispatch sends to dftOpenRequest, gets the stock open-failed reply;
        // every other code gets a built 10-byte error reply.
        if (requestCode == 0x0012) {
            input.sendStructuredFieldData(FTConstants.RB_OPEN_FAILED.clone());
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(10);

            // Structured Field Header
            baos.write(0x88);
            baos.write(0);
            baos.write(9);
            baos.write(0xD0);
            // The reply echoes the request code's high byte, then 08 and the 69 04 01 00 tail, the
            // same shape processStructuredField treats as a host error on input; the length 9
            // leaves out the leading byte, as in the Get reply.
            baos.write((requestCode >> 8) & 0xFF);
            baos.write(8);
            baos.write(0x69);
            baos.write(4);
            baos.write(1);
            baos.write(0);
            input.sendStructuredFieldData(baos.toByteArray());
        }

        // The listener is told of the abort whichever reply was sent.
        listener.onTransferAborted(reason);
    }

    /**
     * The last data reply or past-EOF reply sent; acks, open, close and abort replies do not
     * replace it.
     */
    private byte[] dftSaveBuf = null;
    private int dftSaveBufLen = 0;

    /**
     * Handle Read Modified: retransmit last SF buffer.
     */
    public boolean readModified() {
        // Resends the saved array itself, not a copy; returns false when nothing has been saved
        // since the last reset.
        if (dftSaveBuf != null && dftSaveBufLen > 0) {
            log.fine("DFT: Retransmitting saved buffer");
            input.sendStructuredFieldData(dftSaveBuf);
            return true;
        }
        return false;
    }

    /** Alias for {@link #readModified()}. */
    public boolean resendInboundDataBufferToHost() {
        return readModified();
    }

    /**
     * Callbacks and queries the handler relies on: getConfig and getCurrentState are read on most
     * requests, while the on* methods report running, progress and outcome.
     */
    public interface FTDftListener {

        void onDftRunning();

        void onTransferComplete(String message);

        void onTransferAborted(String reason);

        void onBytesTransferred(long totalBytes);

        FTConstants.FTState getCurrentState();

        void setState(FTConstants.FTState state);

        FTConfig getConfig();

        File getLocalFile();
    }
}
