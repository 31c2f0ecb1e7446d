import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the reader in MicroEmulator's headless host, in this process, and works it as a user
 * would: keys on the canvas, commands on the forms. The MIDlet's classes come from the host's
 * class loader, so its state is read by reflection.
 */
public class Phone {
    /**
     * Soft and arrow keys send negative codes; digits and the '#' and '*' keys send their own
     * character code.
     */
    public static final int SOFT1 = -6, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int POUND = '#', STAR = '*';

    /** Starts the reader on a phone of this profile (null: unset) and waits for its first page. */
    public static Phone start(String profile, String... args) {
        // The property is set for the whole process, so a null profile must clear it, or a profile
        // set by an earlier test would stay in force.
        if (profile != null)
            MIDletSystemProperties.setProperty("microedition.profiles", profile);
        else
            MIDletSystemProperties.clearProperty("microedition.profiles");
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        // The MIDlet class name goes last, after any host options the caller passed.
        all.add("TBookMIDlet");
        Headless.main(all.toArray(new String[0]));
        Phone phone = new Phone();
        // A null old instance means any running MIDlet counts as started.
        phone.waitForStart(null);
        return phone;
    }

    void waitForStart(final Object old) {
        waitFor("the reader to start", new Check() {
            public boolean ok(Phone p) {
                // Stored on every poll, so midlet() still returns the reader after it has ended.
                p.midlet = MIDletBridge.getCurrentMIDlet();
                // After a restart the old instance can still be current, so only a different one
                // is accepted, and only once appState is 3 and the reader is idle.
                return p.midlet != null && p.midlet != old && p.intField("appState") == 3
                                && p.idle();
            }
        });
    }

