import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Info screens, exit and restart, protected books, pictures and right-to-left lines. */
public class InfoTest {
    static String text(Form form, int item) {
        StringItem s = (StringItem) form.get(item);
        return s.getLabel() + s.getText();
    }

    static String two(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    @Test
    public void infoScreensTellDateBookHelpAndVersion() throws Exception {
        Phone phone = Phone.start("MIDP-2.0");
        phone.key(Canvas.KEY_NUM0);
        Calendar now = Calendar.getInstance();
        Form form = phone.form();
        assertEquals("Date: " + two(now.get(Calendar.DATE)) + "." + two(now.get(Calendar.MONTH) + 1) + "."
                        + now.get(Calendar.YEAR) + "\n", text(form, 0));
        assertTrue(text(form, 1).matches("Time: \\d\\d:\\d\\d:\\d\\d\n"));
        assertTrue(text(form, 3).matches("Total reading time: 00:00:0\\d\n"));
        assertEquals("Book was opened: 1 time(s)\n", text(form, 4));
        phone.command("Ok");
        phone.waitForPage();

        phone.menu(8);
        String info = text(phone.form(), 1) + text(phone.form(), 3) + text(phone.form(), 5) + text(phone.form(), 7);
        assertTrue(info, info.startsWith("Book details: The River Town Notes"));
        assertTrue(info, info.contains("Size " + Phone.bookText().length() + " byte(s), readed 0%"));
        assertTrue(info, info.contains("opend 1 time(s)"));
        assertTrue(info, info.contains("Sample book written for this reader"));
        assertTrue(info, info.contains("DejaVu Sans 11 px"));
        assertTrue(text(phone.form(), 9).contains("max letters in screen " + phone.pageLength()));
        phone.command("Ok");
        phone.waitForPage();
        phone.menu(9);
        assertEquals(26, phone.form().size());
        assertEquals("Key 5: Save bookmark\n", text(phone.form(), 11));
        phone.command("Ok");
        phone.waitForPage();
        phone.menu(10);
        StringItem about = (StringItem) phone.form().get(0);
        assertEquals("Version: ", about.getLabel());
        assertTrue(about.getText().endsWith(" 4.7  \n")); // cfg.dat's version
    }

    @Test
    public void exitSavesStateForNextStart() throws Exception {
        Phone phone = Phone.start("MIDP-2.0");
        phone.key(Phone.POUND);
        phone.key(Phone.POUND);
        int position = phone.position();
        phone.key(Canvas.KEY_NUM7); // font 1, kept only by the exit
        Object first = phone.midlet();
        phone.menu(11);
        assertFalse(((Thread) phone.field("worker")).isAlive());
        phone.startAgain(first);
        assertEquals(position, phone.position());
        assertEquals(1, phone.intField("fontType"));
        assertEquals(2, phone.intField("openCount"));
        assertTrue(phone.intField("readingSecondsBefore") > 0);

        phone.key(Phone.POUND);
        position = phone.position();
        phone.restart();
        assertEquals(position, phone.position());
        assertEquals(3, phone.intField("openCount"));
    }

    /** Writes a book of one block protected by this password, as cfg.dat and book0.dat read it. */
    static File protectedBook(String content, int password) throws Exception {
        File dir = Files.createTempDirectory("book").toFile();
        String title = "Protected test book", font = "font", maker = "maker";
        String details = title + font + maker;
        int hash = 0;
        for (int i = 0; i < 16; i++)
            hash = (hash << 1) ^ ((details.charAt(i) ^ password ^ i) & 0xffff);
        DataOutputStream cfg = new DataOutputStream(new FileOutputStream(new File(dir, "cfg.dat")));
        for (int v : new int[] {content.length(), 1, 0, 1, 0, 255, 255, 255, 0, 0, 0})
            cfg.writeInt(v);
        for (String s : new String[] {title, font, maker, "4.7"}) {
            cfg.writeInt(s.length());
            cfg.writeChars(s);
        }
        for (int v : new int[] {hash, 0, 0})
            cfg.writeInt(v);
        cfg.close();
        DataOutputStream book = new DataOutputStream(new FileOutputStream(new File(dir, "book0.dat")));
        for (int i = 0; i < content.length(); i++)
            book.writeChar(content.charAt(i) ^ password);
        book.close();
        return dir;
    }

    void enterPassword(Phone phone, String password) {
        assertEquals("Password protection", phone.current().getTitle());
        ((TextField) phone.form().get(0)).setString(password);
        phone.command("Ok");
    }

    @Test
    public void protectedBookOpensOnlyWithItsPassword() throws Exception {
        String content = "1. The secret of the river is that it never hurries.\n";
        String dir = protectedBook(content, 4321).getPath();
        Phone phone = Phone.start("MIDP-2.0", "--appclasspath", dir);
        enterPassword(phone, "1234");
        assertEquals(100, phone.intField("appState"));
        assertFalse(((Thread) phone.field("worker")).isAlive());

        phone = Phone.start("MIDP-2.0", "--appclasspath", dir);
        enterPassword(phone, "4321");
        phone.waitForPage();
        assertEquals(0, phone.position());
        assertEquals(content.length(), phone.pageLength());
        assertEquals(content, new String(((char[][]) phone.field("blockCache"))[0], 0, content.length()));
    }

    /** Bounds {minX, minY, maxX, maxY} of the pixels of a colour in a rectangle. */
    static int[] bounds(BufferedImage screen, int x0, int x1, int y0, int y1, int rgb) {
        int[] b = {999, 999, -1, -1};
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if ((screen.getRGB(x, y) & 0xffffff) == rgb)
                    b = new int[] {Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y)};
        return b;
    }

