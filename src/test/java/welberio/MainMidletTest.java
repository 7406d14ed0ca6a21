/*
 * Tests a MIDlet by booting it in MicroEmulator's Headless host and reading private fields of the
 * shown canvas through reflection. startMidlet runs once before every test and captures three
 * things: anything written to stderr during start, the first scroll offset and a pixel snapshot.
 * The tests then share that one canvas and device, so each test starts from wherever the previous
 * one left the scroll. Keys go through the device's input method, and the tests sleep so the
 * MIDlet's own timing can move the text. One test boots a second host in an isolated class loader,
 * and two call TextWrapper directly.
 */
package welberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the MIDlet in MicroEmulator with no window, pressing keys through the emulated device. */
public class MainMidletTest {

    /**
     * Set once by startMidlet and read by every test through the field helper.
     */
    static Displayable canvas;
    static int startY;
    /**
     * Read again after scrolling, so later reads show later frames rather than the start frame.
     */
    static BufferedImage screen;
    /**
     * Copied before any key is pressed, so it holds the first frame only.
     */
    static int[] startScreen;
    static ByteArrayOutputStream startErrors = new ByteArrayOutputStream();

    @BeforeClass
    public static void startMidlet() throws Exception {
        PrintStream err = System.err;
        // Stderr is swapped only around start, so startErrors holds only what the MIDlet printed
        // while starting.
        System.setErr(new PrintStream(startErrors, true));
        canvas = (Displayable) start(MainMidletTest.class.getClassLoader(), "welberio.MainMidlet");
        System.setErr(err);
        startY = scrollY();
        screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage())
                .getImage();
        // With scansize equal to the width, the array is row-major with one ARGB int per pixel.
        startScreen = screen.getRGB(0, 0, screen.getWidth(), screen.getHeight(), null, 0, screen.getWidth());
    }

    /** Starts the Headless host, loaded by the given class loader, and returns what the MIDlet shows. */
    static Object start(ClassLoader host, String... args) throws Exception {
        // Loading Headless through the given loader lets a separate loader get its own emulator
        // statics. The cast passes args as the single String[] argument instead of spreading it as
        // varargs.
        host.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) args);
        Class display = host.loadClass("javax.microedition.lcdui.Display");
        // Polls up to 100 times, 300 ms apart (about 30 s), until a MIDlet exists and its Display
        // has something current.
        for (int i = 0; i < 100; i++) {
            Object midlet = host.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
            Object shown = midlet == null ? null : display.getMethod("getCurrent").invoke(display.getMethod(
                    "getDisplay", host.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet));
            // The sleep also runs after a hit, which gives the MIDlet 300 ms more before the value
            // is returned.
            Thread.sleep(300);
            if (shown != null) {
                return shown;
            }
        }
        throw new AssertionError("MIDlet did not start");
    }

    static Object field(Object shown, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones.
        Field f = shown.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(shown);
    }

    static int scrollY() throws Exception {
        return ((Integer) field(canvas, "scrollY")).intValue();
    }

    static void key(ButtonName name, boolean down) {
        Vector buttons = DeviceFactory.getDevice().getButtons();
        J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton button = (J2SEButton) buttons.elementAt(i);
            // Every button whose functional name matches gets the press or the release, and the
            // others are left alone.
            if (button.getFunctionalName() == name && down) {
                keys.buttonPressed(button, '\0');
            } else if (button.getFunctionalName() == name) {
                keys.buttonReleased(button, '\0');
            }
        }
    }

    /** Holds the key until the text stops moving, and returns where it stopped. */
    static int holdUntilStill(ButtonName name) throws Exception {
        key(name, true);
        int y = scrollY();
        // last starts at y + 1 so the loop runs at least once. It stops when two reads 400 ms
        // apart match, or after 50 checks.
        for (int frames = 0, last = y + 1; frames < 50 && y != last; frames++) {
            last = y;
            Thread.sleep(400);
            y = scrollY();
        }
        key(name, false);
        return y;
    }

    @Test
    public void startShowsWrappedTextJustBelowTheBackground() throws Exception {
        assertEquals("", startErrors.toString());
        // Passes only if joining the wrapped lines with single spaces rebuilds the file byte for
        // byte.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/text.txt")), "UTF-8"),
                String.join(" ", (Vector) field(canvas, "lines")));
        // Starting at minus the canvas height puts the text one full screen below the top, so the
        // first frame must be all opaque white.
        assertEquals(-canvas.getHeight(), startY);
        assertTrue(Arrays.stream(startScreen).allMatch(pixel -> pixel == 0xffffffff));
    }

    @Test
    public void pauseAndResumeKeepTheCanvas() throws Exception {
        // Pausing and then restarting must leave the same canvas current, not a new one.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        Thread.sleep(300);
        assertTrue(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == canvas);
    }

    @Test
    public void downAndUpScrollToTheClampedEnds() throws Exception {
        // The bottom clamp is the text height less one screen, e.g. 40 lines of 15 px on a 320 px
        // canvas gives 600 - 320 = 280.
        int lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
        int lines = ((Vector) field(canvas, "lines")).size();
        assertEquals(lines * lineHeight - canvas.getHeight(), holdUntilStill(ButtonName.DOWN));
        int[] lastLine = screen.getRGB(0, canvas.getHeight() - lineHeight, canvas.getWidth(), lineHeight, null, 0,
                canvas.getWidth());
        // The last line band must hold at least one non-white pixel, so the final line is drawn at
        // the bottom.
        assertTrue(Arrays.stream(lastLine).anyMatch(pixel -> pixel != 0xffffffff));
        assertEquals(-canvas.getHeight(), holdUntilStill(ButtonName.UP));
    }

    @Test
    public void firePressTogglesAutoScrollOnce() throws Exception {
        key(ButtonName.SELECT, true);
        int toggles = 0;
        boolean auto = false;
        // Samples autoScroll every 10 ms for about half a second while SELECT is held, counting
        // flips, so a held key must toggle once and not repeat.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            boolean now = ((Boolean) field(canvas, "autoScroll")).booleanValue();
            toggles += now != auto ? 1 : 0;
            auto = now;
        }
        key(ButtonName.SELECT, false);
        assertEquals(1, toggles);
        int y = scrollY();
        Thread.sleep(500);
        // Once auto scroll is on, the offset must grow without any key.
        assertTrue(scrollY() > y);
        key(ButtonName.SELECT, true);
        key(ButtonName.SELECT, false);
        // After the second press turns auto scroll off, the wait lets any pending step finish
        // before the offset must stay still.
        Thread.sleep(250);
        y = scrollY();
        Thread.sleep(500);
        assertEquals(y, scrollY());
    }

    @Test
    public void missingTextShowsTheErrorLine() throws Exception {
        // The suite less its text file, in a second host whose class path holds no other copy of it.
        File suite = Files.createTempDirectory("welberio").toFile();
        // Copies the classes and the image but leaves text.txt out.
        new File(suite, "welberio").mkdir();
        String[] entries = {"welberio/MainMidlet.class", "welberio/TextScrollCanvas.class",
            "welberio/TextWrapper.class", "welberio.jpg"};
        for (int i = 0; i < entries.length; i++) {
            Files.copy(new File("target/classes", entries[i]).toPath(), new File(suite, entries[i]).toPath());
        }
        URL emulator = Headless.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent means only the emulator jar and bootstrap classes are visible, so the test
        // class path's copy of text.txt cannot be found.
        Object shown = start(new URLClassLoader(new URL[] {emulator}, null),
                "--appclasspath", suite.getPath(), "welberio.MainMidlet");
        assertEquals("[Error while reading file]", field(shown, "lines").toString());
    }

    @Test
    public void wrapTextSplitsAtSpacesWithinWidth() {
        Font font = Font.getDefaultFont();
        assertEquals("[a short line]", TextWrapper.wrapText("a short line", font, 1000).toString());
        String text = "one two three four five six seven eight nine ten eleven twelve";
        int width = font.stringWidth("three four five");
        Vector lines = TextWrapper.wrapText(text, font, width);
        assertTrue(lines.size() > 3);
        // Every line must fit the width of "three four five", and joining must still give back the
        // input.
        assertTrue(lines.toString(), lines.stream().allMatch(line -> font.stringWidth((String) line) <= width));
        assertEquals(text, String.join(" ", lines));
    }

    @Test
    public void wrapTextKeepsOverlongWordsAndGivesNoLinesForNull() {
        Font font = Font.getDefaultFont();
        // A word wider than the limit stays whole on its own line rather than being cut, and null
        // text gives an empty Vector.
        Vector lines = TextWrapper.wrapText("word extraordinarily word", font, font.stringWidth("word word"));
        assertEquals("[word, extraordinarily, word]", lines.toString());
        assertEquals(0, TextWrapper.wrapText(null, font, 1000).size());
    }
}
