/*
 * Runs a test MIDlet that drives kjf the way a game does, taking its start values from static
 * fields that the tests set before startApp() and read afterwards. startApp() records itself,
 * shows its form, creates a GameM only when M.instance is null, and stores onStartApp()'s answer
 * in result. kjfPauseApp() and kjfRestartApp() are counted, and GameCanvas records the result it
 * is given. Its processStep() returns at once, pays, or blocks, depending on payment.
 */
package kjftest;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import kjf.GM;
import kjf.M;
import kjf.MessageCanvas;

/**
 * The tests' game: it calls kjf as a game MIDlet does, with the start values the test sets.
 */
public class Game extends MIDlet implements GM
{
    /**
     * Set on each startApp() so that tests on other threads can reach the running MIDlet.
     */
    static Game midlet;

    static int demodelay, maxRunCount;

    static String url, style = "";

    /**
     * Null until startApp() has stored onStartApp()'s answer, so tests poll it to know when the
     * start has finished.
     */
    static volatile Boolean result;

    /**
     * steps counts entries into processStep() and stepsDone counts its exits, so a blocked step
     * shows as steps one ahead.
     */
    static volatile int pauses, restarts, steps, stepsDone;

    /** Whether the game's screen was still showing when kjfPauseApp() ran. */
    static volatile boolean pausedOnGameScreen;

    /** What the test's processStep() does: 0 nothing, 1 pay, 2 wait until released. */
    static volatile int payment;

    /**
     * Read on the canvas's thread while processStep() waits with payment 2, and set by the test to
     * let it return.
     */
    static volatile boolean release;

    static String resultstr;

    static int resultcode;

    final Form screen = new Form("game");

    protected void startApp()
    {
        midlet = this;
        Display.getDisplay(this).setCurrent(screen);
        // A test that clears M.instance gets a fresh GameM; otherwise the existing instance is
        // kept.
        if (M.instance == null)
            M.instance = new GameM();
        result = Boolean.valueOf(M.onStartApp(this, demodelay, maxRunCount, 0x0000FF, 0xFFFF00, style, "/kjftest.png", "Buy\nthe game", url, "res", 7));
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        M.onDestroyApp();
    }

    public void kjfPauseApp()
    {
        // Checked before counting, so a test can tell that the pause came while the game form, not
        // the message canvas, was showing.
        pausedOnGameScreen = Display.getDisplay(this).getCurrent() == screen;
        pauses++;
    }

    public void kjfRestartApp()
    {
        restarts++;
    }

    static class GameM extends M
    {
        protected void createCanvas()
        {
            canvas = new GameCanvas(this);
        }

        /**
         * Exposes the protected canvas field to this package; the tests expect it to be null
         * whenever no message screen is set up.
         */
        MessageCanvas canvas()
        {
            return canvas;
        }
    }

    static class GameCanvas extends MessageCanvas
    {
        GameCanvas(M app)
        {
            super(app);
        }

        public void onResult(String str, int code)
        {
            resultstr = str;
            resultcode = code;
        }

        protected void processStep()
        {
            steps++;
            // Polls every 10 ms, so the test only has to set release; with payment 2 the step
            // stays open for as long as the test needs.
            while (payment == 2 && !release)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                }
            }
            stepsDone++;
            // Only payment 1 calls finishWithMessage(), which the tests expect to be followed by
            // kjfRestartApp().
            if (payment == 1)
                finishWithMessage();
        }

        /** Paints the canvas as the device does, into an image. */
        Graphics draw(Image image)
        {
            Graphics g = image.getGraphics();
            paint(g);
            return g;
        }
    }
}
