import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Plain MIDP canvas; every callback is forwarded to the midlet, and nothing happens before
 * setMidlet supplies one.
 */
public class TBookCanvas extends Canvas implements TBookCanvasInit {
    private TBookMIDlet midlet; // main class
    
    public Canvas getCanvas() {
        return this;
    }
    
    public void keyPressed(int keycode) {
        if (midlet == null)
            return;
        
        // Both the raw key code and its game action are passed, so the midlet can handle numeric
        // keys and directional keys alike.
        midlet.keyPressed(keycode, getGameAction(keycode));
    }

    public void paint(Graphics g) {
        if (midlet != null)
            midlet.paint(g);
    }
    
    public void setLight(int light) {
        // backlight control is not available on a plain Canvas
    }

    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    public void setScreenMode(boolean fullScreen) {
        setFullScreenMode(fullScreen);
    }
}
