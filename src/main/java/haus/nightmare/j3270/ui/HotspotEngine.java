/*
 * Finds clickable regions in a terminal screen's text: URLs, PF/PA key names, ENTER, and numbered
 * menu choices. scan flattens a ScreenBuffer into newline-separated rows and hands the text to
 * scanText. scanText runs the detectors on each line in a fixed order (URLs, then keys, then menu
 * numbers, then arrow prompts), and a per-line occupied mask stops a later match from overlapping
 * an earlier one. The result is cached by text and size, and each enable setter clears that cache.
 * findHotspot and getHotspots read only the list from the last scan, so a scan must run before
 * either of them returns anything.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client-facing terminal text helpers for hotspot detection.
 */
public class HotspotEngine {

    public enum HotspotType {
        URL,
        PF_KEY,
        ENTER,
        MENU_CHOICE
    }

    /**
     * An immutable screen region with inclusive end coordinates; every hotspot built in this class
     * starts and ends on the same row.
     */
    public static class Hotspot {
        private final HotspotType type;
        private final int startRow;
        private final int startCol;
        private final int endRow;
        private final int endCol;
        private final String displayText;
        private final String action;
        private final String tooltip;

        public Hotspot(HotspotType type, int startRow, int startCol, int endRow, int endCol,
                       String displayText, String action, String tooltip) {
            this.type = type;
            this.startRow = startRow;
            this.startCol = startCol;
            this.endRow = endRow;
            this.endCol = endCol;
            this.displayText = displayText;
            this.action = action;
            this.tooltip = tooltip;
        }

        public HotspotType getType() {
            return type;
        }

        public int getStartRow() {
            return startRow;
        }

        public int getStartCol() {
            return startCol;
        }

        public int getEndRow() {
            return endRow;
        }

        public int getEndCol() {
            return endCol;
        }

        public String getDisplayText() {
            return displayText;
        }

        public String getAction() {
            return action;
        }

        public String getTooltip() {
            return tooltip;
        }

        /**
         * Treats the region as a span in reading order, so rows between the first and last are
         * fully covered; for start (2,70) and end (3,5), (2,75) is inside while (3,6) and (2,10)
         * are not.
         */
        public boolean contains(int row, int col) {
            if (row < startRow || row > endRow) {
                return false;
            }
            if (startRow == endRow) {
                return col >= startCol && col <= endCol;
            } else if (row == startRow) {
                return col >= startCol;
            } else if (row == endRow) {
                return col <= endCol;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Hotspot{" + type + " [" + startRow + "," + startCol + "]-["
                    + endRow + "," + endCol + "] '" + displayText + "'}";
        }
    }

    /**
     * Detector switches; a disabled kind is skipped in scanText, and a character it would have
     * claimed stays free for the later detectors.
     */
    private boolean urlEnabled = true;
    private boolean pfKeyEnabled = true;
    private boolean menuChoiceEnabled = true;

    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?:https?|ftp|file)://[\\w\\-._~:/?#\\[\\]@!$&'*+,;=%]+"
                    + "|www\\.[\\w\\-._~:/?#\\[\\]@!$&'*+,;=%]+"
                    + "|mailto:[\\w\\-._~:/?#\\[\\]@!$&'*+,;=%]+",
            Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is one of PF1-PF24, F1-F24, PA1-PA3, ENTER or [ENTER], bounded on each side by a
     * non-word character or the line edge, so "PF3" inside "XPF3" does not match; the boundaries
     * stay outside the group.
     */
    private static final Pattern PF_KEY_PATTERN = Pattern.compile(
            "(?:(?<=\\W)|^)(PF(?:[1-9]|1[0-9]|2[0-4])|F(?:[1-9]|1[0-9]|2[0-4])|PA[1-3]|\\[ENTER\\]|ENTER)(?:(?=\\W)|$)",
            Pattern.CASE_INSENSITIVE);

    /**
     * A one- or two-digit number directly followed by a dot, with whitespace or a line edge on
     * both sides, as in " 3. Browse".
     */
    private static final Pattern MENU_NUMBER_PATTERN = Pattern.compile(
            "(?:(?<=\\s)|^)(\\d{1,2})\\.(?:(?=\\s)|$)");

    /**
     * An arrow prompt, optional spaces and a one- or two-digit choice, as in "===> 12".
     */
    private static final Pattern MENU_PROMPT_PATTERN = Pattern.compile(
            "(?:===>|=>|-->)\\s*(\\d{1,2})(?:(?=\\s)|$)");

    /**
     * Key for the cache: the text and the dimensions from the last completed scanText call.
     */
    private String cachedScreenText = "";
    private int cachedRows = 0;
    private int cachedCols = 0;
    private List<Hotspot> cachedHotspots = Collections.emptyList();

    public boolean isUrlEnabled() {
        return urlEnabled;
    }

    public void setUrlEnabled(boolean urlEnabled) {
        this.urlEnabled = urlEnabled;
        invalidateCache();
    }

    public boolean isPfKeyEnabled() {
        return pfKeyEnabled;
    }

    public void setPfKeyEnabled(boolean pfKeyEnabled) {
        this.pfKeyEnabled = pfKeyEnabled;
        invalidateCache();
    }

    public boolean isMenuChoiceEnabled() {
        return menuChoiceEnabled;
    }

    public void setMenuChoiceEnabled(boolean menuChoiceEnabled) {
        this.menuChoiceEnabled = menuChoiceEnabled;
        invalidateCache();
    }

    /**
     * Only the text and the list are reset; the empty text cannot match any later scan that would
     * produce hotspots.
     */
    public synchronized void invalidateCache() {
        cachedScreenText = "";
        cachedHotspots = Collections.emptyList();
    }

    public synchronized List<Hotspot> scan(ScreenBuffer buffer) {
        if (buffer == null) {
            return Collections.emptyList();
        }

        int rows = buffer.getDisplayRows();
        int cols = buffer.getDisplayCols();
        // Capacity is one character per cell plus one newline per row.
        StringBuilder sb = new StringBuilder(rows * (cols + 1));

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cells are addressed in row-major order, so row 2, column 5 on an 80-column
                // screen is index 165.
                ExtendedAttribute attr = buffer.getDisplayCell(row * cols + col);
                // Field attributes, code points at or below space, and 0xff become a space, so
                // every character keeps its grid column in the text.
                if (attr == null || attr.isFieldAttribute()
                        || attr.ucs4 <= ' ' || attr.ucs4 == 0xff) {
                    sb.append(' ');
                } else {
                    sb.append(attr.ucs4);
                }
            }
            // No newline follows the last row, so splitting the text gives exactly rows lines.
            if (row < rows - 1) {
                sb.append('\n');
            }
        }

