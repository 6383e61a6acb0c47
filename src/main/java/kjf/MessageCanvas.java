package kjf;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that shows a message with an image and runs a simple state machine.
 */
public abstract class MessageCanvas extends Canvas implements Runnable, CommandListener
{
    public M app;

    /**
     * Canvas state: -1 stopped, 0 idle, 3 processing (calls processStep()),
     * 9 finished (restarts the application), 10 exit, 11 open the more-games
     * link and exit.
     */
    protected int state;

    private long delay;

    private long countdown;

    private Image image;

    private Font font;

    private short maxX = 0;

    private short maxY = 0;

    private int bgColor;

    private int fgColor;

    private String styleKey;

    public String title;

    private String imagePath;

    private String url;

    public String message;

    private long tick;

    protected int pendingAction;

    /**
     * Split text by lines.
     *
     * @param src
     *            Text to split, lines are separated by "\r\n" or "\n".
     * @return Split lines.
     */
    public static String[] splitLines(String src)
    {
        // Uses CRLF only when the text contains it, otherwise splits on LF; null gives null.
        return (src != null ? (src.indexOf("\r\n") >= 0 ? split(src, "\r\n") : split(src, "\n")) : null);
    }

    /**
     * Split string.
     *
     * @param src
     *            Text to split.
     * @param sep
     *            Separator string.
     * @return Split items.
     */
    public static String[] split(String src, String sep)
    {
        // An empty string gives null. A trailing separator adds no empty item, but a leading one
        // does, e.g. "\na\n" gives ["", "a"] and "\n\n" gives ["", ""].
        if (src != null)
        {
            Vector v = new Vector();
            int i = 0, j = 0, seplen = sep.length();
            while ((i = src.indexOf(sep, j)) >= j)
            {
                v.addElement(src.substring(j, i));
                j = i + seplen;
            }
            if (j < src.length())
                v.addElement(src.substring(j));
            if (v.size() > 0)
            {
                String[] ret = new String[v.size()];
                for (i = 0; i < v.size(); i++)
                {
                    ret[i] = (String) v.elementAt(i);
                }
                return ret;
            }
            return null;
        }
        else
            return null;
    }

    /**
     * Constructs a canvas with a standard state machine.
     *
     * @param app
     *            Application Manager Reference.
     */
    protected MessageCanvas(M app)
    {
        // The command priorities matter: commandAction() treats priority 2 as exit and copies any
        // other priority into state, so OK with priority 3 starts processing.
        this.state = 0;
        this.app = app;
        super.addCommand(new Command("确定", Command.OK, 3));
        super.addCommand(new Command("退出", Command.EXIT, 2));
        super.setCommandListener(this);
        // Defaults are a black background, white text, no image and no countdown.
        setup(-1, 0, 0xFFFFFF, null, "", null, null);
        new Thread(this).start();
    }

