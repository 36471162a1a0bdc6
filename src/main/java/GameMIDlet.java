/*
 * Builds the a_2 screen with the palnum application property and shows it at construction, while
 * the static quit ends the MIDlet through the shared instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that creates the a_2 screen and makes it current.
 */
public class GameMIDlet extends MIDlet {

    static GameMIDlet instance;
    a_2 screen;
    
    public GameMIDlet() {
        GameMIDlet.instance = this;
        // getAppProperty yields null when palnum is absent from the descriptor or manifest.
        screen = new a_2(instance, getAppProperty("palnum"));
        Display.getDisplay(GameMIDlet.this).setCurrent(screen);        
    }
    
    public void startApp() {}
    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}
    
    public static void quit() {        
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
