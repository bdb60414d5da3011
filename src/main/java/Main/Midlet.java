package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
    /**
     * The canvas is built during field initialisation, so its splash timer starts before startApp
     * runs.
     */
    public SplashCanvas canvas = new SplashCanvas(this);
    private Thread gameThread;

    public Midlet() 
    {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void startApp() 
    {
        // startApp runs again on each resume, and the one repaint loop is still running then.
        if (gameThread == null)
        {
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
}
