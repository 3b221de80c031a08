/*
 * Splits text into lines that fit a pixel width and draws a scrollable window of them with a
 * scrollbar. Text comes either as a plain string or from a token resource whose first token is a
 * paragraph count. Both paths fill lineList through addWrappedLines and then copy it into lines.
 * scroll moves a pixel offset on key presses, and paint uses that offset to pick and shift lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HelpText {
    private int width;
    private int height;
    private String[] lines;
    private int scrollOffset;
    private int lineHeight;
    private int visibleLines;
    private int textColor;
    private TokenReader textSource;
    private Vector lineList;

    public HelpText(int width, int height, String textResource, byte type) {
        this.width = 125;
        this.height = height;
        lineHeight = Fonts.font.getHeight();
        // The two extra rows cover the partly shown lines at the top and bottom when the view is
        // scrolled mid-line; height 100 with 16-pixel lines gives 8.
        visibleLines = height / lineHeight + 2;
        textSource = new TokenReader(textResource);
        buildLines();
    }

    public HelpText(int width, int height, String textContent) {
        this.width = width;
        this.height = height;
        lineHeight = Fonts.font.getHeight();
        visibleLines = height / lineHeight + 2;
        wrapText(textContent);
    }

    // 按显示宽度与换行符把文本拆分成行
    private void wrapText(String textContent) {
        lineList = new Vector();
        addWrappedLines(textContent);
        lines = new String[lineList.size()];
        
        for (int j = 0; j < lines.length; j++) {
            lines[j] = (String) lineList.elementAt(j);
        }
    }

    private void buildLines() {
        lineList = new Vector();

        try {
            // If reading or parsing fails, the exception is printed and lines stays unassigned.
            int paragraphs = Integer.parseInt(textSource.nextToken());
            for (; paragraphs > 0; paragraphs--) {
                addWrappedLines(textSource.nextToken());
            }

            lines = new String[lineList.size()];
            for (int j = 0; j < lines.length; j++) {
                lines[j] = (String) lineList.elementAt(j);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 超出宽度或遇到换行符时截断成新行
    private void addWrappedLines(String textLine) {
        // charCount counts characters, not pixels. A line is cut once its characters measure
        // width or more, and the last character moves to the next line.
        char[] textChars = new char[textLine.length()];
        int startIndex = 0;
        int charCount=0;
        textLine.getChars(0, textChars.length, textChars, 0);

        for (int i = 0; i < textChars.length; i++) {
            charCount++;
            if (Fonts.font.charsWidth(textChars, startIndex, charCount) >= width) {
                String lineText = new String(textChars, startIndex, charCount - 1);
                startIndex += charCount - 1;
                charCount = 0;
                lineList.addElement(lineText);
                // After a cut the loop revisits the same index, so the character that was moved
                // starts the new line's count at 1.
                i--;
            }
            // 遇到换行符时截断
            else if(startIndex+charCount < textChars.length && textChars[startIndex + charCount] == '\n'){
                String lineText = new String(textChars, startIndex, charCount);
                if (startIndex + charCount == textChars.length) {
                    break;
                }
                // The next line starts after the line break, which is skipped.
                startIndex += charCount + 1;
                charCount = 0;
                lineList.addElement(lineText);
                // Moves i past the skipped line break so the loop index stays in step with
                // startIndex plus charCount.
                i++;
            }
        }

        // The text left after the last cut is always added, even when it is empty.
        lineList.addElement(new String(textChars, startIndex, charCount));
    }

    public final void paint(Graphics graphics, int x, int y) {
        // The scrollbar appears only when the total text height is greater than the window. The
        // thumb length is height squared over total height: 10 lines of 16 pixels with height 100
        // give 62, and at the maximum offset of 60 its top is 60*(100-62)/60 = 38, so it ends at
        // the bottom of the track.
        if (lines.length * lineHeight - height > 0) {
            graphics.setColor(13158);
            graphics.fillRect(x + width + 4, y, 2, height);
            graphics.setColor(5961462);
            graphics.fillRect(x + width + 3, y + scrollOffset * (height - height * height / (lines.length * lineHeight)) / (lines.length * lineHeight - height), 4, height * height / (lines.length * lineHeight));
        }

        graphics.setColor(textColor); // 设置文本颜色
        graphics.setClip(x, y, width, height); // 设置剪切区域
        int scrollTop = scrollOffset / lineHeight;
        for (int i = 0; i < visibleLines; i++) {
            if (i + scrollTop < lines.length) {
                int lineY = y - (scrollOffset - scrollTop * lineHeight) + i * lineHeight;
                graphics.drawString(lines[i + scrollTop], x, lineY, 20); // 使用20作为锚点
            }
        }
        // Sets the clip back to the full 240 by 320 screen.
        graphics.setClip(0, 0, 240, 320); // 重置剪切区域
    }

    public final void scroll() {
        if (KeyState.wasPressed(1028)) {
            scrollOffset -= 5;
            if (scrollOffset <= 0) {
                scrollOffset = 0;
            }
        }

        if (KeyState.wasPressed(2304)) {
            scrollOffset += 5;
            // The maximum offset is the total text height minus the window height; text that fits
            // never scrolls.
            if (lines.length * lineHeight - height > 0) {
                if (scrollOffset > lines.length * lineHeight - height) {
                    scrollOffset = lines.length * lineHeight - height;
                }
            } else {
                scrollOffset = 0;
            }
        }
    }

    public final void setTextColor(int color) {
        textColor = color;
    }
}
