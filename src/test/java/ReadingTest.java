/*
 * Drives the reader through Phone the way a user would, pressing keys on the canvas and firing
 * commands on its forms, then checks the MIDlet's fields and the screen's pixels. Each test starts
 * a fresh reader, and Phone.key and Phone.command return only once the worker is idle. Forms are
 * left with waitForPage, which also waits until the canvas is shown again. Expected values come
 * from the book's own files, through Phone.bookText and Phone.contents, so the tests follow
 * whatever sample book is bundled.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Reading jobs: pages, main menu, bookmarks, navigator and contents, find. */
public class ReadingTest {
    /**
     * Matched against pixels with alpha masked off, so only pure green counts toward the read part
     * of the bar.
     */
    static final int GREEN = 0x00ff00;

    /** Length of the read (green) part of the position bar on the right edge. */
    static int bar(Phone phone) {
        BufferedImage screen = phone.screen();
        // A one-pixel-wide column at x = width - 1 over the full height; only its green pixels are
        // counted.
        return Phone.count(screen, screen.getWidth() - 1, 0, 1, screen.getHeight(), GREEN);
    }

    @Test
    public void keysTurnPages() {
        // Forward keys must each start the new page exactly where the last one ended, so end adds
        // up page lengths: a first page of 300 chars means # must land on 300.
        Phone phone = Phone.start("MIDP-2.0");
        int first = phone.pageLength();
        int end = first;
        int bar = bar(phone);
        for (int key : new int[] {Phone.POUND, Phone.DOWN, Phone.RIGHT, 'a'}) {
            phone.key(key);
            assertEquals(end, phone.position());
            end += phone.pageLength();
            assertTrue(bar(phone) > bar);
            bar = bar(phone);
        }
        for (int key : new int[] {Phone.STAR, Phone.UP, Phone.LEFT}) {
            int start = phone.position();
            phone.key(key);
            // the previous page ends where the shown one started
            assertEquals(start, phone.position() + phone.pageLength());
        }
        // At position 0 one more * must stay put, and the first page must be laid out to the same
        // length as at start.
        while (phone.position() > 0)
            phone.key(Phone.STAR);
        phone.key(Phone.STAR);
        assertEquals(0, phone.position());
        assertEquals(first, phone.pageLength());
    }

    /**
     * Titles in main menu order, so SCREENS[i] is what menu(i) opens; the menu's twelfth item is
     * not opened here.
     */
    static final String[] SCREENS = {"BookMark", "BookMarks", "Navigator", "Search", "Display setup",
        "BackLight setup", "Autoscrolling", "Date and Time", "Information", "Help", "About"};

    @Test
    public void mainMenuOpensEachScreenAndReturnsToPage() {
        Phone phone = Phone.start("MIDP-2.0");
        phone.key(Phone.POUND);
        int position = phone.position();
        BufferedImage page = phone.screen();
        // FIRE opens the same twelve-item menu as the left soft key that Phone.menu uses.
        phone.key(Phone.FIRE);
        Phone.pause(400); // the menu ignores commands in its first 400 ms
        assertEquals(12, ((List) phone.current()).size());
        returnsToPage(phone, "Cancel", position, page);
        for (int item = 0; item < SCREENS.length; item++) {
            phone.menu(item);
            assertEquals(SCREENS[item], phone.current().getTitle());
            // Items 1 to 6 are settings forms left with Cancel; BookMark and the info screens
            // offer only Ok. Each must restore the same position and identical pixels.
            returnsToPage(phone, item > 0 && item < 7 ? "Cancel" : "Ok", position, page);
        }
    }

    @Test
    public void bookmarksKeepFiveNewestFirst() throws Exception {
        Phone phone = Phone.start("MIDP-2.0");
        String text = Phone.bookText();
        int[] saved = new int[6];
        for (int i = 0; i < 6; i++) {
            phone.key(Phone.POUND);
            saved[i] = phone.position();
            phone.key(Canvas.KEY_NUM5);
            assertEquals("BookMark saved", ((StringItem) phone.form().get(1)).getLabel());
            phone.command("Ok");
            phone.waitForPage();
            phone.key(Canvas.KEY_NUM5); // the same place is not saved twice
            assertTrue(phone.current() instanceof Canvas);
        }
        phone.key(Canvas.KEY_NUM6);
        ChoiceGroup list = (ChoiceGroup) phone.form().get(0);
        assertEquals(5, list.size());
        for (int i = 0; i < 5; i++) {
            int at = saved[5 - i];
            // Expected label: integer percent of the book, then the first 40 chars of the next 100
            // with runs of control chars and spaces collapsed; at 2500 in a 10000-char book it
            // starts "25%, ". Each saved place must lie at least 100 chars before the end.
            String name = text.substring(at, at + 100).replaceAll("[\\x00-\\x20]+", " ").trim();
            assertEquals(at * 100 / text.length() + "%, " + name.substring(0, 40), list.getString(i));
        }
        // Row i holds saved[5 - i], so row 3 is the third save, saved[2]; saved[0] has been
        // dropped.
        list.setSelectedIndex(3, true);
        phone.command("GoTo");
        phone.waitForPage();
        assertEquals(saved[2], phone.position());
    }

    /**
     * In the navigator's first ChoiceGroup, 1 opens the first page, 2 the last and 3 the percent
     * typed in the TextField; an empty percent gives 0.
     */
    void navigate(Phone phone, int choice, String percent) {
        phone.key(Canvas.KEY_NUM4);
        ((ChoiceGroup) phone.form().get(0)).setSelectedIndex(choice, true);
        ((TextField) phone.form().get(1)).setString(percent);
        phone.command("GoTo");
        phone.waitForPage();
    }

