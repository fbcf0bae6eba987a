/*
 * MIDlet entry point. On its first start it runs a launch-count trial billing check and ends the
 * app if the check fails. It then creates one GameCanvas, shows it and runs it on its own thread.
 */
import com.sincetimes.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Gamelet extends javax.microedition.midlet.MIDlet {
    public GameCanvas gameCanvas;
    public static Gamelet instance;

    private static boolean isMasTrialStarted = false;

    protected void startApp() throws MIDletStateChangeException {
        // The check runs once per process, so resuming after a pause skips it.
        if(!isMasTrialStarted) {
            if(!TrialOnLaunches.checkOnLaunchesBilling(this)) {
                notifyDestroyed();
                return;
            }
            isMasTrialStarted = true;
        }
        startGame();
    }

    public final void destroyApp(boolean unconditional) {
        instance = null;
    }

    public final void pauseApp() {
    }

    public final void startGame() {
        // Stops a second canvas and thread from starting when startApp runs again after a pause.
        if (gameCanvas != null) return;
        instance = this;
        gameCanvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(gameCanvas);
        new Thread(gameCanvas).start();
    }
}
