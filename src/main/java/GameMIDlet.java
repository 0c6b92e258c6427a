/*
 * MIDlet entry point: the first startApp builds one GameCanvas and shows it, and later startApp
 * calls resume it through showNotify. pauseApp forwards to hideNotify, and destroyApp stops audio
 * before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public Display    display = Display.getDisplay(this);
    public GameCanvas gameScreen;
    
    public void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameCanvas(this);
            display.setCurrent(gameScreen);
        }
        else {
            gameScreen.showNotify();
        }
    }
    
    public void pauseApp() {
        if (gameScreen != null) {
            gameScreen.hideNotify();
        }
    }
    
    public void destroyApp(boolean unconditional) {
        GameScreen.stopAudio();
        notifyDestroyed();
    }    
}
