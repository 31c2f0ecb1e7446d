/*
 * Common contract through which the midlet wires up and configures any canvas variant.
 */
import javax.microedition.lcdui.Canvas;

public interface TBookCanvasInit {
    public Canvas getCanvas();
    public void setMidlet(TBookMIDlet midlet);
    public void setScreenMode(boolean fullScreen);
    public void setLight(int light);
}
