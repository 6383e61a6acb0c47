package kjf;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Hands the command chosen on a confirm alert back to its message canvas.
 */
class AlertCommandListener implements CommandListener
{
    private MessageCanvas canvas;

    AlertCommandListener(MessageCanvas canvas)
    {
        this.canvas = canvas;
    }

    public void commandAction(Command c, Displayable d)
    {
        // The priority is the option: 1 for the first button, 2 for the second.
        canvas.onAlertDismissed((Alert) d, c.getPriority());
    }
}