    /** The host closes the reader, as its window's close does, and starts it again. */
    public void restart() {
        Object old = midlet();
        try {
            // destroyApp(true) is unconditional: the reader cannot refuse to end.
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Passing the ended instance keeps the wait from accepting it as the new start.
        startAgain(old);
    }

    /** Starts the reader again in the same host, with the same record store. */
    public void startAgain(Object old) {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForStart(old);
    }

    public interface Check {
        boolean ok(Phone p);
    }

    /** The reader's MIDlet, also after it has ended. */
    private Object midlet;

    public Object midlet() {
        return midlet;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    public Form form() {
        return (Form) current();
    }

    public Object field(String name) {
        try {
            // Only fields declared on the MIDlet's own class are found, not inherited ones.
            // Reflection is needed because the host's class loader loads that class.
            Field f = midlet().getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(midlet());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int intField(String name) {
        // Going through Number lets byte, short and long fields be read the same way.
        return ((Number) field(name)).intValue();
    }

    public boolean boolField(String name) {
        return ((Boolean) field(name)).booleanValue();
    }

    public int position() {
        return intField("position");
    }

    public int pageLength() {
        return intField("pageLength");
    }

    /** No event waits for the worker and no page waits to be painted. */
    public boolean idle() {
        return intField("eventCode") == 0 && !boolField("bufferPending");
    }

    public void waitFor(String what, Check check) {
        // After 20 s the wait fails with an AssertionError, which JUnit reports as a failure.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok(this)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            pause(50);
        }
        // A further 150 ms pass even when the check holds at once, so every wait lasts at least
        // that long.
        pause(150);
    }

    public static void pause(int ms) {
        try {
            // An interrupt is swallowed, so a pause can end early.
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
        }
    }

    /** Presses a key and waits until the worker has handled it. */
    public void key(int code) {
        display().keyPressed(code);
        settle();
    }

    public void settle() {
        // The pause comes first, so idle() is not checked the moment the key is sent.
        pause(150);
        waitFor("the worker", new Check() {
            public boolean ok(Phone p) {
                return p.idle();
            }
        });
    }

    /** Waits until the reader shows its page again. */
    public void waitForPage() {
        waitFor("the page", new Check() {
            public boolean ok(Phone p) {
                return p.boolField("displayActive") && p.idle();
            }
        });
    }

    /** Fires the command with this label on what is shown, without waiting. */
    public void fire(String label) {
        Displayable shown = current();
        display().commandAction(find(shown, label), shown);
    }

    public void command(String label) {
        fire(label);
        settle();
    }

    /** Opens the main menu with the left soft key and picks an item. */
    public void menu(int item) {
        key(SOFT1);
        pause(400); // the menu ignores commands in its first 400 ms
        ((javax.microedition.lcdui.List) current()).setSelectedIndex(item, true);
        command("Select");
    }

    public static Command find(Displayable shown, String label) {
        for (Object c : commands(shown)) {
            // Labels must match exactly; the first command with that label wins.
            if (((Command) c).getLabel().equals(label))
                return (Command) c;
        }
        throw new AssertionError("no command " + label + " on " + shown.getTitle());
    }

    public static Vector<?> commands(Displayable shown) {
        try {
            // getCommands is not public on Displayable, so it is reached by reflection on the
            // host's class.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(shown);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** What the screen shows now. */
    public BufferedImage screen() {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // The pixels are copied into a new image, so later painting does not change what a test
        // compares.
        synchronized (display) {
            BufferedImage shown = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
            BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(),
                            BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(shown, 0, 0, null);
            return copy;
        }
    }

    /** Pixels of this colour in a rectangle of the screen. */
    public static int count(BufferedImage image, int x0, int y0, int w, int h, int rgb) {
        int n = 0;
        // The rectangle must lie inside the image, or getRGB throws.
        for (int x = x0; x < x0 + w; x++)
            for (int y = y0; y < y0 + h; y++)
                if ((image.getRGB(x, y) & 0xffffff) == rgb)
                    n++;
        return n;
    }

    public static boolean same(BufferedImage a, BufferedImage b) {
        // Full ARGB values are compared, and b must be at least as large as a.
        for (int x = 0; x < a.getWidth(); x++)
            for (int y = 0; y < a.getHeight(); y++)
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    return false;
        return true;
    }

    /** A record of the reader's record store, as the string it saved. */
    public String record(int id) throws Exception {
        // Record ids start at 1, and the store must already exist, since it is not created here.
        byte[] b = MIDletBridge.getRecordStoreManager().openRecordStore("book", false).getRecord(id);
        StringBuilder s = new StringBuilder();
        // Two bytes per char, high byte first: 0x00 0x31 gives '1'. An odd last byte is dropped.
        for (int i = 0; i + 1 < b.length; i += 2)
            s.append((char) ((b[i] & 0xff) << 8 | b[i + 1] & 0xff));
        return s.toString();
    }

    /** The sample book's text, as the reader's files hold it. */
    public static String bookText() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int block = 0;; block++) {
            // Blocks are read as book0.dat, book1.dat and so on, stopping at the first missing
            // number.
            InputStream in = Phone.class.getResourceAsStream("/book" + block + ".dat");
            if (in == null)
                return text.toString();
            DataInputStream data = new DataInputStream(in);
            try {
                while (true)
                    text.append(data.readChar());
            }
            catch (EOFException end) {
                data.close();
            }
        }
    }

    /** The sample book's contents entries from cfg.dat. */
    public static int[] contents() throws Exception {
        DataInputStream data = new DataInputStream(Phone.class.getResourceAsStream("/cfg.dat"));
        // The layout is 11 ints, then four strings, each an int length in chars followed by 2
        // bytes per char, then two ints (the first is the password hash in protectedBook's
        // layout), then the entry count and the entries.
        for (int i = 0; i < 11; i++)
            data.readInt();
        for (int i = 0; i < 4; i++)
            data.skipBytes(data.readInt() * 2);
        data.readInt();
        data.readInt();
        int[] entries = new int[data.readInt()];
        for (int i = 0; i < entries.length; i++)
            entries[i] = data.readInt();
        data.close();
        return entries;
    }
}
