import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The reader starts as a phone starts it and picks its canvas by phone. */
public class StartTest {
    @Test
    public void nokiaMidp2PhoneShowsFirstPageInBookFont() throws Exception {
        Phone phone = Phone.start("MIDP-2.0");
        assertEquals("TBookN2Canvas", phone.current().getClass().getName());
        assertEquals(0, phone.position());
        assertEquals(0, phone.intField("fontType"));
        assertFalse(phone.boolField("useSystemFont"));
        // font0.dat's first int is the line height of its glyphs
        assertEquals(14, phone.intField("lineHeight"));
        BufferedImage screen = phone.screen();
        // black glyphs on white fill the page's lines, top to bottom
        assertTrue(Phone.count(screen, 0, 0, 170, 14, 0) > 50);
        // 196 is fourteen lines of the 14-pixel line height down, so this band is the fifteenth
        // line.
        assertTrue(Phone.count(screen, 0, 196, 170, 14, 0) > 50);
        // After drawing, targetPosition sits one page past position, where the next page starts.
        assertEquals(phone.position() + phone.pageLength(), phone.intField("targetPosition"));
    }

    @Test
    public void nokiaMidp1PhoneGetsFullCanvas() {
        Phone phone = Phone.start("MIDP-1.0");
        assertEquals("TBookN1Canvas", phone.current().getClass().getName());
        // The full-screen canvas carries no commands, unlike the plain canvas below.
        assertEquals(0, Phone.commands(phone.current()).size());
    }

    @Test
    public void plainPhoneGetsPlainCanvasWithMenuCommand() {
        // the strict class loader keeps the Nokia stand-in out of the MIDlet's reach
        Phone phone = Phone.start(null, "--appclassloader", "strict", "--appclasspath", "target/classes");
        assertEquals("TBookCanvas", phone.current().getClass().getName());
        assertFalse(phone.boolField("hasBacklightControl"));
        phone.command("Menu");
        // Menu replaces the canvas with a List of 12 entries.
        assertEquals(12, ((List) phone.current()).size());
    }
}
