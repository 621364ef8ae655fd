/*
 * Full-screen progress display for a filtering run: the constructor paints a static background (a
 * vertical gradient plus an empty bar frame) into an off-screen image once, and each paint copies
 * that image and draws the live values over it. A filter driving it through the ProgressChecker
 * methods sets a total, then sets or increments the current value and counts found items. Each
 * call that changes a value requests a repaint. The star key runs the action given to
 * setStopAction, and resetProgress clears the counters without repainting.
 */
package gui;

import filter.ProgressChecker;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FilterProgressCanvas extends Canvas implements ProgressChecker {
    // Цвета GUI
    public static final int GUI_COLOR_1 = 0xAAAAFF; // Светлее
    public static final int GUI_COLOR_2 = 0x8888AA; // Темнее
    public static final int GUI_COLOR_TEXT = 0x000000;
    
    // Шрифты GUI
    public static final Font GUI_FONT_TEXT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    // Все необходимые тексты
    public static final String GUI_STRING_UNKNOWN = "?";
    public static final String GUI_STRING_FOUND = "PNGs: ";
    public static final String GUI_STRING_FOOTER = "by devnick";
    public static final String GUI_STRING_STOP = "Стоп (*)";
    
    // Параметры фильтра
    private long totalProgress = 0;
    /**
     * -1 marks progress as not yet known; paint shows the unknown marker until both this and the
     * total are positive.
     */
    private long currentProgress = -1;
    private int filesFound = 0;
    
    // Имя текущего обрабатываемого файла
    private String fileName;
    
    // Сохраненный графический буфер
    private Image screenBuffer;
    
    // Функция, выполняемая при нажатии кнопки остановки
    private Runnable stopAction;
    
    public void setStopAction(Runnable stopAction) {
        this.stopAction = stopAction;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    // Создание графического буфера окна
    private Image createScreenBuffer() {
        // The size is read once, when the constructor calls this after its full-screen request;
        // paint never rebuilds the buffer.
        Image image = Image.createImage(getWidth(), getHeight());
        Graphics gr = image.getGraphics();
        int w = getWidth();
        drawGradient(gr, 0, 0, w, getHeight(), GUI_COLOR_1, GUI_COLOR_2);
        gr.setColor(GUI_COLOR_TEXT);
        // The bar frame sits one text line plus 5-pixel gaps below the top with 5-pixel side
        // margins; its inner area starts one pixel in, and paint draws the filled part at exactly
        // these inner offsets.
        gr.drawRect(5, 5 + GUI_FONT_TEXT.getHeight() + 5, w - 10, GUI_FONT_TEXT.getHeight() + 6);
        drawGradient(gr, 6, 5 + GUI_FONT_TEXT.getHeight() + 5 + 1, w - 12, GUI_FONT_TEXT.getHeight() + 4, GUI_COLOR_2, GUI_COLOR_1);
        return image;
    }
    
    // Прорисовка градиента на заданной области экрана
    private void drawGradient(Graphics gr, int x, int y, int w, int h, int color1, int color2) {
        // Equal colours skip the per-row loop with a single fill.
        if (color1 == color2) {
            gr.setColor(color1);
            gr.fillRect(x, y, w, h);
        } else {
            int color1R = (color1 >> 16) & 0xFF;
            int color1G = (color1 >> 8) & 0xFF;
            int color1B = color1 & 0xFF;
            int color2R = (color2 >> 16) & 0xFF;
            int color2G = (color2 >> 8) & 0xFF;
            int color2B = color2 & 0xFF;
            for (int i = 0; i < h; i++) {
                // Each row i blends every channel by i/h with integer division, so the last row
                // stops short of color2; e.g. red from 0xAA (170) toward 0x88 (136) over h=10
                // gives 167 at i=1 and 140 at i=9. With h of 0 the loop does not run.
                gr.setColor(color1R + (color2R - color1R) * i / h,
                        color1G + (color2G - color1G) * i / h,
                        color1B + (color2B - color1B) * i / h);
                gr.drawLine(x, y + i, x + w, y + i);
            }
        }
    }
    
    public void paint(Graphics gr) {
        gr.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        int w = getWidth();
        int h = getHeight();
        String str = (fileName != null ? fileName : GUI_STRING_UNKNOWN);
        gr.setColor(GUI_COLOR_TEXT);
        gr.setFont(GUI_FONT_TEXT);
        gr.drawString(str, (w - GUI_FONT_TEXT.stringWidth(str)) / 2, 5, Graphics.TOP | Graphics.LEFT);
        // Both values must be positive. The current value is clamped to the total, so an overshoot
        // shows a full bar and 100.00%.
        if ((currentProgress > 0) && (totalProgress > 0)) {
            long prog = Math.min(totalProgress, currentProgress);
            // percent is in hundredths of a percent: 1 of 3 gives 10000*1/3 = 3333, printed below
            // as 33.33%. The fill width uses the same ratio of the inner width w-12.
            int percent = (int)(10000L * prog / totalProgress);
            drawGradient(gr, 6, 5 + GUI_FONT_TEXT.getHeight() + 5 + 1, (int)((w - 12) * prog / totalProgress), GUI_FONT_TEXT.getHeight() + 4, GUI_COLOR_1, GUI_COLOR_2);
            // The bar leaves its last row colour set, so the text colour is set again.
            gr.setColor(GUI_COLOR_TEXT);
            // A fractional part below 10 gets a leading zero, so 505 prints as 5.05% rather than
            // 5.5%.
            str = new StringBuffer(7).append(percent / 100).append('.').append(percent % 100 < 10 ? "0" : "").append(percent % 100).append('%').toString();
            gr.drawString(str, (w - GUI_FONT_TEXT.stringWidth(str)) / 2, 5 + GUI_FONT_TEXT.getHeight() + 5 + 3, Graphics.TOP | Graphics.LEFT);
        } else {
            str = GUI_STRING_UNKNOWN;
            gr.drawString(str, (w - GUI_FONT_TEXT.stringWidth(str)) / 2, 5 + GUI_FONT_TEXT.getHeight() + 5 + 3, Graphics.TOP | Graphics.LEFT);
        }
        str = new StringBuffer(16).append(GUI_STRING_FOUND).append(filesFound).toString();
        // The found count goes below the bar, two text heights plus 16 pixels from the top.
        gr.drawString(str, 5, 5 + (GUI_FONT_TEXT.getHeight() * 2) + 16, Graphics.TOP | Graphics.LEFT);
        str = GUI_STRING_FOOTER;
        // Footer at the bottom right and the stop hint at the bottom left, both 2 pixels from the
        // edges.
        gr.drawString(str, w - GUI_FONT_TEXT.stringWidth(str) - 2, h - GUI_FONT_TEXT.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        str = GUI_STRING_STOP;
        gr.drawString(str, 2, h - GUI_FONT_TEXT.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
    }
    
    public void keyPressed(int keyCode) {
        // Without a stop action the key is ignored.
        if ((keyCode == Canvas.KEY_STAR) && (stopAction != null)) {
            stopAction.run();
        }
    }
    
    public void setTotalProgress(long totalProgress) {
        long oldTotalProgress = this.totalProgress;
        this.totalProgress = totalProgress;
        // A repaint is requested only when the value actually changes.
        if (oldTotalProgress != this.totalProgress) {
            repaint();
        }
    }
    
    public void setCurrentProgress(long currentProgress) {
        long oldCurrentProgress = this.currentProgress;
        this.currentProgress = currentProgress;
        if (oldCurrentProgress != this.currentProgress) {
            repaint();
        }
    }
    
    public void incrementProgress(int increment) {
        // Zero or negative increments are ignored. Starting from -1, a first increment of 1 yields
        // 0, which paint still shows as unknown.
        if (increment > 0) {
            currentProgress += increment;
            repaint();
        }
    }
    
    /**
     * No repaint here; the cleared values appear on the next one.
     */
    public void resetProgress() {
        filesFound = 0;
        currentProgress = -1;
        totalProgress = 0;
    }
    
    public void incrementAdditional() {
        filesFound++;
        repaint();
    }
    
    public FilterProgressCanvas() {
        super();
        // setFullScreenMode exists only from MIDP 2.0, so it is called only when the profile list
        // lacks "MIDP-1".
        if (System.getProperty("microedition.profiles").indexOf("MIDP-1") < 0) {
            setFullScreenMode(true);
        }
        // Built after the mode request, so the width and height it reads are taken after that
        // request.
        screenBuffer = createScreenBuffer();
    }
}
