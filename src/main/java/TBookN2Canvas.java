/*
 * Standard MIDP canvas that hands each key press, paired with its game action, and each repaint to
 * the midlet, and sets the backlight through Nokia DeviceControl.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main canvas of TBook reader, with Nokia backlight control.
 */
public class TBookN2Canvas extends Canvas implements TBookCanvasInit {
    private TBookMIDlet midlet; // main class
    
    public Canvas getCanvas() {
        return this;
    }
    
    public void keyPressed(int keycode) {
        // Events before setMidlet are ignored.
        if (midlet != null)
            midlet.keyPressed(keycode, getGameAction(keycode));
    }

    public void paint(Graphics g) {
        if (midlet != null)
            midlet.paint(g);
    }
    
    /**
     * The level passes to DeviceControl unchanged, with no range check here.
     */
    public void setLight(int light) {
        DeviceControl.setLights(0, light);
    }

    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }
    
    /**
     * Unlike the FullCanvas variant, this canvas must switch full-screen mode itself.
     */
    public void setScreenMode(boolean fullScreen) {
        setFullScreenMode(fullScreen);
    }
}
