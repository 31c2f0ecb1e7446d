/*
 * Checks that the settings forms change the reader: display options repaint the page and are
 * stored in the record store, key 7 cycles font types and lays the page out again, the backlight
 * level follows its mode, and autoscroll turns pages on a timer until a key is pressed. The reader
 * is driven through Phone, as in the other tests, and its state is read by reflection.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Settings jobs: display options, font, backlight, autoscroll. */
public class SettingsTest {
    @Test
    public void displayOptionsRepaintPageAndAreSaved() throws Exception {
        Phone phone = Phone.start("MIDP-2.0");
        phone.key(Phone.POUND);
        int position = phone.position();
        phone.key(Canvas.KEY_NUM2);
        assertEquals("Display setup", phone.current().getTitle());
        ((ChoiceGroup) phone.form().get(0)).setSelectedIndex(0, true); // Rotate
        ((ChoiceGroup) phone.form().get(2)).setSelectedIndex(2, true); // line spacing +1
        ((ChoiceGroup) phone.form().get(3)).setSelectedIndex(2, true); // char spacing +1
        // Gauges 5 to 10 take background red, green, blue and then text red, green, blue: navy
        // back, yellow text.
        int[] colours = {0, 0, 128, 255, 255, 0};
        for (int i = 0; i < 6; i++)
            ((Gauge) phone.form().get(5 + i)).setValue(colours[i]);
        phone.command("Apply");
        phone.waitForPage();
        assertEquals(position, phone.position());
        BufferedImage screen = phone.screen();
        int w = screen.getWidth(), h = screen.getHeight();
        // The last row holds the position bar, so it is left out of the colour counts.
        assertTrue(Phone.count(screen, 0, 0, w, h - 1, 0x000080) > w * h / 2);
        assertTrue(Phone.count(screen, 0, 0, w, h - 1, 0xffff00) > 500);
        // rotated pages keep the position bar on the bottom edge instead of the right one
        assertEquals(w - 4, Phone.count(screen, 0, h - 1, w, 1, 0xff0000)
                        + Phone.count(screen, 0, h - 1, w, 1, 0x00ff00));
        // Ten stored strings from record 14 on; the last six are the colour values as typed into
        // the gauges.
        String[] saved = {"1", "1", "2", "1", "0", "0", "128", "255", "255", "0"};
        for (int i = 0; i < saved.length; i++)
            assertEquals(saved[i], phone.record(14 + i));

        // an empty font type keeps the one in use
        phone.key(Canvas.KEY_NUM7);
        phone.key(Canvas.KEY_NUM2);
        ((TextField) phone.form().get(4)).setString("");
        phone.command("Apply");
        phone.waitForPage();
        assertEquals(1, phone.intField("fontType"));
    }

    @Test
    public void changeFontStepsThroughTypesAndLaysPageOut() {
        Phone phone = Phone.start("MIDP-2.0");
        int glyphPage = phone.pageLength();
        int lines = 0;
        // Thirteen presses wrap fontType back to 0, where useSystemFont turns false. Types 1 to 12
        // use system fonts, and type 5's taller lines must shorten the page.
        for (int type = 1; type <= 13; type++) {
            phone.key(Canvas.KEY_NUM7);
            assertEquals(type % 13, phone.intField("fontType"));
            assertEquals(type < 13, phone.boolField("useSystemFont"));
            if (type == 1)
                lines = phone.intField("lineHeight");
            if (type == 5) // large system font: taller lines, fewer chars on the page
                assertTrue(phone.intField("lineHeight") > lines && phone.pageLength() < glyphPage);
        }
        // Back on type 0, the glyph font's 14-pixel lines give the same page length as at start.
        assertEquals(14, phone.intField("lineHeight"));
        assertEquals(glyphPage, phone.pageLength());
    }

    static int light(Phone phone) throws Exception {
        // DeviceControl is loaded through the MIDlet's class loader, so its static lastLevel is
        // the one the reader set; getInt(null) reads the static field.
        Class<?> control = phone.midlet().getClass().getClassLoader().loadClass("com.nokia.mid.ui.DeviceControl");
        Field level = control.getDeclaredField("lastLevel");
        level.setAccessible(true);
        return level.getInt(null);
    }

    static void backlight(Phone phone, int mode, int level) {
        phone.key(Canvas.KEY_NUM3);
        // The mode list must hold six entries; mode picks an index and level sets the gauge.
        assertEquals(6, ((ChoiceGroup) phone.form().get(0)).size());
        ((ChoiceGroup) phone.form().get(0)).setSelectedIndex(mode, true);
        ((Gauge) phone.form().get(1)).setValue(level);
        phone.command("Apply");
        phone.waitForPage();
    }

    static void autoscroll(Phone phone, boolean on, String delay) {
        phone.key(Canvas.KEY_NUM1);
        ((ChoiceGroup) phone.form().get(0)).setSelectedIndex(0, on);
        ((TextField) phone.form().get(1)).setString(delay);
        phone.command("Apply");
        phone.waitForPage();
    }

    @Test
    public void backlightFollowsModeOnNokiaPhones() throws Exception {
        Phone phone = Phone.start("MIDP-2.0");
        backlight(phone, 1, 40);
        assertEquals(40, light(phone));
        backlight(phone, 0, 40);
        assertEquals(0, light(phone));
        backlight(phone, 2, 60);
        assertEquals(60, light(phone));
        Phone.pause(10500);
        assertEquals(0, light(phone));
        phone.key(Phone.POUND);
        assertEquals(60, light(phone));
        backlight(phone, 0, 60);
        autoscroll(phone, true, "30");
        assertEquals(60, light(phone));

        // With the profile unset and a strict class loader over target/classes, the backlight form
        // shows only the Nokia-only message.
        phone = Phone.start(null, "--appclassloader", "strict", "--appclasspath", "target/classes");
        phone.key(Canvas.KEY_NUM3);
        assertEquals("Backlight control works on Nokia phones only",
                        ((StringItem) phone.form().get(0)).getLabel());
    }

    @Test
    public void autoscrollTurnsPagesUntilAKey() {
        Phone phone = Phone.start("MIDP-2.0");
        // A delay of 0 and an empty delay both leave autoScrollDelay at 3.
        autoscroll(phone, false, "0");
        autoscroll(phone, false, "");
        assertEquals(3, phone.intField("autoScrollDelay"));
        autoscroll(phone, true, "1");
        int first = phone.pageLength();
        Phone.pause(3500);
        // a page a second: two turns at least, where the delay of 3 would give one
        assertTrue(phone.position() > first);
        // Any key stops autoscroll, so the position holds for the next two seconds.
        phone.key(Phone.POUND);
        int position = phone.position();
        Phone.pause(2000);
        assertEquals(position, phone.position());
    }
}
