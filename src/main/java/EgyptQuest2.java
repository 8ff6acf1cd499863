/*
 * MIDlet entry point that builds the game canvas once and shows it on each start or resume;
 * destroying it disposes the canvas and empties the shared registry before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EgyptQuest2 extends MIDlet {
	
    protected GameCanvas game;

    public void  startApp() {
	
        if(game == null) game = new GameCanvas(this);
	Display.getDisplay(this).setCurrent(game);
    }

    public void  pauseApp() {

    }

    public void  destroyApp(boolean unconditional) {
        
        if(game != null) game.dispose();
        
        SharedRegistry.getInstance().clearAll();
        game = null;
        System.gc();
        
        notifyDestroyed();
    }
}
