/*
 * Example game MIDlet that uses kjf. Its processStep() is a stand-in for the billing service (a
 * real payment, such as an SMS, is not rebuilt here): it always answers unpaid and never calls
 * finishWithMessage().
 */
package example;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import kjf.GM;
import kjf.M;
import kjf.MessageCanvas;

public class ExampleGame extends MIDlet implements GM
{
    private final Form screen = new Form("Example game");

    protected void startApp()
    {
        Display.getDisplay(this).setCurrent(screen);
        if (M.instance == null)
            M.instance = new ExampleM();
        // A trial of 10 seconds, and the fourth start shows the message screen at once.
        M.onStartApp(this, 10, 3, 0x202040, 0xFFFFFF, "bold medium", "/example.png", "Your trial is over.\nBuy the full game?", "http://localhost/more-games", "", 0);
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
        screen.setTitle("Example game (paused)");
    }

    public void kjfRestartApp()
    {
        screen.setTitle("Example game (full)");
    }

    static class ExampleM extends M
    {
        protected void createCanvas()
        {
            canvas = new ExampleCanvas(this);
        }
    }

    static class ExampleCanvas extends MessageCanvas
    {
        ExampleCanvas(M app)
        {
            super(app);
        }

        public void onResult(String resultstr, int resultcode)
        {
            if (resultstr != null && resultstr.length() > 0)
                message = resultstr;
        }

        protected void processStep()
        {
            // The billing stand-in: it takes the time of a payment request, then answers unpaid, as
            // no payment can be made here.
            try
            {
                Thread.sleep(3000);
            }
            catch (InterruptedException e)
            {
            }
            message = "Not paid.\nNo billing here.";
        }
    }
}