    /**
     * Setup message canvas options.
     *
     * @param demodelay
     *            Time in milliseconds before the application is paused and
     *            this canvas shown. Negative value means never.
     * @param bgcolor
     *            Background color of the message display screen.
     * @param fgcolor
     *            Foreground color of the message display screen.
     * @param style
     *            Font style keys: "bold", "italic", "underlined", "medium",
     *            "large".
     * @param caption
     *            Text label displayed.
     * @param imgname
     *            Resource path of the image to display.
     * @param moreurl
     *            Link to more games, opened when the user confirms on exit.
     */
    public final void setup(int demodelay, int bgcolor, int fgcolor, String style, String caption, String imgname, String moreurl)
    {
        // The countdown is reset on every call, including the default setup in the constructor.
        this.countdown = demodelay;
        // Negative colours keep the current value, and null strings keep the current settings.
        if (bgcolor >= 0)
        {
            this.bgColor = bgcolor;
        }
        if (fgcolor >= 0)
        {
            this.fgColor = fgcolor;
        }
        if (style != null)
        {
            this.styleKey = style.toLowerCase().trim();
        }
        if (caption != null)
        {
            this.title = caption;
            this.message = this.title;
        }
        if (imgname != null)
        {
            this.imagePath = imgname;
        }
        if (moreurl != null)
        {
            this.url = moreurl;
        }
        if (this.imagePath != null)
        {
            InputStream in = null;
            try
            {
                this.image = Image.createImage(in = "".getClass().getResourceAsStream(this.imagePath));
            }
            catch (Exception e)
            {
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        // Recomputes size and font so that style changes take effect.
        this.sizeChanged(getWidth(), getHeight());
    }

    /**
     * User Application Worker Thread.
     */
    public void run()
    {
        while (state >= 0)
        {
            // Each loop pass takes about 100 ms, so a delay of 5000 reaches zero after about 50
            // passes and then calls pause() once.
            if (countdown >= 0)
            {
                if (countdown == 0)
                {
                    countdown = -1;
                    app.pause();
                }
                else if (countdown > 0)
                {
                    countdown -= 100;
                    if (countdown < 0)
                        countdown = 0;
                }
            }
            if (state > 1)
            {
                // finishWithMessage() sets 2000, which waits about 20 passes so the message is
                // seen before the restart.
                if (delay <= 0)
                {
                    repaint();
                    int st = state;
                    try
                    {
                        switch (state)
                        {
                        case 3:
                            processStep();
                            break;
                        case 9:
                            // Set before restart() so this thread ends even if restart() throws.
                            state = -1;
                            if (app != null)
                                app.restart();
                            break;
                        case 10:
                        case 11:
                            if (app != null)
                            {
                                if (state == 11 && url != null)
                                {
                                    try
                                    {
                                        app.midlet.platformRequest(url);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                                // Lets the platform request be handled before the MIDlet is
                                // destroyed.
                                Thread.yield();
                                state = -1;
                                M.instance.releaseCanvas();
                                app.midlet.notifyDestroyed();
                            }
                            state = -1;
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    if (state >= 0)
                    {
                        // A state that the step handler left unchanged falls back to idle, so case
                        // 3 runs processStep() once per command.
                        if (st == state)
                            state = 0;
                        repaint();
                    }
                }
                else
                {
                    delay -= 100;
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            else
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * User interface command action handler.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c != null && d.equals(this))
        {
            // Priority 2 is the exit command. With a link set, the user is first asked whether to
            // open it.
            if (c.getPriority() == 2)
            {
                if (url != null)
                {
                    showConfirm("提示", "是否下载更多免费精彩游戏？", true, new String[] { "确定", "取消" }, 100);
                    return;
                }
                state = 10;
                return;
            }
            // Commands are ignored while a step is running, so repeated presses do not start
            // processing twice.
            if (state == 0)
            {
                message = "处理中，请稍后";
                state = c.getPriority();
            }
        }
    }

    /**
     * User interface painting process.
     */
    protected void paint(Graphics g)
    {
        synchronized (g)
        {
            g.setFont(font);
            g.setClip(0, 0, maxX + 1, maxY + 1);
            g.setColor(bgColor);
            g.fillRect(0, 0, maxX + 1, maxY + 1);
            int offsetY = 0;
            int tw = -1;
            if (message != null && !"".equals(message))
            {
                // The wrap width is seven-eighths of the width, e.g. maxX 239 gives 239 - 29 =
                // 210.
                tw = maxX - maxX / 8;
                int[] area = measureLines(splitLines(wrapText(message, tw, g, true)), g);
                // The text block sits 8 px above the bottom edge, and the image is centred in the
                // space above it.
                offsetY = maxY - area[1] - 8;
            }
            if (image != null)
            {
                g.drawImage(image, (maxX - image.getWidth()) / 2, (offsetY >= image.getHeight() ? ((offsetY - image.getHeight()) >> 1) : 0), Graphics.LEFT | Graphics.TOP);
            }
            if (tw >= 0)
            {
                // Clears the image where it overlaps the text area, so the text is always
                // readable.
                g.setColor(bgColor);
                g.fillRect(0, offsetY, maxX + 1, maxY - offsetY + 1);
                g.setColor(fgColor);
                offsetY += 4;
                drawWrapString(message, (maxX - tw) >> 1, offsetY, tw, g);
            }
        }
    }

    /**
     * Actions when screen size changed.
     */
    protected void sizeChanged(int w, int h)
    {
        maxX = (short) (w - 1);
        maxY = (short) (h - 1);

        int style = 0;
        int size = Font.SIZE_SMALL;
        if (styleKey != null)
        {
            // Only one style applies, checked in the order bold, italic, underlined; size defaults
            // to small.
            if (styleKey.indexOf("bold") >= 0)
                style |= Font.STYLE_BOLD;
            else if (styleKey.indexOf("italic") >= 0)
                style |= Font.STYLE_ITALIC;
            else if (styleKey.indexOf("underlined") >= 0)
                style |= Font.STYLE_UNDERLINED;
            if (styleKey.indexOf("medium") >= 0)
                size = Font.SIZE_MEDIUM;
            else if (styleKey.indexOf("large") >= 0)
                size = Font.SIZE_LARGE;
        }
        font = Font.getFont(Font.FACE_SYSTEM, style, size);

        repaint();
    }

    /**
     * Wrap text to specified width.
     *
     * @param src
     *            The source text to wrap.
     * @param w
     *            Wrap width.
     * @param g
     *            Graphics context.
     * @param keepChar
     *            Keep character after wrap when true.
     * @return Wrapped text.
     */
    private static String wrapText(String src, int w, Graphics g, boolean keepChar)
    {
        if (src != null && !"".equals(src))
        {
            Font f = g.getFont();
            StringBuffer sb = new StringBuffer();
            String[] txt = splitLines(src);
            for (int curRow = 0; curRow < txt.length; curRow++)
            {
                int xsiz = 0;
                for (int curCol = 0; curCol < txt[curRow].length(); curCol++)
                {
                    char chr = txt[curRow].charAt(curCol);
                    int chw;
                    // A character that overflows starts a new line. It is dropped instead when
                    // keepChar is false.
                    if ((xsiz += (chw = f.charWidth(chr))) > w)
                    {
                        if (keepChar)
                        {
                            // The overflowing character's width begins the next line, so a
                            // character wider than w still gets a line of its own.
                            xsiz = chw;
                            sb.append('\n');
                            sb.append(chr);
                        }
                    }
                    else
                    {
                        sb.append(chr);
                    }
                }
                if ((curRow+1) < txt.length)
                    sb.append('\n');
            }
            return sb.toString();
        }
        return src;
    }

    /**
     * Compute output area of the specified string array.
     *
     * @param txt
     *            Array of text lines.
     * @param g
     *            Graphics context.
     * @return Result area: width,height.
     */
    private int[] measureLines(String[] txt, Graphics g)
    {
        int[] ret = new int[2];
        // Null input gives a zero area.
        if (txt == null)
            return ret;
        Font f = g.getFont();
        int width, lineHeight = f.getHeight(), j = 0;
        for (int i = 0; i < txt.length; i++)
        {
            for (width = 0, j = 0; j < txt[i].length(); j++)
                width += f.charWidth(txt[i].charAt(j));
            if (width > ret[0])
                ret[0] = width;
            ret[1] += lineHeight;
        }
        return ret;
    }

    /**
     * Wrap text and draw its lines, the block centred within the wrap width.
     *
     * @param txt
     *            Text to draw.
     * @param x
     *            Output start x position.
     * @param y
     *            Output start y position.
     * @param wrapWidth
     *            Wrap width.
     * @param g
     *            Graphics context.
     */
    private void drawWrapString(String txt, int x, int y, int wrapWidth, Graphics g)
    {
        if (txt != null && !"".equals(txt))
        {
            String[] lines = splitLines(wrapText(txt, wrapWidth, g, true));
            int[] area = measureLines(lines, g);
            // Centres the widest line within the wrap width; each line is left-aligned from there.
            int startX = x + (wrapWidth - area[0]) / 2;
            int h = g.getFont().getHeight();
            // Text of only line breaks wraps to an empty string, which splits to null: no lines.
            for (int curRow = 0; lines != null && curRow < lines.length; curRow++)
            {
                g.drawString(lines[curRow], startX, y + h * curRow, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Cleanup the message canvas instance.
     */
    public final void stop()
    {
        state = -1;
    }

    /**
     * Called when processing finishes; shows a message, then restarts the
     * application.
     */
    protected final void finishWithMessage()
    {
        // run() waits out the delay, then state 9 ends this thread and calls M.restart().
        state = 9;
        message = "计费完成，进入游戏……";
        delay = 2000;
    }

    /**
     * Internal event handler. Used to change the message text automatically.
     */
    protected final void tick()
    {
        tick++;
        // Updates every third tick, about every 300 ms given M's 100 ms loop, and only while
        // processing is on screen.
        if (state == 3 && isShown() && (tick % 3) == 0)
        {
            message = "处理中";
            // Shows one to six dots, padded with spaces to six characters so that the text width
            // stays the same.
            long dotc = ((tick / 3) % 6);
            for (int i = 0; i < 6; i++)
            {
                if (i <= dotc)
                {
                    message += ".";
                }
                else
                {
                    message += " ";
                }
            }
            this.repaint();
        }
    }

    /**
     * Show message box for alert.
     *
     * @param title
     *            Message box title.
     * @param text
     *            Message box text.
     * @param icon
     *            Message box icon flag.
     * @param btns
     *            Labels of the two buttons.
     * @param type
     *            Action code checked when the message box is dismissed.
     */
    public final void showConfirm(String title, String text, boolean icon, String[] btns, int type)
    {
        // Read by onAlertDismissed(); code 100 is the more-games question asked on exit.
        pendingAction = type;
        Alert a = new Alert(title, text, null, AlertType.CONFIRMATION);
        a.setTimeout(Alert.FOREVER);
        // btns must hold at least two labels; button 0 gets priority 1 and button 1 gets priority
        // 2.
        for (int i = 0; i < 2; i++)
        {
            a.addCommand(new Command(btns[i], i == 0 ? Command.OK : Command.CANCEL, i + 1));
        }
        a.setCommandListener(new AlertCommandListener(this));
        app.showAlert(a);
    }

    /**
     * Alert callback.
     *
     * @param alert
     *            Message box handle.
     * @param option
     *            The choice option.
     */
    protected void onAlertDismissed(Alert alert, int option)
    {
        Display.getDisplay(app.midlet).setCurrent(this);
        // Ensures the alert does not remain showing after the canvas is restored.
        alert.setTimeout(1);
        if (pendingAction == 100)
        {
            // Option 1 is the first button, which opens the link before exiting; any other option
            // exits directly.
            state = (option == 1 ? 11 : 10);
        }
        pendingAction = 0;
    }

    /**
     * Called from M.onStartApp() after the canvas is set up.
     *
     * @param resultstr
     *            Result string passed to onStartApp().
     * @param resultcode
     *            Result code passed to onStartApp().
     */
    public abstract void onResult(String resultstr, int resultcode);

    /**
     * Processes one state machine step.
     */
    protected abstract void processStep();
}
