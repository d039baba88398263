/*
 * Reads a text screen into a ScreenBuffer cell by cell, then prints the hotspots HotspotEngine
 * finds on it and the one at a chosen row and column. It then runs an ASCII upload of a local file
 * to IndFileHost, and a download of the resulting dataset into a temp file, and compares the two
 * files. The nested Listener owns the transfer state and the FTConfig, and ends each transfer by
 * cleaning up FTDft, so its ft field must be set before any transfer starts. Both transfers reuse
 * one FTDft; the download only changes the receive flag and the local file before initTransfer
 * runs again.
 */
import haus.nightmare.j3270.ui.HotspotEngine;
import haus.nightmare.lib3270j.charset.CodePage;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.ft.FTConstants;
import haus.nightmare.lib3270j.ft.FTDft;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.stubs.IndFileHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the hotspots on a screen read from a text file (one line a row), then uploads a local file
 * in ASCII to the stand-in IND$FILE host and downloads it back.
 * <p>
 * Arguments: [screen file [row column [file to transfer]]]. By default: example/menu.txt, row 4,
 * column 4, and the screen file itself.
 */
public class Example {

    /**
     * A listener as a caller of the library writes one.
     */
    static class Listener implements FTDft.FTDftListener {
        final FTConfig config = new FTConfig();
        /**
         * Starts at NONE; onDftRunning moves it to RUNNING and end() puts it back, so each
         * transfer leaves it ready for the next initTransfer.
         */
        FTConstants.FTState state = FTConstants.FTState.NONE;
        File localFile;
        /**
         * Assigned by main after construction, because FTDft itself needs the listener first.
         */
        FTDft ft;

        public void onDftRunning() {
            state = FTConstants.FTState.RUNNING;
            System.out.println("  running");
        }

        public void onTransferComplete(String message) {
            // A null message means the transfer finished without any host text.
            System.out.println(message == null ? "  complete" : "  complete, host says: " + message);
            end();
        }

        public void onTransferAborted(String reason) {
            System.out.println("  aborted: " + reason);
            end();
        }

        public void onBytesTransferred(long totalBytes) {
            System.out.println("  " + totalBytes + " bytes");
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
            return localFile;
        }

        /**
         * Shared by completion and abort so both reset the state and release FTDft's resources the
         * same way.
         */
        private void end() {
            state = FTConstants.FTState.NONE;
            ft.cleanup();
        }
    }

    public static void main(String[] args) throws IOException {
        Logger.getLogger("haus.nightmare").setLevel(Level.WARNING);
        Path screenFile = Path.of(args.length > 0 ? args[0] : "example/menu.txt");
        // Row and column are read only when at least three arguments are given; with exactly two,
        // the defaults 4,4 are used.
        int row = args.length > 2 ? Integer.parseInt(args[1]) : 4;
        int col = args.length > 2 ? Integer.parseInt(args[2]) : 4;
        // Defaulting to the screen file means the example always has a text file to send.
        Path local = args.length > 3 ? Path.of(args[3]) : screenFile;

        List<String> lines = Files.readAllLines(screenFile);
        // The widest line sets the column count, e.g. lines of length 10 and 35 give 35 columns;
        // an empty file gives 1 so the buffer is never zero wide.
        int cols = Math.max(1, lines.stream().mapToInt(String::length).max().orElse(1));
        ScreenBuffer screen = new ScreenBuffer(lines.size(), cols);
        for (int r = 0; r < lines.size(); r++) {
            for (int c = 0; c < lines.get(r).length(); c++) {
                // Row-major index r * cols + c, matching ScreenBuffer; shorter lines leave their
                // trailing cells at the default blank.
                screen.getDisplayCell(r * cols + c).ucs4 = lines.get(r).charAt(c);
            }
        }
        HotspotEngine engine = new HotspotEngine();
        System.out.println("Hotspots on " + screenFile + ":");
        for (HotspotEngine.Hotspot hotspot : engine.scan(screen)) {
            System.out.println("  " + hotspot + " -> " + hotspot.getAction() + " (" + hotspot.getTooltip() + ")");
        }
        // findHotspot answers from the hotspots of the preceding scan, so it has to come after
        // scan.
        System.out.println("At row " + row + ", column " + col + ": " + engine.findHotspot(row, col));

        IndFileHost host = new IndFileHost();
        Listener listener = new Listener();
        FTDft ft = new FTDft(new InputProcessor(host.terminalStream()),
                new EbcdicTranslator(new CodePage("IBM037")), listener);
        // Needed before the first transfer, since end() calls ft.cleanup() when a transfer
        // completes or aborts.
        listener.ft = ft;
        // Text mode with the CR and remap flags, so lines and characters are converted in both
        // directions.
        listener.config.setAscii(true);
        listener.config.setCrFlag(true);
        listener.config.setRemapFlag(true);

        System.out.println("Upload " + local + ":");
        listener.localFile = local.toFile();
        ft.initTransfer(listener.localFile);
        byte[] dataset = host.upload(ft);
        // A null dataset means the upload did not finish, so there is nothing to download.
        if (dataset == null) {
            return;
        }
        // The upload has already completed; the host's TRANS03 text arrives as a second completion
        // that carries the message.
        host.message(ft, "TRANS03 File transfer complete");

        Path back = Files.createTempFile("downloaded", ".txt");
        System.out.println("Download into " + back + ":");
        // The same config and FTDft are reused; only the direction and the target file change
        // before initTransfer.
        listener.config.setReceive(true);
        listener.localFile = back.toFile();
        ft.initTransfer(listener.localFile);
        // Zeros for lrecl, recfm and the last argument, as the tests pass for plain downloads.
        host.download(ft, dataset, 0, 0, 0);
        host.message(ft, "TRANS03 File transfer complete");

        // The final comparison shows whether the conversions in both directions restored the local
        // bytes exactly.
        System.out.println("Local file " + Files.size(local) + " bytes, host dataset " + dataset.length
                + " bytes, downloaded file " + Files.size(back) + " bytes; same as the local file: "
                + Arrays.equals(Files.readAllBytes(local), Files.readAllBytes(back)));
    }
}
