/*
 * Shows a text resource as red, wrapped lines that scroll over a background image on a full-screen
 * canvas. loadText reads the resource as UTF-8, wraps it to the screen width into lines, then
 * starts a thread running run. run reads keys, moves and clamps scrollY, and requests a repaint
 * about every 100 ms; paint draws only the lines near the visible window. loadText must run before
 * the canvas is painted, since paint and run use lines without a null check.
 */
package welberio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class TextScrollCanvas extends GameCanvas implements Runnable {

    private static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD,
            Font.SIZE_SMALL);
    private Vector lines;
    private int width;
    private int height;
    private Image backgroundImage;
    private int scrollY;
    private boolean autoScroll = false;
    /**
     * Each frame with UP or DOWN held moves half a line, so a 14-pixel font scrolls 7 pixels per
     * frame.
     */
    private static final int scrollStep = font.getHeight() / 2;
    private boolean wasKeyDown = false;


    public TextScrollCanvas(MainMidlet midlet) {
        super(true);
        setFullScreenMode(true);

        width = getWidth();
        height = getHeight();

        try {
            this.backgroundImage = Image.createImage("/welberio.jpg");
        } catch (Exception ex) {
        }

        // Starting at -height places the first line just below the screen, so the text scrolls up
        // into view; run keeps this as the lower bound.
        scrollY = -height;
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);

        //draw background image
        g.drawImage(backgroundImage, 0, 0, 0);

        int firstLine, lastLine;
        if (lines.size() == 0) {
            return;
        }

        //calculate numbers of lines that will be shown on screen
        //and adapt it to the limits of lines Array length
        if ((firstLine = scrollY / font.getHeight() - 1) < 0) {
            firstLine = 0;
        }
        // One extra line on each side covers lines that are partly visible. With a 10-pixel font,
        // scrollY 35 and height 100, firstLine is 2 and lastLine is 14, capped at the last index.
        // A negative scrollY gives a negative firstLine, which is raised to 0.
        if ((lastLine = (scrollY + height) / font.getHeight() + 1) >= lines.size()) {
            lastLine = lines.size() - 1;
        }

        // Line i sits at fontHeight*i in text coordinates, and this shift maps that position onto
        // the screen.
        g.translate(0, -scrollY);
        g.setColor(0xff0000);
        g.setFont(font);
        for (int i = firstLine; i <= lastLine; i++) {
            g.drawString((String) lines.elementAt(i), 0, font.getHeight()*i, 0);
        }
    }

    public final void run() {
        long time;
        long delay;

        while (true) {
            time = System.currentTimeMillis();
            // Key states are read once a frame: each read clears the keys latched since the last.
            int keyStates = getKeyStates();
            // move text according to key state
            if ((keyStates & DOWN_PRESSED) != 0) {
                scrollY += scrollStep;
            } else if ((keyStates & UP_PRESSED) != 0) {
                scrollY -= scrollStep;
            } else if (autoScroll) {
                scrollY += 2;
            }

            // Check scroll bounds
            if (scrollY > lines.size() * font.getHeight() - height) {
                // The upper bound leaves the last line at the bottom edge of the screen.
                scrollY = lines.size() * font.getHeight() - height;
            }
            if (scrollY < -height) {
                scrollY = -height;
            }

            //change autoScroll if key is pressed
            if (!wasKeyDown && (keyStates & FIRE_PRESSED) != 0) {
                // The toggle fires only when FIRE goes from up to down, so holding FIRE does not
                // flip autoScroll every frame.
                autoScroll = !autoScroll;
            }
            wasKeyDown = (keyStates & FIRE_PRESSED) != 0;

            // re-draw display
            repaint();

            // The sleep pads each frame to 100 ms. If a frame's work took 30 ms, the thread sleeps
            // 70 ms; a frame that took 100 ms or more sleeps 1 ms.
            if ((delay = System.currentTimeMillis() - time) < 100) {
                delay = 100 - delay;
            } else {
                delay = 1;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
            }
        }
    }

    public final void loadText() {
        try {
            InputStream stream = "".getClass().getResourceAsStream("/text.txt");
            if (stream == null) {
                throw new IOException("File not found");
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[2048];
            int readed;
            while ((readed = stream.read(bytes)) != -1) {
                buffer.write(bytes, 0, readed);
            }
            stream.close();

            lines = TextWrapper.wrapText(new String(buffer.toByteArray(), "UTF-8"), font, width);
        } catch (IOException ex) {
            // A missing resource or a read failure shows this message as the text, and the scroll
            // thread still starts.
            lines = TextWrapper.wrapText("Error while reading file", font, width);
        }

        (new Thread(this)).start();
    }
}
