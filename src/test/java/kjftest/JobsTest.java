/*
 * Starts the Game MIDlet in MicroEmulator's headless device with in-memory record stores, then
 * drives kjf through its start, trial, run-limit, payment, exit and teardown paths. It checks the
 * screens, counters and callbacks that result. reset() clears Game's static inputs and M.instance
 * before each test, and each test then sets its values and calls start() or restart(). Because the
 * library works on its own threads, its effects are polled with await(). clear() destroys the app
 * and deletes the kongbilling_1 to kongbilling_5 stores, so counters start from zero in every
 * test. press() and canvasThreads() use reflection and thread stack traces to act and observe as
 * the device would.
 */
package kjftest;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kjf.M;
import kjf.MessageCanvas;

/**
 * One test a job of ../shared/JOBS.md, with the game started in MicroEmulator's headless device.
 */
public class JobsTest
{
    /**
     * A Vector, which is synchronized, because the listener adds to it from the device's threads
     * while tests read it.
     */
    static final java.util.List requests = new Vector();

    static
    {
        // The headless device reports each platformRequest() as an info message.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> requests.add(text));
    }

    @Before
    public void reset()
    {
        // Cleared so that Game.startApp() builds a new GameM instead of reusing the previous
        // test's one.
        M.instance = null;
        Game.result = null;
        // The chained assignment zeroes every one of these counters and limits at once.
        Game.demodelay = Game.maxRunCount = Game.pauses = Game.restarts = Game.steps = Game.stepsDone = Game.payment = 0;
        Game.release = false;
        Game.url = null;
        Game.style = "";
        requests.clear();
    }

    @After
    public void clear()
    {
        // JUnit runs this even after a failed test, so the next test does not inherit a live
        // canvas.
        M.onDestroyApp();
        // Store i holds counter i, as countersHoldOneByte shows for 5. A store that was never
        // created throws, and that exception is ignored.
        for (int i = 1; i <= 5; i++)
        {
            try
            {
                RecordStore.deleteRecordStore("kongbilling_" + i);
            }
            catch (Exception e)
            {
            }
        }
    }

    static void start() throws Exception
    {
        // "--appclassloader system" loads Game with the test's own class loader, so the MIDlet
        // reads the same static fields the test sets.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", Game.class.getName() });
        // startApp() assigns result last, so a non-null value means onStartApp() has returned.
        await("startApp ran", () -> Game.result != null);
    }

    /** Stops the game as the device does and starts it anew, as a new run of the MIDlet. */
    static boolean restart()
    {
        // destroyApp() calls M.onDestroyApp() as the device would. M.instance is then cleared so
        // that startApp() makes a new GameM, as a fresh run would.
        Game.midlet.destroyApp(true);
        M.instance = null;
        Game.midlet.startApp();
        return Game.result.booleanValue();
    }

    /** Polls for what the library's threads bring about, for at most ten seconds. */
    static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException
    {
        // 200 tries of 50 ms make the ten seconds; once i reaches 200, the assertion fails with
        // the description.
        for (int i = 0; !done.getAsBoolean(); i++)
        {
            assertTrue(what, i < 200);
            Thread.sleep(50);
        }
    }

    static Displayable current()
    {
        return Display.getDisplay(Game.midlet).getCurrent();
    }

    static Game.GameCanvas canvas()
    {
        return (Game.GameCanvas) ((Game.GameM) M.instance).canvas();
    }

    /** Presses the command with this label as the device does: the displayable's listener gets it. */
    static void press(Displayable d, String label) throws Exception
    {
        // Looked up by reflection and made accessible, because these emulator methods can't be
        // called directly from here.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++)
        {
            Command c = (Command) v.elementAt(i);
            // The first command whose label matches is used, and its listener runs on the test's
            // thread.
            if (c.getLabel().equals(label))
            {
                ((CommandListener) listener.invoke(d)).commandAction(c, d);
                return;
            }
        }
        // Reached only when no command has this label.
        fail("no command " + label);
    }

    static int canvasThreads()
    {
        int n = 0;
        // Counts the threads that have MessageCanvas.run() anywhere in their stack. A run()
        // declared in a subclass would not match, because the class name must be MessageCanvas
        // exactly.
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
            for (StackTraceElement e : trace)
                if (e.getClassName().equals(MessageCanvas.class.getName()) && e.getMethodName().equals("run"))
                    n++;
        return n;
    }