        return scanText(sb.toString(), rows, cols);
    }

    public synchronized List<Hotspot> scanText(String screenText, int rows, int cols) {
        if (screenText == null || rows <= 0 || cols <= 0) {
            return Collections.emptyList();
        }

        // A cache hit returns the same unmodifiable list instance without rescanning.
        if (screenText.equals(cachedScreenText) && rows == cachedRows && cols == cachedCols) {
            return cachedHotspots;
        }

        List<Hotspot> hotspots = new ArrayList<Hotspot>();
        // The limit of -1 keeps trailing empty lines, so line indices stay equal to screen rows.
        String[] lines = screenText.split("\n", -1);

        // Lines beyond rows are ignored; if the text has fewer lines, the missing rows are not
        // scanned.
        int numRows = Math.min(rows, lines.length);
        for (int row = 0; row < numRows; row++) {
            String line = lines[row];
            // The mask is rebuilt for each line, so a claim on one row never blocks a match on
            // another.
            boolean[] occupied = new boolean[line.length() + 1];

            if (urlEnabled) {
                Matcher m = URL_PATTERN.matcher(line);
                while (m.find()) {
                    int start = m.start();
                    int end = m.end();
                    String text = m.group();

                    while (text.length() > 1) {
                        char last = text.charAt(text.length() - 1);
                        if (last == '.' || last == ',' || last == ';' || last == ':'
                                || last == ')' || last == ']' || last == '>') {
                            text = text.substring(0, text.length() - 1);
                            end--;
                        } else {
                            break;
                        }
                    }

                    if (!text.isEmpty()) {
                        String url = text;
                        if (text.toLowerCase().startsWith("www.")) {
                            url = "http://" + text;
                        }
                        // end is exclusive, so end - 1 is the inclusive last column that contains
                        // expects.
                        hotspots.add(new Hotspot(HotspotType.URL, row, start,
                                row, end - 1, text, url, "Open URL: " + url));
                        markOccupied(occupied, start, end);
                    }
                }
            }

            if (pfKeyEnabled) {
                Matcher m = PF_KEY_PATTERN.matcher(line);
                while (m.find()) {
                    int start = m.start(1);
                    int end = m.end(1);

                    // A key name inside an already found URL is skipped.
                    if (isRangeOccupied(occupied, start, end)) {
                        continue;
                    }

                    // Upper-casing only selects the branch; the action is built in lower case, so
                    // "pf3" gives action "[pf3]" and tooltip "Send [PF3]", and "F7" maps to
                    // "[pf7]".
                    String keyText = m.group(1).toUpperCase();
                    String action;
                    String tooltip;
                    HotspotType type = HotspotType.PF_KEY;

                    if (keyText.equals("ENTER") || keyText.equals("[ENTER]")) {
                        action = "[enter]";
                        tooltip = "Send [ENTER]";
                        type = HotspotType.ENTER;
                    } else if (keyText.startsWith("PF")) {
                        String num = keyText.substring(2);
                        action = "[pf" + num + "]";
                        tooltip = "Send " + action.toUpperCase();
                    } else if (keyText.startsWith("F")) {
                        String num = keyText.substring(1);
                        action = "[pf" + num + "]";
                        tooltip = "Send " + action.toUpperCase();
                    } else if (keyText.startsWith("PA")) {
                        String num = keyText.substring(2);
                        action = "[pa" + num + "]";
                        tooltip = "Send " + action.toUpperCase();
                    } else {
                        continue;
                    }

                    hotspots.add(new Hotspot(type, row, start, row, end - 1,
                            m.group(1), action, tooltip));
                    markOccupied(occupied, start, end);
                }
            }

            if (menuChoiceEnabled) {
                Matcher menuMatcher = MENU_NUMBER_PATTERN.matcher(line);
                while (menuMatcher.find()) {
                    int start = menuMatcher.start(1);
                    // The span runs from the first digit through the dot, because end includes the
                    // dot; " 3. " covers two columns and sends "3[enter]".
                    int end = menuMatcher.end();

                    if (isRangeOccupied(occupied, start, end)) {
                        continue;
                    }

                    String num = menuMatcher.group(1);
                    String entryText = num + ".";
                    String action = num + "[enter]";
                    String tooltip = "Select option " + num;

                    hotspots.add(new Hotspot(HotspotType.MENU_CHOICE, row, start,
                            row, end - 1, entryText, action, tooltip));
                    markOccupied(occupied, start, end);
                }

                // The prompt hotspot covers the arrow as well as the number, and its display text
                // is the whole match, such as "===> 12".
                Matcher promptMatcher = MENU_PROMPT_PATTERN.matcher(line);
                while (promptMatcher.find()) {
                    int start = promptMatcher.start();
                    int end = promptMatcher.end();

                    if (isRangeOccupied(occupied, start, end)) {
                        continue;
                    }

                    String num = promptMatcher.group(1);
                    String action = num + "[enter]";
                    String tooltip = "Execute choice " + num;

                    hotspots.add(new Hotspot(HotspotType.MENU_CHOICE, row, start,
                            row, end - 1, promptMatcher.group(), action, tooltip));
                    markOccupied(occupied, start, end);
                }
            }
        }

        // The cache is written only after a full scan, so an early empty-list return leaves the
        // previous result in place.
        cachedScreenText = screenText;
        cachedRows = rows;
        cachedCols = cols;
        cachedHotspots = Collections.unmodifiableList(hotspots);
        return cachedHotspots;
    }

    /**
     * Returns the first hotspot from the last scan that contains the cell, or null; within a row
     * the list holds URLs first, then keys, then menu entries.
     */
    public Hotspot findHotspot(int row, int col) {
        for (Hotspot hotspot : cachedHotspots) {
            if (hotspot.contains(row, col)) {
                return hotspot;
            }
        }
        return null;
    }

    public List<Hotspot> getHotspots() {
        return cachedHotspots;
    }

    /**
     * Marks the half-open range [start, end), clamped to the bounds of the mask.
     */
    private static void markOccupied(boolean[] occupied, int start, int end) {
        for (int i = Math.max(0, start); i < Math.min(occupied.length, end); i++) {
            occupied[i] = true;
        }
    }

    /**
     * True when any cell in the half-open range [start, end) was already claimed by an earlier
     * match on this line.
     */
    private static boolean isRangeOccupied(boolean[] occupied, int start, int end) {
        for (int i = Math.max(0, start); i < Math.min(occupied.length, end); i++) {
            if (occupied[i]) {
                return true;
            }
        }
        return false;
    }
}
