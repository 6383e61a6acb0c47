/*
 * Optional MIDlet callbacks that M invokes when restarting or pausing; exceptions thrown are
 * ignored.
 */
package kjf;

public interface GM
{
    void kjfRestartApp();

    /**
     * M.pause() calls this before switching the display to the message canvas.
     */
    void kjfPauseApp();
}