    @Test
    public void startShowsMessageAtOnce() throws Exception
    {
        start();
        // With demodelay and maxRunCount both 0, the start is refused and the message canvas comes
        // up without a trial.
        assertFalse(Game.result.booleanValue());
        await("message screen shown", () -> current() == canvas());
        assertEquals("Buy\nthe game", canvas().message);
        // The "res" and 7 that startApp() passes come back through GameCanvas.onResult().
        assertEquals("res", Game.resultstr);
        assertEquals(7, Game.resultcode);
    }

    @Test
    public void trialPausesAfterDelay() throws Exception
    {
        Game.demodelay = 1;
        start();
        long t = System.currentTimeMillis();
        assertTrue(Game.result.booleanValue());
        await("game screen shown", () -> current() == Game.midlet.screen);
        await("message screen shown", () -> current() == canvas());
        // A demodelay of 1 means about one second; 800 ms leaves room for timer slack.
        assertTrue(System.currentTimeMillis() - t >= 800);
        assertEquals(1, Game.pauses);
        assertTrue(Game.pausedOnGameScreen);
    }

    @Test
    public void runLimitCountsFreeStarts() throws Exception
    {
        // Counter 2 holds the run count. The first start writes 1 and the second writes 2, and the
        // third is refused without writing 3.
        Game.maxRunCount = 2;
        start();
        assertTrue(Game.result.booleanValue());
        // No canvas is made for a free run that has no trial delay.
        assertNull(canvas());
        assertEquals(1, M.instance.readCounter(2));
        assertTrue(restart());
        assertEquals(2, M.instance.readCounter(2));
        assertFalse(restart());
        assertEquals(2, M.instance.readCounter(2));
        await("message screen shown", () -> current() == canvas());
    }

    @Test
    public void runLimitEndsTrial() throws Exception
    {
        // With a 60-second trial, the single allowed run gets a canvas; the second run is refused
        // and shows the message without any pause callback.
        Game.maxRunCount = 1;
        Game.demodelay = 60;
        start();
        assertTrue(Game.result.booleanValue());
        assertNotNull(canvas());
        assertEquals(1, M.instance.readCounter(2));
        assertFalse(restart());
        await("message screen shown", () -> current() == canvas());
        assertEquals(0, Game.pauses);
    }

    /** The bounds of the pixels of this colour: left, top, right, bottom. */
    static int[] bounds(int[] pixels, int w, int rgb)
    {
        // Starts as an empty box (left w, top past any row, right and bottom -1) so that the first
        // match sets all four; with no match these values remain.
        int[] b = { w, pixels.length, -1, -1 };
        for (int i = 0; i < pixels.length; i++)
        {
            // The mask drops the alpha byte so that only RGB is compared.
            if ((pixels[i] & 0xFFFFFF) == rgb)
            {
                // The column is i % w and the row is i / w; for example, with w 240, i 481 is
                // column 1, row 2.
                b[0] = Math.min(b[0], i % w);
                b[1] = Math.min(b[1], i / w);
                b[2] = Math.max(b[2], i % w);
                b[3] = Math.max(b[3], i / w);
            }
        }
        return b;
    }

