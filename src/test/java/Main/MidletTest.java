/*
 * Starts the MIDlet once in MicroEmulator's headless host, then runs tests in name order because
 * they share that one MIDlet, its display and the start time. Each test drives input through
 * DisplayAccess and calls flush to wait until the MIDlet's event thread has handled it before
 * checking state. Screens are checked by painting a canvas into an offscreen image and comparing
 * single pixels with the colours below.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless host, one job after another, as a phone would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest
{
    /**
     * Colours are 0xRRGGBB; pixel drops the alpha byte so its results compare directly with these.
     */
    private static final int SPLASH = 0x003399;
    private static final int SHEET = 0xCC0000;
    private static final int WHITE = 0xFFFFFF;

    private static Midlet midlet;
    private static DisplayAccess display;
    /**
     * Wall-clock time just before the host starts, which the splash-length test measures from.
     */
    private static long started;

    @BeforeClass
    public static void startHost()
    {
        System.setProperty("java.awt.headless", "true");
        started = System.currentTimeMillis();
        // Using the system class loader puts the running MIDlet in the same class as the Midlet
        // the next line casts to.
        Headless.main(new String[] { "--appclassloader", "system", "Main.Midlet" });
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    @Test
    public void a_startShowsSplashWithoutCommands() throws Exception
    {
        flush();
        assertSame(midlet.canvas, display.getCurrent());
        assertTrue(commands().isEmpty());
        assertEquals(SPLASH, pixel(shot(midlet.canvas), 0, 0));
    }

    @Test
    public void b_splashEndsWithExitCommandAndCentredSprite() throws Exception
    {
        // Polls every 20 ms until the first command appears, giving up 8 s after start; the splash
        // must then have lasted between 2.5 and 5 s.
        while (commands().isEmpty() && System.currentTimeMillis() - started < 8000)
        {
            Thread.sleep(20);
        }
        long elapsed = System.currentTimeMillis() - started;
        assertTrue("splash lasted " + elapsed + " ms", elapsed > 2500 && elapsed < 5000);
        assertEquals("Chiqish", exitCommand().getLabel());
        assertCentredOnWhite(midlet.canvas, shot(midlet.canvas));
    }

    @Test
    public void c_leftAnd4StepBackRightAnd6StepForwardOtherKeysDoNothing() throws Exception
    {
        // The sprite is a private field, so it is read by reflection to see its current frame.
        Field field = SplashCanvas.class.getDeclaredField("sprite");
        field.setAccessible(true);
        Sprite sprite = (Sprite) field.get(midlet.canvas);
        int[] keys = { midlet.canvas.getKeyCode(Canvas.LEFT), Canvas.KEY_NUM4, Canvas.KEY_NUM5,
            midlet.canvas.getKeyCode(Canvas.RIGHT), Canvas.KEY_NUM6 };
        // Frame expected after each key: left from the start gives 24, 4 steps back to 23, 5
        // leaves 23, right returns to 24, and 6 goes from 24 to 0.
        int[] frames = { 24, 23, 23, 24, 0 };
        for (int i = 0; i < keys.length; i++)
        {
            display.keyPressed(keys[i]);
            flush();
            assertEquals("after key " + keys[i], frames[i], sprite.getFrame());
        }
    }

    @Test
    public void d_exitOpensPortalAndEndsMidlet() throws Exception
    {
        final StringBuffer requested = new StringBuffer();
        // Collects the text of every host message; the request to open the portal must leave the
        // collected text ending with its address.
        Message.addListener((level, title, text, error) -> requested.append(text));
        display.commandAction(exitCommand(), midlet.canvas);
        // Waits at most 100 × 20 ms, about 2 s, for a message.
        for (int i = 0; i < 100 && requested.length() == 0; i++)
        {
            Thread.sleep(20);
        }
        assertTrue(requested.toString(), requested.toString().endsWith("http://midlet-portal.example"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void e_firstPaintAfterSplashCentresSprite() throws Exception
    {
        // A new canvas, so its splash starts afresh; polling for up to 300 × 20 ms, about 6 s,
        // ends once the top-left pixel leaves the splash colour.
        SplashCanvas canvas = new SplashCanvas(midlet);
        Image image = shot(canvas);
        for (int i = 0; i < 300 && pixel(image, 0, 0) == SPLASH; i++)
        {
            Thread.sleep(20);
            image = shot(canvas);
        }
        assertCentredOnWhite(canvas, image);
    }

    /**
     * The host hands events to the MIDlet on its own thread, in order, so a call queued behind
     * them runs once they are handled.
     */
    private static void flush() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void assertCentredOnWhite(SplashCanvas canvas, Image image)
    {
        // Expects a 20×20 sprite centred on the canvas: on 240×320, x = 110 and y = 150, so
        // (109,149) and (130,170) must be white and (110,150) the sheet colour.
        int x = canvas.getWidth() / 2 - 10;
        int y = canvas.getHeight() / 2 - 10;
        assertEquals(WHITE, pixel(image, 0, 0));
        assertEquals(WHITE, pixel(image, x - 1, y - 1));
        assertEquals(SHEET, pixel(image, x, y));
        assertEquals(WHITE, pixel(image, x + 20, y + 20));
    }

    private static Image shot(SplashCanvas canvas)
    {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Paints straight into the image, so the check sees what paint draws.
        canvas.paint(image.getGraphics());
        return image;
    }

    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static Vector commands()
    {
        return display.getCurrentUI().getCommandsUI();
    }

    private static Command exitCommand()
    {
        // Takes the first command as the exit command, the only one shown after the splash.
        return ((CommandUI) commands().elementAt(0)).getCommand();
    }
}