    @Test
    public void navigatorOpensContentsFirstLastAndPercent() throws Exception {
        Phone phone = Phone.start("MIDP-2.0");
        int size = Phone.bookText().length();
        int[] entries = Phone.contents();
        phone.key(Canvas.KEY_NUM4);
        // GoTo with the default choice opens the contents as a List.
        phone.command("GoTo");
        List contents = (List) phone.current();
        String[] labels = {"Introduction", "Chapter", "  Section"};
        int[] numbers = new int[3];
        // The low four bits of each entry give its level, 1 to 3. Levels 1 and 2 reset the counter
        // of the level below, so levels 1,2,3,3,2,3 read Introduction, Chapter 1, Section 1,
        // Section 2, Chapter 2, Section 1.
        for (int i = 0; i < entries.length; i++) {
            int level = (entries[i] & 0xf) - 1;
            if (level < 2)
                numbers[level + 1] = 0;
            String label = labels[level] + (level > 0 ? " " + ++numbers[level] : "");
            assertEquals(label, contents.getString(i));
        }
        contents.setSelectedIndex(6, true);
        phone.command("GoTo");
        phone.waitForPage();
        // The bits above the low byte of an entry hold its char position in the book.
        assertEquals(entries[6] >> 8, phone.position());

        navigate(phone, 2, "");
        // The last page ends at size - 1, not at size.
        assertEquals(size - 1, phone.position() + phone.pageLength());
        navigate(phone, 1, "");
        assertEquals(0, phone.position());
        navigate(phone, 3, "50");
        // Integer percent of the book's length: a 10000-char book gives 5000.
        assertEquals(50 * size / 100, phone.position());
        navigate(phone, 3, "");
        assertEquals(0, phone.position());
    }

    /** Fills the search form and applies it; returns the progress form. */
    static Form find(Phone phone, String what, boolean fromStart, boolean matchCase, boolean wait) {
        // Fires Apply without settling, because a progress form replaces the search form. The
        // caller may wait for the end or act on the running search; the returned form's title
        // later turns to Not Found or Cancelled.
        phone.key(Canvas.KEY_NUM8);
        ((TextField) phone.form().get(0)).setString(what);
        ChoiceGroup options = (ChoiceGroup) phone.form().get(1);
        assertEquals("From start of book", options.getString(0));
        assertEquals("Match case", options.getString(1));
        options.setSelectedIndex(0, fromStart);
        options.setSelectedIndex(1, matchCase);
        phone.fire("Apply");
        while (phone.current().getTitle().equals("Search"))
            Phone.pause(10);
        Form progress = phone.form();
        if (what.length() > 0) // an empty text ends the search at once
            assertEquals("Searching for", progress.getTitle());
        assertTrue(progress.get(0) instanceof Gauge);
        if (wait)
            phone.settle();
        return progress;
    }

    /**
     * Polls the shown screen's title until it matches, for screens that appear with no wait in
     * Phone.
     */
    void waitForTitle(Phone phone, final String title) {
        phone.waitFor(title, new Phone.Check() {
            public boolean ok(Phone p) {
                return title.equals(p.current().getTitle());
            }
        });
    }

    void returnsToPage(Phone phone, String command, int position, BufferedImage page) {
        phone.command(command);
        phone.waitForPage();
        assertEquals(position, phone.position());
        // Compares every pixel with a capture taken before leaving, so the page must be repainted
        // exactly as it was.
        assertTrue(Phone.same(page, phone.screen()));
    }

    @Test
    public void findOpensMatchOrSaysNotFound() throws Exception {
        Phone phone = Phone.start("MIDP-2.0");
        String text = Phone.bookText();
        phone.key(Phone.POUND);
        // The missing words, and also the empty text, each end on Not Found and leave the page
        // where it was.
        for (String missing : new String[] {"MARIGOLDINE", "no such words", ""}) {
            BufferedImage page = phone.screen();
            assertEquals("Not Found", find(phone, missing, true, true, true).getTitle());
            returnsToPage(phone, "Ok", phone.position(), page);
        }
        // Without Match case the upper-case word finds its lower-case form, and the found page
        // starts at the match.
        find(phone, "MARIGOLDINE", false, false, false);
        phone.waitForPage();
        assertEquals(text.indexOf("marigoldine"), phone.position());
        // the word stands once: searching again finds nothing and returns to its page
        BufferedImage page = phone.screen();
        phone.key(Canvas.KEY_NUM9);
        waitForTitle(phone, "Not Found");
        returnsToPage(phone, "Ok", text.indexOf("marigoldine"), page);

        Form progress = find(phone, "lantern", true, false, false);
        phone.command("Cancel");
        assertEquals("Cancelled", progress.getTitle());
        returnsToPage(phone, "Ok", text.indexOf("marigoldine"), page);
        // search again starts past the shown place, also after a cancelled search
        navigate(phone, 1, "");
        int at = 0;
        // Key 9 searches again from one char past the shown position, so each turn finds the next
        // lower-case "lantern" after the last.
        for (int i = 0; i < 2; i++) {
            phone.key(Canvas.KEY_NUM9);
            phone.waitForPage();
            at = text.toLowerCase().indexOf("lantern", at + 1);
            assertEquals(at, phone.position());
        }
    }
}
