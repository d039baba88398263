/*
 * Drives FTDft end to end against IndFileHost, which plays the host side and receives FTDft's
 * records through the same InputProcessor. A recording Listener holds state, config and local
 * file. Helpers set the direction and the local file, call initTransfer, then let the host run the
 * upload or download, so tests change only FTConfig options between transfers. Tests cover text,
 * record-format and binary conversion, a DBCS Unicode round trip, host messages and error replies,
 * cancellation, resending, MTU limits, progress, host attributes, cleanup of file handles and the
 * keyboard lock, and requests that are no transfer step.
 */
package haus.nightmare.lib3270j.ft;

import haus.nightmare.lib3270j.charset.CodePage;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.stubs.IndFileHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FTDftTest {

    /**
     * Fixed and variable record downloads end lines with the platform separator, unlike the CR LF
     * cases.
     */
    private static final String NL = System.lineSeparator();

    /**
     * A listener as a caller writes one: it holds the state, the config and the local file, and
     * cleans up when a transfer ends.
     */
    static class Listener implements FTDft.FTDftListener {
        final FTConfig config = new FTConfig();
        final List<String> events = new ArrayList<>();
        FTConstants.FTState state = FTConstants.FTState.NONE;
        File file;
        FTDft ft;
        /**
         * Makes onBytesTransferred ask for an abort by switching the state to ABORT_WAIT.
         */
        boolean cancelOnProgress = false;
        /**
         * Records whether FTDft called the transfer active while it reported progress.
         */
        boolean activeOnProgress = false;

        public void onDftRunning() {
            state = FTConstants.FTState.RUNNING;
        }

        public void onTransferComplete(String message) {
            events.add("complete:" + message);
            state = FTConstants.FTState.NONE;
            // Cleanup runs on every ending, so the next initTransfer in the same test starts with
            // no open file.
            ft.cleanup();
        }

        public void onTransferAborted(String reason) {
            events.add("aborted:" + reason);
            state = FTConstants.FTState.NONE;
            ft.cleanup();
        }

        public void onBytesTransferred(long totalBytes) {
            activeOnProgress = ft.isTransferActive();
            if (cancelOnProgress) {
                state = FTConstants.FTState.ABORT_WAIT;
            }
        }

        public FTConstants.FTState getCurrentState() {
            return state;
        }

        public void setState(FTConstants.FTState state) {
            this.state = state;
        }

        public FTConfig getConfig() {
            return config;
        }

        public File getLocalFile() {
            return file;
        }
    }

    @TempDir
    Path dir;

    private final IndFileHost host = new IndFileHost();
    private final InputProcessor input = new InputProcessor(host.terminalStream());
    private final Listener listener = new Listener();
    private final FTConfig config = listener.config;
    private FTDft ft;

    @BeforeEach
    void setUp() {
        useCodePage("IBM037");
    }

    /**
     * Replaces the FTDft with one bound to the given code page and relinks the listener so cleanup
     * reaches the new instance.
     */
    private void useCodePage(String name) {
        ft = new FTDft(input, new EbcdicTranslator(new CodePage(name)), listener);
        listener.ft = ft;
    }

    private byte[] download(byte[] dataset, int lrecl, int recfm) throws IOException {
        config.setReceive(true);
        listener.file = dir.resolve("download").toFile();
        ft.initTransfer(listener.file);
        // The file is read only once the host reports the download done.
        assertTrue(host.download(ft, dataset, lrecl, recfm, 0));
        return Files.readAllBytes(listener.file.toPath());
    }

    private String downloadText(String dataset, int lrecl, int recfm) throws IOException {
        // The dataset string becomes bytes one char a byte through Latin-1, and the downloaded
        // file is read as UTF-8.
        return new String(download(dataset.getBytes(ISO_8859_1), lrecl, recfm), StandardCharsets.UTF_8);
    }

    private byte[] upload(byte[] content) throws IOException {
        config.setReceive(false);
        // Writes the content to a fresh file each call; host.upload returns the bytes the host
        // stored, or null when the upload does not finish.
        listener.file = Files.write(dir.resolve("upload"), content).toFile();
        ft.initTransfer(listener.file);
        return host.upload(ft);
    }

    private byte[] upload(String content) throws IOException {
        return upload(content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void f1DownloadsTextRecordsAndBinaryIntoAFile() throws IOException {
        config.setAscii(true);
        config.setCrFlag(true);
        // The CR flag turns each host CR LF into a local LF.
        assertEquals("one\ntwo\n", downloadText("one\r\ntwo\r\n", 0, 0));
        config.setRemapFlag(true);
        // With remap on, the single dataset byte for é comes back as é when the file is read as
        // UTF-8.
        assertEquals("caf\u00e9\n", downloadText("caf\u00e9\r\n", 0, 0));

        config.setRemapFlag(false);
        // FIXED (recfm 1) with lrecl 6: each six-byte record loses its trailing blanks, so the
        // all-blank middle record becomes an empty line.
        assertEquals("AB" + NL + NL + "CD" + NL, downloadText("AB    " + "      " + "CD    ", 6, 1));
        // VARIABLE (recfm 2): the header 0,6,0,0 frames the two bytes of "AB", and 0,7,0,0 frames
        // "CDE".
        assertEquals("AB" + NL + "CDE" + NL, downloadText("\0\6\0\0AB\0\7\0\0CDE", 0, 2));

        config.setAscii(false);
        byte[] binary = {0, 1, 0x69, 0x04, 0x0D, 0x0A, (byte) 0xFF, 0x40};
        assertArrayEquals(binary, download(binary, 0, 0));
        config.setAppend(true);
        // With append on, the new bytes follow those of the previous binary download in the same
        // file.
        assertEquals("\0\1i\4\r\n\u00ff@more", new String(download("more".getBytes(ISO_8859_1), 0, 0), ISO_8859_1));
    }

    @Test
    void f1DownloadsIntoACallersStream() throws IOException {
        config.setReceive(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null file with a caller's stream sends the downloaded bytes into that stream.
        ft.initTransfer(null, out);
        assertTrue(host.download(ft, "data".getBytes(ISO_8859_1), 0, 0, 0));
        assertEquals("data", out.toString(ISO_8859_1));
    }

    @Test
    void f2UploadsTextFixedVariableAndBinary() throws IOException {
        config.setAscii(true);
        config.setCrFlag(true);
        config.setRemapFlag(true);
        // The upload reverses it: each local LF becomes CR LF in the dataset.
        assertEquals("a\r\nb\r\n", new String(upload("a\nb\n"), ISO_8859_1));

        config.setRemapFlag(false);
        config.setRecfm(FTConfig.RecordFormat.FIXED);
        config.setLrecl(4);
        // FIXED with lrecl 4 drops the line ends, pads "ab" to four and splits "abcdéf" after four
        // characters into "abcd" and "éf" plus two blanks.
        assertEquals("ab  abcd\u00e9f  ", new String(upload("ab\r\nabcd\u00e9f\n"), ISO_8859_1));
        config.setLrecl(3000);
        // lrecl 3000 pads each two-letter line with 2998 blanks.
        assertEquals("ab" + " ".repeat(2998) + "cd" + " ".repeat(2998), new String(upload("ab\ncd\n"), ISO_8859_1));

        config.setRecfm(FTConfig.RecordFormat.VARIABLE);
        // VARIABLE gives the empty line a bare header of length 4.
        assertEquals("\0\6\0\0ab\0\4\0\0\0\7\0\0xyz", new String(upload("ab\n\nxyz\n"), ISO_8859_1));

        config.setAscii(false);
        config.setRecfm(FTConfig.RecordFormat.DEFAULT);
        byte[] binary = {0, (byte) 0xFF, 0x0A, 0x25};
        // Binary mode returns the bytes unchanged, including 0xFF and the line-end codes 0x0A and
        // 0x25.
        assertArrayEquals(binary, upload(binary));
    }

    @Test
    void f3UnicodeRoundTripsThroughADbcsCodePage() throws IOException {
        // A mixed SBCS/DBCS code page, so characters can go out as two-byte DBCS codes.
        useCodePage("x-IBM930");
        config.setUnicode(true);
        config.setAscii(true);
        config.setUnicodeType(StandardCharsets.UTF_16LE);
        byte[] local = "\u65e5\u672c ab\r\n".getBytes(StandardCharsets.UTF_16LE);

        byte[] hostBytes = upload(local);
        // The two ideographs form one DBCS run between SO 0x0E and SI 0x0F, and CR LF becomes the
        // single line-end byte 0x15.
        assertArrayEquals(new byte[]{0x0E, 0x45, 0x62, 0x45, 0x66, 0x0F, 0x40, 0x62, 0x63, 0x15}, hostBytes);
        // Downloading those bytes restores the UTF-16LE input exactly, CR LF included.
        assertArrayEquals(local, download(hostBytes, 0, 0));
    }

    @Test
    void f4HostMessagesAndErrorsEndTheTransfer() throws IOException {
        upload("x");
        // The upload has already completed with no message; each host message after it reaches the
        // listener as its own event, the error one as an abort.
        host.message(ft, "TRANS03 File transfer complete");
        host.message(ft, "TRANS13 Error writing file to host");
        assertEquals(List.of("complete:null", "complete:TRANS03 File transfer complete",
                "aborted:TRANS13 Error writing file to host"), listener.events);

        listener.events.clear();
        host.open(ft, "FT:DATA", 0, 0, 0, 0);
        // The reply carries code 0x4708 and the error bytes 69 04 01 00, with length 9 counting
        // everything after 0x88.
        byte[] reply = host.errorReply(ft, 0x0008, 0x0100);
        assertArrayEquals(new byte[]{(byte) 0x88, 0, 9, (byte) 0xD0, 0x47, 0x08, 0x69, 0x04, 0x01, 0x00}, reply);
        assertTrue(listener.events.get(0).startsWith("aborted:Host file open failed"));

        host.open(ft, "FT:DATA", 0, 0, 0, 0);
        // Error 0x2200 on a get counts as end of file: no reply is returned and the transfer
        // completes.
        assertNull(host.errorReply(ft, 0x4608, 0x2200));
        assertEquals("complete:null", listener.events.get(1));
    }

    @Test
    void f5CancelIsAnsweredOnTheNextGet() throws IOException {
        listener.cancelOnProgress = true;
        // The cancel set in the first progress report is answered on the following get, so upload
        // returns null and only the abort is recorded.
        assertNull(upload(new byte[3000]));
        assertEquals(List.of("aborted:Transfer cancelled by user"), listener.events);
    }

    @Test
    void f6ReadModifiedResendsTheLastReply() throws IOException {
        listener.file = Files.write(dir.resolve("upload"), new byte[]{1, 2, (byte) 0xFF}).toFile();
        ft.initTransfer(listener.file);
        host.open(ft, "FT:DATA", 0, 0, 0, 0);
        byte[] reply = host.get(ft);
        // readModified reports true while a transfer has a last reply, and false after cleanup.
        assertTrue(ft.readModified());
        assertTrue(ft.resendInboundDataBufferToHost());
        List<byte[]> resent = host.records();
        // The host sees the original reply and its identical resend.
        assertEquals(2, resent.size());
        assertArrayEquals(reply, resent.get(0));
        assertArrayEquals(reply, resent.get(1));
        ft.cleanup();
        assertFalse(ft.readModified());
    }

    @Test
    void f7MtuSizeBoundsEachReplyAndPacket() throws IOException {
        ft.setMTUSize(100);
        // An MTU below 256 is raised to 256.
        assertEquals(256, ft.getMTUSize());
        listener.file = Files.write(dir.resolve("upload"), new byte[1000]).toFile();
        ft.initTransfer(listener.file);
        host.open(ft, "FT:DATA", 0, 0, 0, 0);
        // With a 256-byte MTU a get returns 229 data bytes, 27 fewer than the MTU.
        assertEquals(229, IndFileHost.data(host.get(ft)).length);

        ft.setMTUSize(2500);
        ft.sendDataPacket(new byte[5000]);
        List<byte[]> packets = host.records();
        assertEquals(3, packets.size());
        // 5000 bytes at MTU 2500 split into 2473, 2473 and 54 (sum 5000), with record numbers
        // counting from 2.
        int[] sizes = {2473, 2473, 54};
        for (int i = 0; i < 3; i++) {
            assertEquals(sizes[i], IndFileHost.data(packets.get(i)).length);
            assertEquals(2 + i, IndFileHost.recnum(packets.get(i)));
        }
    }

    @Test
    void f8ProgressAndHostAttributes() throws IOException {
        assertFalse(ft.isTransferActive());
        config.setReceive(true);
        ft.initTransfer(dir.resolve("download").toFile());
        // Host attributes: lrecl 80, recfm 1 read back as "F", blksize 3120, and a size of 65536 +
        // 300 reported as 65836.
        host.open(ft, "FT:DATA", 80, 1, 3120, 65536 + 300);
        assertEquals(80, ft.getHostLrecl());
        assertEquals("F", ft.getHostRecfm());
        assertEquals(3120, ft.getHostBlksize());
        assertEquals(65836, ft.getEstimatedTotalBytes());

        host.insert(ft, new byte[100], 0, 100);
        assertEquals(100, ft.getBytesTransferred());
        // The transfer already counts as active when progress is first reported.
        assertTrue(listener.activeOnProgress);
        host.close(ft);
        assertFalse(ft.isTransferActive());
    }

    @Test
    void f9CleanupClosesTheFileAndUnlocksTheKeyboard() throws IOException {
        config.setReceive(true);
        Path file = dir.resolve("download");
        ft.initTransfer(file.toFile());
        host.open(ft, "FT:DATA", 0, 0, 0, 0);
        // Every record sent through InputProcessor locks the keyboard, the open reply included.
        assertTrue(input.isKeyboardLocked());
        assertEquals(1, handlesOn(file));
        ft.cleanup();
        assertEquals(0, handlesOn(file));
        assertFalse(input.isKeyboardLocked());
    }

    /**
     * Counts this process's file descriptors that link to the file; /proc/self/fd exists only on
     * Linux.
     */
    private static long handlesOn(Path file) throws IOException {
        Path real = file.toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (IOException e) {
                    // A descriptor that closes or is no link during the listing is skipped.
                    return false;
                }
            }).count();
        }
    }

    @Test
    void requestsThatAreNoTransferStep() throws IOException {
        upload("x");
        // Request 0x4511 draws no reply, and the four-byte field below sends nothing to the host.
        assertNull(host.request(ft, 0x4511, new byte[0]));
        byte[] shortField = {0, 4, (byte) 0xD0, 0x46};
        ft.processStructuredField(shortField, 0, shortField.length);
        assertTrue(host.records().isEmpty());

        byte[] reply = host.request(ft, 0x4799, new byte[0]);
        // An unknown request code gets the same bytes as an open failure and aborts with "Unknown
        // DFT request".
        assertArrayEquals(new byte[]{(byte) 0x88, 0, 9, (byte) 0xD0, 0x47, 0x08, 0x69, 0x04, 0x01, 0x00}, reply);
        assertEquals("aborted:Unknown DFT request", listener.events.get(1));
    }
}
