package kjf;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Application lifecycle/session manager.
 */
public abstract class M implements Runnable
{
    /**
     * Must be set before onStartApp(), which dereferences it without a null check.
     */
    public static M instance;

    protected MessageCanvas canvas = null;

    private boolean stopped;

    private boolean demo;

    public MIDlet midlet;

    private Displayable saved;

    /**
     * The ticking thread starts at once and runs until stopped becomes true, so it exits after
     * restart().
     */
    protected M()
    {
        new Thread(this).start();
    }

    /**
     * To be called from the application MIDlet's startApp().
     *
     * @param midlet
     *            Application MIDlet.
     * @param demodelay
     *            Trial time in seconds before the message canvas is shown. 0
     *            or negative value means no trial.
     * @param maxRunCount
     *            Number of runs counted in storage before the trial ends. 0 or
     *            negative value disables the count.
     * @param bgcolor
     *            Background colour for the message display screen.
     * @param fgcolor
     *            Foreground colour for the message display screen.
     * @param style
     *            Font style keys for the message display: "bold", "italic",
     *            "underlined", "medium", "large".
     * @param imgname
     *            Resource path of the image to display.
     * @param caption
     *            Text label displayed.
     * @param moreurl
     *            Link to more games, opened when the user confirms on exit.
     * @param resultstr
     *            Passed to the message canvas's onResult().
     * @param resultcode
     *            Passed to the message canvas's onResult().
     * @return Result of canDoNext().
     */
    public static boolean onStartApp(MIDlet midlet, int demodelay, int maxRunCount, int bgcolor, int fgcolor, String style, String imgname, String caption, String moreurl, String resultstr, int resultcode)
    {
        // Zero and negative both become -1, so demo is true only for a positive delay.
        instance.midlet = midlet;
        if (demodelay <= 0)
            demodelay = -1;
        instance.demo = demodelay > 0;
        // Kept only on the first call, so later starts still return to the original application
        // screen.
        if (instance.saved == null)
            instance.saved = Display.getDisplay(instance.midlet).getCurrent();
        // Store 1 holds 1 only after restart(), which marks processing as done and skips the
        // canvas on every later start.
        instance.stopped = instance.readCounter(1) == 1;
        if (!instance.stopped && maxRunCount > 0)
        {
            // Store 2 counts runs as one signed byte, so counts past 127 read back negative, e.g.
            // 128 reads as -128.
            int runCount = instance.readCounter(2);
            if (runCount < maxRunCount)
            {
                // Under the run limit without a trial, the application runs freely and no canvas
                // is built.
                if (!instance.demo)
                    instance.stopped = true;
                instance.writeCounter(2, ++runCount);
            }
            else
            {
                // Once the limit is reached the trial is over, so the canvas is shown at once
                // instead of after a delay.
                instance.demo = false;
            }
        }
        if (!instance.stopped && instance.canvas == null)
        {
            instance.createCanvas();
            // The delay goes from seconds to milliseconds, e.g. 30 becomes 30000; -1 means the
            // canvas never pauses the application on its own.
            instance.canvas.setup(instance.demo ? demodelay * 1000 : -1, bgcolor, fgcolor, style, caption, imgname, moreurl);
            instance.canvas.onResult(resultstr, resultcode);
            // In trial mode the canvas stays hidden until its countdown calls pause().
            if (!instance.demo)
                Display.getDisplay(instance.midlet).setCurrent(instance.canvas);
        }
        return canDoNext();
    }

    /**
     * To be called from the application MIDlet's destroyApp().
     *
     * @return Result of canDoNext().
     */
    public static boolean onDestroyApp()
    {
        // destroyApp() may run before any instance exists.
        if (instance != null)
        {
            instance.releaseCanvas();
        }
        return canDoNext();
    }

    /**
     * Whether the application may go on.
     *
     * @return False only while the message canvas is pending and no trial is
     *         running.
     */
    public static boolean canDoNext()
    {
        // True with no instance, after processing is done or under the run limit, or while a trial
        // is running.
        return instance == null || instance.stopped || instance.demo;
    }

