package Main;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class SplashCanvas extends GameCanvas implements Runnable, CommandListener
{
    private Image splashImage;
    private Timer timer;
    // Set on the timer's thread and read on the painting thread.
    private volatile int ticks = 0;
    
    private Midlet midlet;
    
    private boolean splashVisible;
      
    private Image spriteSheet;
    private Sprite sprite;
    
    private Command exitCommand;

    public SplashCanvas(Midlet midlet) 
    {
        // Passing false keeps game-action key events flowing to keyPressed.
        super(false);
        
        setFullScreenMode(true);

        this.midlet = midlet;
        
        setCommandListener(this);
        
        try 
        {
            splashImage = Image.createImage("/Images/acilis.png");
        } 
        catch (IOException error) 
        {
            error.printStackTrace();
        }
        
        splashVisible = true;
        timer = new Timer();
        // The first tick runs at once, then one runs every 1000 ms on the timer's own thread.
        timer.schedule(new TickTask(this), 0, 1000);
        
        try
        {
            spriteSheet = Image.createImage("/Images/25.png");
        }
        catch (IOException error) 
        {
            error.printStackTrace();
        }
        if (spriteSheet != null) 
        {
            // Frames sit in one row of 25, so a 500-pixel-wide sheet gives 20-pixel frames at full
            // sheet height.
            sprite = new Sprite(spriteSheet, spriteSheet.getWidth() / 25, spriteSheet.getHeight());
            sprite.setFrame(0);
        }
    }

    protected final void keyPressed(int keyCode) 
    {
        // Without a sprite sheet there is no frame to step, as in paint.
        if (sprite == null)
        {
            return;
        }
        
        // Keys 4 and 6 are matched by their own codes, as they need not map to a game action.
        switch (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 ? keyCode : getGameAction(keyCode)) 
        {
            // Left and right step through the frame sequence; Sprite wraps around at either end.
            case LEFT:
            case Canvas.KEY_NUM4:
                {
                    sprite.prevFrame();
                    
                    return;
                }
                
            case RIGHT:
            case Canvas.KEY_NUM6:
                {
                    sprite.nextFrame();
                    
                    return;
                }
        }
    }

    public final void paint(Graphics g)
    {
        if (splashVisible) 
        {
            if (splashImage != null) 
            {
                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            
            // Ticks are 1 at start and 4 about three seconds later; the splash ends on the first
            // repaint that sees 4 or more, so a late first repaint still ends it.
            if (ticks >= 4) 
            {
                // Cancelling stops the ticks, and clearing splashVisible sends later repaints
                // to the sprite branch.
                timer.cancel();
                splashImage = null;
                splashVisible = false;
                
                exitCommand = new Command("Chiqish", Command.EXIT, 0);
                addCommand(exitCommand);
                
                return;
            }
        } 
        else 
        {
            setFullScreenMode(false);
            
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            if (sprite != null) 
            {
                sprite.setPosition(getWidth() / 2 - sprite.getWidth() / 2, getHeight() / 2 - sprite.getHeight() / 2);
                sprite.paint(g);
            }
        }
    }
    
    public final void run() 
    {
        while (true) 
        {
            // This repaints about 30 times a second, which is also how often the splash-end check
            // is reached.
            repaint();
            try 
            {
                Thread.sleep(33);
            } 
            catch (InterruptedException ex) 
            {
                ex.printStackTrace();
            }
        }
    }

    public final void commandAction(Command c, Displayable displayable) 
    {
        if (c == exitCommand) 
        {
            try 
            {
                // A failed request is only logged, and the exit still proceeds.
                midlet.platformRequest("http://midlet-portal.example");
            } 
            catch (ConnectionNotFoundException ex) 
            {
                ex.printStackTrace();
            }
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        }
    }

    // Called once per second by the splash timer task
    static int incrementTicks(SplashCanvas canvas, int step) 
    {
        // The step argument is not used, so every call adds exactly one and returns the new count.
        return ++canvas.ticks;
    }
}
