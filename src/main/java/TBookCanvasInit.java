import javax.microedition.lcdui.Canvas;

/**
 * Lets the midlet drive any of the canvas variants through one type.
 */
public interface TBookCanvasInit {
    public Canvas getCanvasA();
    public void setMidletA(TBookMIDlet midlet);
    public void setScreenModeA(boolean fullScreen);
    public void setLightA(int light);
}
