/*
 * Advances the splash canvas's tick count by one each time the timer runs it.
 */
package Main;

import java.util.TimerTask;

final class TickTask extends TimerTask 
{
    private final SplashCanvas canvas;

    TickTask(SplashCanvas canvas) 
    {
        this.canvas = canvas;
    }

    public final void run() 
    {
        SplashCanvas.incrementTicks(canvas, 1);
    }
}
