package welberio;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {

    /**
     * Splits text at spaces into lines no wider than width; a single word wider than width stays
     * on one overlong line. Null text gives an empty vector.
     */
    public static Vector wrapText(String text, Font font, int width) {
        Vector vecOut = new Vector();
        if (text == null) {
            return vecOut;
        }
        if (font.stringWidth(text) <= width) {
            vecOut.addElement(text);
            return vecOut;
        }
        int oldIndex = 0, index = 0;
        while (font.stringWidth(text.substring(oldIndex)) > width && text.indexOf(' ', oldIndex) != -1) {
            String str = "";
            index = oldIndex;
            // Grows str one word at a time until it overflows or no space is left (index -1); only
            // an overflowing str has its last word cut off below.
            while (font.stringWidth(str) <= width) {
                if ((index = text.indexOf(' ', index + 1)) == -1) {
                    break;
                } else {
                    str = text.substring(oldIndex, index);
                }
            }
            int lastSpace;
            if (index != -1 && (lastSpace = str.lastIndexOf(' ')) >= 0) {
                str = str.substring(0, lastSpace);
            }
            vecOut.addElement(str);
            // Skips the line plus the one space after it, so the next line starts at the following
            // word.
            oldIndex += str.length() + 1;
        }
        vecOut.addElement(text.substring(oldIndex));
        return vecOut;
    }
}
