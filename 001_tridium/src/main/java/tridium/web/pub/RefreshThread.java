/*
 * A background thread that sleeps for the given number of seconds, calls the applet's refresh, and
 * repeats until it is interrupted during a sleep.
 */
package tridium.web.pub;

/**
 * RefreshThread periodically asks an applet to refresh itself.
 *
 */

public class RefreshThread extends Thread {
    private long delay;
    private TApplet applet;

    public void run() {
        for (;;) {
            try {
                sleep(delay);
            }
            catch(InterruptedException e) {
                break;
            }

            try {
                // Errors thrown by refresh are ignored, so the loop keeps running.
                applet.refresh();
            }
            catch(Throwable e) {}
        }
    }

    public RefreshThread(TApplet a, int delaySec) {
        super("RefreshThread");
        applet = a;
        delay = delaySec * 1000;


    }

}