    public final void restart()
    {
        stopped = true;
        // Persists completion so later starts skip the canvas.
        writeCounter(1, 1);
        instance.releaseCanvas();
        if (midlet != null && midlet instanceof GM)
        {
            try
            {
                ((GM) midlet).kjfRestartApp();
            }
            catch (Exception e)
            {
            }
            try
            {
                // Gives the application time to react to kjfRestartApp() before the screen is
                // switched back.
                Thread.sleep(200);
            }
            catch (Exception e)
            {
            }
        }
        // Restores the saved screen only if the message canvas is still showing, so a screen the
        // application set in kjfRestartApp() is kept.
        if (saved != null && Display.getDisplay(midlet).getCurrent() instanceof MessageCanvas)
            Display.getDisplay(midlet).setCurrent(saved);
    }

    public final void pause()
    {
        // Without a canvas there is nothing to show, so the application is not paused.
        if (midlet != null && instance.canvas != null)
        {
            if (midlet instanceof GM)
            {
                try
                {
                    ((GM) midlet).kjfPauseApp();
                }
                catch (Exception e)
                {
                }
            }
            try
            {
                Thread.sleep(200);
            }
            catch (Exception e)
            {
            }
            if (saved == null)
                saved = Display.getDisplay(midlet).getCurrent();
            Display.getDisplay(instance.midlet).setCurrent(instance.canvas);
        }
    }

    public final void showAlert(Alert a)
    {
        // When the alert is dismissed the display returns to the canvas.
        Display.getDisplay(midlet).setCurrent(a, canvas);
    }

    public final void releaseCanvas()
    {
        if (canvas != null)
        {
            // Setting the canvas state to -1 ends its worker thread.
            canvas.stop();
            canvas = null;
            // Dropping the reference first lets the canvas and its image be collected.
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Read counter from predefined storage.
     *
     * @param storeid
     *            Number appended to the record store name.
     * @return First byte of the first record, or 0 when there is none.
     */
    public final int readCounter(int storeid)
    {
        RecordStore rs = null;
        byte[] databuf = null;
        try
        {
            // Opening with create set to false throws when the store does not exist, which leads
            // to the return of 0.
            if ((rs = RecordStore.openRecordStore("kongbilling_" + storeid, false)) != null)
            {
                int record_id;
                if ((record_id = getRecordId(rs)) >= 0)
                {
                    databuf = rs.getRecord(record_id);
                }
            }
        }
        catch (Exception e)
        {
        }
        if (rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
        if (databuf != null)
        {
            System.out.println("getMEM:" + storeid + "," + databuf[0]);
            // The byte is returned signed, so stored values from 128 to 255 come back negative.
            return databuf[0];
        }
        return 0;
    }

    /**
     * Write counter to predefined storage.
     *
     * @param storeid
     *            Number appended to the record store name.
     * @param value
     *            Value to write, stored as a single byte.
     */
    public final void writeCounter(int storeid, int value)
    {
        RecordStore rs = null;
        try
        {
            // Creates the store on first write.
            if ((rs = RecordStore.openRecordStore("kongbilling_" + storeid, true)) != null)
            {
                byte[] databuf = new byte[1];
                databuf[0] = (byte) value;
                int record_id;
                // The first record is overwritten when present, so each store holds one record.
                if ((record_id = getRecordId(rs)) >= 0)
                {
                    System.out.println("addMEM:" + storeid + "," + databuf[0]);
                    rs.setRecord(record_id, databuf, 0, databuf.length);
                }
                else
                {
                    System.out.println("setMEM:" + storeid + "," + databuf[0]);
                    rs.addRecord(databuf, 0, databuf.length);
                }
            }
        }
        catch (Exception e)
        {
        }
        if (rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }

    // Get the id of the first record, or -1.
    private static int getRecordId(RecordStore recordstore)
    {
        if (recordstore != null)
        {
            RecordEnumeration records = null;
            try
            {
                records = recordstore.enumerateRecords(null, null, false);
            }
            catch (Exception e)
            {
            }
            if (records != null && records.hasNextElement())
            {
                try
                {
                    return records.nextRecordId();
                }
                catch (Exception e)
                {
                }
            }
        }
        return -1;
    }

    public void run()
    {
        // Polls every 100 ms while a canvas exists and every second otherwise.
        while (!stopped)
        {
            if (canvas != null)
            {
                canvas.tick();
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    protected abstract void createCanvas();
}
