package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts the screens draw and measure text with: main for the message box and the loading
 * text, font for full-screen texts, defaultFont for menus, the shop and scene names.
 */
public final class Fonts {
    /**
     * main and font request the same system medium font; defaultFont is the device's default and
     * need not match them.
     */
    public static final Font main = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font defaultFont = Font.getDefaultFont();
}
