package welberio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    private TextScrollCanvas canvas;

    public void startApp() {
        // The text loads, and loadText starts the scroll thread, before the canvas is shown, so
        // painting begins only after lines is set. A resume after pauseApp shows the same canvas.
        if (canvas == null) {
            canvas = new TextScrollCanvas(this);
            canvas.loadText();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