    /** Length of the page's one right-to-left line, which ends at the far edge of its line. */
    static int rightToLeftLength(Phone phone, int hebrew, boolean rotated) {
        while (phone.position() + phone.pageLength() <= hebrew)
            phone.key(Phone.POUND);
        BufferedImage screen = phone.screen();
        int w = screen.getWidth(), h = screen.getHeight(), found = 0, length = 0;
        for (int band = 0; band + 14 <= (rotated ? w : h); band += 14) {
            int[] b = rotated ? bounds(screen, w - band - 14, w - band, 0, h - 2, 0xffff00)
                            : bounds(screen, 0, w - 2, band, band + 14, 0xffff00);
            int start = b[rotated ? 1 : 0], end = b[rotated ? 3 : 2], edge = rotated ? h : w;
            if (end < 0)
                continue;
            // left-to-right lines start at the near edge
            if (start > 2 && end >= edge - 8) {
                found++;
                length = end - start;
            }
            else
                assertTrue(start <= 2);
        }
        assertEquals(1, found);
        return length;
    }

    static void display(Phone phone, boolean rotate, int charSpacing) {
        phone.key(Canvas.KEY_NUM2);
        ((ChoiceGroup) phone.form().get(0)).setSelectedIndex(0, rotate);
        ((ChoiceGroup) phone.form().get(3)).setSelectedIndex(charSpacing + 1, true);
        phone.command("Apply");
        phone.waitForPage();
    }

    @Test
    public void picturesAndRightToLeftLinesAreDrawn() throws Exception {
        Phone phone = Phone.start("MIDP-2.0");
        String text = Phone.bookText();
        // black back and yellow text, so the blank (white) placeholder picture shows
        phone.key(Canvas.KEY_NUM2);
        int[] colours = {0, 0, 0, 255, 255, 0};
        for (int i = 0; i < 6; i++)
            ((Gauge) phone.form().get(5 + i)).setValue(colours[i]);
        phone.command("Apply");
        phone.waitForPage();
        int picture = text.indexOf('\u0001');
        while (phone.position() + phone.pageLength() <= picture)
            phone.key(Phone.POUND);
        for (int pass = 0; pass < 2; pass++) {
            BufferedImage screen = phone.screen();
            int[] image = bounds(screen, 0, screen.getWidth() - 2, 0, screen.getHeight(), 0xffffff);
            // pic0.png, 64 x 42, centred, with no text on the lines it covers
            assertEquals((screen.getWidth() - 64) / 2, image[0]);
            assertEquals(64 * 42, Phone.count(screen, image[0], image[1], 64, 42, 0xffffff));
            assertEquals(0, Phone.count(screen, 0, image[1], screen.getWidth() - 2, 42, 0xffff00));
            // on past the picture, then back onto it
            phone.key(Phone.POUND);
            int after = phone.position();
            assertTrue(after > picture);
            phone.key(Phone.STAR);
            assertEquals(after, phone.position() + phone.pageLength());
        }

        int hebrew = text.indexOf('\u05e9');
        assertTrue(rightToLeftLength(phone, hebrew, false) > 100);
        // rotated too, where wider char spacing makes the line longer
        display(phone, true, 0);
        int rotated = rightToLeftLength(phone, hebrew, true);
        display(phone, true, 1);
        assertTrue(rightToLeftLength(phone, hebrew, true) > rotated);
    }
}
