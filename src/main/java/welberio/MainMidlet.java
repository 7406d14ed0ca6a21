package welberio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public void startApp() {
        // The canvas is shown before the text loads, and loadText starts the scroll thread, so
        // painting begins only after lines is set.
        TextScrollCanvas canvas = new TextScrollCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.loadText();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean u) {
    }
}
