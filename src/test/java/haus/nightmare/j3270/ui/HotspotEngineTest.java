/*
 * Builds a four-row, 40-column screen from fixed strings and checks the hotspots HotspotEngine
 * reports: type, span, text, action and tooltip. It also checks lookup by position against the
 * last scan and the rules that decide when a key name counts. One cell is marked as a field
 * attribute so a key name glued to it still reads as separate.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.screen.ScreenBuffer;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HotspotEngineTest {

    private static final String[] SCREEN = {
            "Docs www.example.com/help. PF3=Exit",
            "F12 ZPA1 [ENTER]",
            "  3. Edit",
            "Option ===> 12"
    };

    private final HotspotEngine engine = new HotspotEngine();

    private static ScreenBuffer screen() {
        // Width 40 exceeds every row, so each string fits and the rest stays blank; the index
        // below must use the same width.
        ScreenBuffer buffer = new ScreenBuffer(SCREEN.length, 40);
        for (int row = 0; row < SCREEN.length; row++) {
            for (int col = 0; col < SCREEN[row].length(); col++) {
                buffer.getDisplayCell(row * 40 + col).ucs4 = SCREEN[row].charAt(col);
            }
        }
        // The Z before PA1 holds a field attribute, so it reads as a blank.
        buffer.getDisplayCell(40 + 4).setFieldAttribute(true);
        return buffer;
    }

    private static List<String> describe(List<HotspotEngine.Hotspot> hotspots) {
        return hotspots.stream().map(h -> h.getType() + " " + h.getStartRow() + "," + h.getStartCol() + "-"
                + h.getEndRow() + "," + h.getEndCol() + " '" + h.getDisplayText() + "' " + h.getAction()
                + " | " + h.getTooltip()).collect(Collectors.toList());
    }

    @Test
    void scanFindsUrlsKeysAndMenuChoices() {
        // Results run top to bottom, left to right; PF3 is found right after the URL's period, and
        // the Z cell's attribute lets PA1 start at column 5.
        assertEquals(List.of(
                "URL 0,5-0,24 'www.example.com/help' http://www.example.com/help | Open URL: http://www.example.com/help",
                "PF_KEY 0,27-0,29 'PF3' [pf3] | Send [PF3]",
                "PF_KEY 1,0-1,2 'F12' [pf12] | Send [PF12]",
                "PF_KEY 1,5-1,7 'PA1' [pa1] | Send [PA1]",
                "ENTER 1,9-1,15 '[ENTER]' [enter] | Send [ENTER]",
                "MENU_CHOICE 2,2-2,3 '3.' 3[enter] | Select option 3",
                "MENU_CHOICE 3,7-3,13 '===> 12' 12[enter] | Execute choice 12"),
                describe(engine.scan(screen())));
    }

    @Test
    void findHotspotAnswersFromTheLastScan() {
        List<HotspotEngine.Hotspot> hotspots = engine.scan(screen());
        assertSame(hotspots, engine.getHotspots());
        assertEquals("12[enter]", engine.findHotspot(3, 10).getAction());
        // Column 14 is just past the end of "===> 12", and 0,26 is the blank between the URL's
        // period and PF3.
        assertNull(engine.findHotspot(3, 14));
        assertNull(engine.findHotspot(0, 26));
    }

    @Test
    void keyRules() {
        // PF3 inside a URL stays part of the URL and yields no key hotspot.
        assertEquals(List.of("URL 0,4-0,20 'http://host/PF3/x' http://host/PF3/x | Open URL: http://host/PF3/x"),
                describe(engine.scanText("see http://host/PF3/x", 1, 40)));
        // A key name inside a longer word or with a number beyond the key range gives nothing:
        // APF3, PF30 and F25.
        assertTrue(engine.scanText("APF3 PF30 F25", 1, 40).isEmpty());

        assertEquals(1, engine.scanText("PF3", 1, 40).size());
        // Turning PF keys off drops a match the same text produced just before.
        engine.setPfKeyEnabled(false);
        assertTrue(engine.scanText("PF3", 1, 40).isEmpty());
    }
}