    @Test
    public void paintsImageAboveWrappedText() throws Exception
    {
        // The leading space and capitals check how the style string is parsed; bold and large are
        // expected, and italic is dropped.
        Game.style = " Bold Italic Large";
        start();
        Game.GameCanvas c = canvas();
        // tw is the 7/8 wrap width: with w 240 it is 239 - 29 = 210.
        int w = c.getWidth(), h = c.getHeight(), tw = (w - 1) - (w - 1) / 8;
        c.message = "A caption long enough to be wrapped over several lines of the screen";
        Image image = Image.createImage(w, h);
        Graphics g = c.draw(image);
        assertEquals(Font.STYLE_BOLD, g.getFont().getStyle());
        assertEquals(Font.SIZE_LARGE, g.getFont().getSize());
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        // 0x0000FF is the background colour that Game passes to onStartApp().
        assertEquals(0x0000FF, pixels[0] & 0xFFFFFF);
        assertEquals("the whole screen painted", 0x0000FF, pixels[w * h - 1] & 0xFFFFFF);
        // Red is the colour expected in the test image, and yellow is the text colour that Game
        // passes in.
        int[] img = bounds(pixels, w, 0xFF0000), text = bounds(pixels, w, 0xFFFF00);
        // A 16 x 16 image spans 15 pixels across and 15 down, which gives 30.
        assertEquals("the whole 16 x 16 image", 15 * 2, img[2] - img[0] + img[3] - img[1]);
        // For example, with w 240 the image's left edge is (239 - 16) / 2 = 111.
        assertEquals("image centred", (w - 1 - 16) / 2, img[0]);
        assertTrue("image above the text", img[3] < text[1]);
        assertTrue("text lines wrapped", text[3] - text[1] > 2 * g.getFont().getHeight());
        // The widest line must be no wider than tw, yet within one 'W' plus 4 pixels of it, so the
        // lines fill the wrap width.
        assertTrue("wrapped at 7/8 of the width", text[2] - text[0] <= tw && text[2] - text[0] > tw - g.getFont().charWidth('W') - 4);
        assertTrue("text centred", Math.abs(text[0] - (w - 1 - text[2])) <= 4);
        // Only one style applies: italic before underlined.
        c.setup(-1, -1, -1, "underlined italic medium", null, null, null);
        g = c.draw(image);
        assertEquals(Font.STYLE_ITALIC, g.getFont().getStyle());
        assertEquals(Font.SIZE_MEDIUM, g.getFont().getSize());
        // Each setup loads the image again and closes its stream.
        int files = new java.io.File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++)
            c.setup(-1, -1, -1, null, null, null, null);
        assertTrue("image streams closed", new java.io.File("/proc/self/fd").list().length - files < 10);
        // A message that is only a line break is drawn just to check that painting it throws
        // nothing.
        c.message = "\n";
        c.draw(image);
    }

    @Test
    public void okRunsProcessStepOncePerPress() throws Exception
    {
        // Payment 2 keeps processStep() blocked until release is set.
        Game.payment = 2;
        start();
        Game.GameCanvas c = canvas();
        await("message screen shown", () -> current() == c);
        press(c, "确定");
        // The message is set on the press itself, before processStep() has run.
        assertEquals("处理中，请稍后", c.message);
        await("processStep() runs", () -> Game.steps == 1);
        java.util.Set seen = new java.util.HashSet();
        await("processing animates with one to six dots", () -> {
            String m = c.message;
            if (!m.equals("处理中，请稍后"))
            {
                // Each frame is the three-character prefix plus 1 to 6 dots, padded with spaces to
                // 9 characters; collecting all six frames shows the animation cycles through every
                // count.
                assertTrue(m, m.matches("处理中\\.{1,6} *") && m.length() == 9);
                seen.add(m);
            }
            return seen.size() == 6;
        });
        press(c, "确定");
        // The message still showing a dots frame, not the initial text, shows that the second
        // press did not start processing again.
        assertNotEquals("a press while processing is ignored", "处理中，请稍后", c.message);
        Game.release = true;
        await("processStep() returns", () -> Game.stepsDone == 1);
        // steps is still 1, so the ignored press did not queue a second step.
        assertEquals(1, Game.steps);
        // Cleared so that the next step blocks again; it is set once more at the end so the canvas
        // thread can finish.
        Game.release = false;
        press(c, "确定");
        await("processStep() runs again", () -> Game.steps == 2);
        Game.release = true;
    }

    @Test
    public void finishRestartsTheGame() throws Exception
    {
        Game.payment = 1;
        Game.demodelay = 1;
        start();
        Game.GameCanvas c = canvas();
        await("message screen shown", () -> current() == c);
        long t = System.currentTimeMillis();
        press(c, "确定");
        await("finish message", () -> c.message.equals("计费完成，进入游戏……"));
        await("kjfRestartApp() runs", () -> Game.restarts == 1);
        // At least 1.8 s pass between the press and kjfRestartApp(), so the finish message stays
        // up for a while first.
        assertTrue(System.currentTimeMillis() - t >= 1800);
        // After payment, counter 1 holds 1.
        assertEquals(1, M.instance.readCounter(1));
        assertNull(canvas());
        await("game screen back", () -> current() == Game.midlet.screen);
        // Once paid, starting is allowed again, and a new run returns true with no canvas even
        // though demodelay is 1.
        assertTrue(M.canDoNext());
        assertTrue(restart());
        assertNull(canvas());
    }

    @Test
    public void exitWithoutLink() throws Exception
    {
        start();
        await("message screen shown", () -> current() == canvas());
        Game.GameCanvas c = canvas();
        press(c, "退出");
        // MicroEmulator keeps no context for a destroyed MIDlet, and the wait uses that to detect
        // the exit.
        await("MIDlet destroyed", () -> org.microemu.MIDletBridge.getMIDletContext(Game.midlet) == null);
        assertNull(canvas());
        // Without a url, exiting makes no platform request.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void exitWithLinkAsks() throws Exception
    {
        // The first pass cancels and the second confirms. reset() is called by hand because
        // @Before runs only once per test method.
        for (int i = 0; i < 2; i++)
        {
            // An effectively final copy of i, so the lambdas can use it.
            int yes = i;
            reset();
            Game.url = "http://localhost/more";
            start();
            await("message screen shown", () -> current() == canvas());
            press(canvas(), "退出");
            await("confirm shown", () -> current() instanceof Alert);
            Alert a = (Alert) current();
            assertEquals("提示", a.getTitle());
            assertEquals("是否下载更多免费精彩游戏？", a.getString());
            press(a, yes == 1 ? "确定" : "取消");
            await("MIDlet destroyed", () -> org.microemu.MIDletBridge.getMIDletContext(Game.midlet) == null);
            assertNull(canvas());
            // Only confirming makes a platform request, so the expected count equals yes.
            await("link handled", () -> requests.size() == yes);
            if (yes == 1)
                assertTrue(requests.get(0).toString().endsWith("http://localhost/more"));
        }
    }

    @Test
    public void destroyReleasesCanvas() throws Exception
    {
        // Before any start there is nothing to release, and onDestroyApp() still returns true.
        assertTrue(M.onDestroyApp());
        start();
        await("canvas thread runs", () -> canvasThreads() == 1);
        M.onDestroyApp();
        assertNull(canvas());
        await("canvas thread ends", () -> canvasThreads() == 0);
    }

    @Test
    public void canDoNextIsTheGate() throws Exception
    {
        // True before any start; false once a start is refused with both limits at 0; true again
        // for a run granted a 30-second trial.
        assertTrue(M.canDoNext());
        start();
        assertFalse(M.canDoNext());
        Game.demodelay = 30;
        assertTrue(restart());
        assertTrue(M.canDoNext());
    }

    @Test
    public void countersHoldOneByte() throws Exception
    {
        start();
        // A counter that was never written reads 0.
        assertEquals(0, M.instance.readCounter(5));
        M.instance.writeCounter(5, 3);
        M.instance.writeCounter(5, 4);
        assertEquals(4, M.instance.readCounter(5));
        RecordStore rs = RecordStore.openRecordStore("kongbilling_5", false);
        // Two writes leave one record, so writing replaces the stored value instead of adding a
        // record.
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void splitFollowsItsRules()
    {
        // Null or empty input gives null. A trailing separator adds no empty last piece, but
        // leading and inner ones do. splitLines() accepts both "\r\n" and "\n".
        assertNull(MessageCanvas.split(null, "\n"));
        assertNull(MessageCanvas.split("", "\n"));
        assertArrayEquals(new String[] { "", "" }, MessageCanvas.split("\n\n", "\n"));
        assertArrayEquals(new String[] { "", "a" }, MessageCanvas.split("\na\n", "\n"));
        assertArrayEquals(new String[] { "a", "b" }, MessageCanvas.split("a<>b<>", "<>"));
        assertNull(MessageCanvas.splitLines(null));
        assertArrayEquals(new String[] { "a", "b\nc" }, MessageCanvas.splitLines("a\r\nb\nc"));
        assertArrayEquals(new String[] { "a", "b" }, MessageCanvas.splitLines("a\nb"));
    }
}
