import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main canvas of TBook reader, based on the Nokia FullCanvas.
 */
public class TBookN1Canvas extends FullCanvas implements TBookCanvasInit {
    private TBookMIDlet midlet; // main class
    
    public Canvas getCanvas() {
        return this;
    }
    
    /**
     * Key events and repaints that arrive before setMidlet are dropped rather than failing on a
     * null midlet.
     */
    public void keyPressed(int keycode) {
        if (midlet != null)
            midlet.keyPressed(keycode, getGameAction(keycode));
    }

    public void paint(Graphics g) {
        if (midlet != null)
            midlet.paint(g);
    }
    
    public void setLight(int light) {
        // Light 0 is the display backlight on Nokia's DeviceControl; the level is passed through
        // unchanged.
        DeviceControl.setLights(0, light);
    }

    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }
    
    /**
     * FullCanvas already covers the whole screen, so the request is ignored in both directions.
     */
    public void setScreenMode(boolean fullScreen) {
        // do nothing, fullscreen is not needed on FullCanvas
    }
}
