/*
 * Viewer that shows one image at a time from a list of URLs, keeping three decoded slots:
 * previous, current and next. The first paint after construction or resetViewer starts a
 * background loader thread. The loader fills the current slot first, then next, then previous, and
 * sleeps when all three are filled. Left and right keys rotate the slots and the index under the
 * object lock and null the far slot so the loader refills it. Fire resets the viewer and runs the
 * exit action. Callers fill the list through the Vector returned by getImagesVector.
 */
package gui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImagesViewCanvas extends Canvas implements Runnable {
    // Цвета для вывода информации
    public static final int GUI_VIEW_BG_COLOR = 0xFFFFFF;
    public static final int GUI_VIEW_TEXT_COLOR = 0x000000;
    public static final int GUI_VIEW_ERROR_BG_COLOR = 0xFF0000;
    public static final int GUI_VIEW_ERROR_TEXT_COLOR = 0xFFFFFF;
    
    // Пауза фонового потока подкачки, мс
    public static final long GUI_VIEW_DAEMON_WAIT_TIME = 128;
    
    // Шрифт для вывода текста
    public static final Font GUI_VIEW_TEXT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    // Строки для отображения
    public static final String GUI_VIEW_STRING_WAIT = "Изображение #";
    public static final String GUI_VIEW_STRING_ERROR = "Ошибка!";
    public static final String GUI_VIEW_STRING_EMPTY = "Нет изображений";
    
    // Vector со списком URL изображений для просмотра
    private Vector imagesVector = new Vector();
    
    // Текущий индекс, изображения, которое видно на экране
    private int currentIndex = 0;
    
    // Флаг остановки фонового потока подкачки требуемого файла и Runnable функция выхода,
    // вызываемая при выходе из просмотра
    private volatile boolean stopRefresh = true;
    // The running loader thread; an older one stops and drops the image it was loading
    private volatile Thread loader;
    private Runnable exitAction;
    
    /**
     * Returns the live list, so items the caller adds are seen by paint and the loader; each
     * element's toString is used as the URL.
     */
    public Vector getImagesVector() {
        return imagesVector;
    }
    
    public void setExitAction(Runnable exitAction) {
        this.exitAction = exitAction;
    }
    
    // Три изображения: предыдущее, текущее и следующее
    private Image prevImage, currImage, nextImage;
    
    public void paint(Graphics gr) {
        // Starting the loader here means loading begins only once the canvas is actually painted.
        if (stopRefresh) {
            stopRefresh = false;
            loader = new Thread(this);
            loader.start();
        }
        int w = getWidth();
        int h = getHeight();
        gr.setColor(GUI_VIEW_BG_COLOR);
        gr.fillRect(0, 0, w, h);
        if (currImage != null) {
            // The image is centred; one larger than the screen gets negative offsets and its edges
            // are cut off.
            gr.drawImage(currImage, (w - currImage.getWidth()) / 2, (h - currImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            gr.setColor(GUI_VIEW_TEXT_COLOR);
            gr.setFont(GUI_VIEW_TEXT_FONT);
            // The info line shows the zero-based index and the pixel size.
            gr.drawString(new StringBuffer().append(currentIndex).append(". ").append(currImage.getWidth()).append("x").append(currImage.getHeight()).toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (imagesVector.size() == 0) {
            gr.setColor(GUI_VIEW_TEXT_COLOR);
            gr.setFont(GUI_VIEW_TEXT_FONT);
            gr.drawString(GUI_VIEW_STRING_EMPTY, (w - GUI_VIEW_TEXT_FONT.stringWidth(GUI_VIEW_STRING_EMPTY)) / 2, (h - GUI_VIEW_TEXT_FONT.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            gr.setColor(GUI_VIEW_TEXT_COLOR);
            gr.setFont(GUI_VIEW_TEXT_FONT);
            String str = new StringBuffer().append(GUI_VIEW_STRING_WAIT).append(currentIndex).toString();
            gr.drawString(str, (w - GUI_VIEW_TEXT_FONT.stringWidth(str)) / 2, (h - GUI_VIEW_TEXT_FONT.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    // Фоновая подзагрузка изображения из списка URL
    public void run() {
        // The loop runs until resetViewer sets stopRefresh; the next paint then starts a new
        // thread. A loaded image is kept only if no key press or reset has moved the slots meanwhile.
        while (!stopRefresh && loader == Thread.currentThread()) {
            // The index is captured before the slow load so the result can be checked afterwards;
            // key presses may change currentIndex meanwhile.
            int index = currentIndex;
            if (currentIndex < imagesVector.size() && currImage == null) {
                // Имеются непрорисованные файлы, а требуемый файл еще не загружен => необходимо его загрузить
                if (imagesVector.size() == 1 && prevImage != null) {
                    currImage = prevImage;
                } else if (imagesVector.size() == 1 && nextImage != null) {
                    currImage = nextImage;
                } else {
                    Image image = loadImage(index);
                    synchronized (this) {
                        // Under the lock shared with keyPressed and resetViewer, the image is kept
                        // only if the index is unchanged and this thread is still the loader.
                        if (index == currentIndex && loader == Thread.currentThread()) currImage = image;
                    }
                }
                // Only the current slot is on screen, so only this branch repaints.
                repaint();
            } else if (currentIndex < imagesVector.size() && nextImage == null) {
                // Имеются непрорисованные файлы, но файл, следующий за текущим, еще не загружен => необходимо его загрузить
                if (imagesVector.size() == 1 && currImage != null) {
                    nextImage = currImage;
                } else if (imagesVector.size() == 2 && prevImage != null) {
                    nextImage = prevImage;
                } else {
                    // Wraps around, so the next image after the last index is index 0.
                    Image image = loadImage((index + 1) % imagesVector.size());
                    synchronized (this) {
                        if (index == currentIndex && loader == Thread.currentThread()) nextImage = image;
                    }
                }
            } else if (currentIndex < imagesVector.size() && prevImage == null) {
                // Имеются непрорисованные файлы, но файл, предшествующий текущему, еще не загружен => необходимо его загрузить
                if (imagesVector.size() == 1 && currImage != null) {
                    prevImage = currImage;
                } else if (imagesVector.size() == 2 && nextImage != null) {
                    prevImage = nextImage;
                } else {
                    // Adding the size before subtracting keeps the value non-negative: index 0 of
                    // 5 gives (0+5-1)%5 = 4.
                    Image image = loadImage((index + imagesVector.size() - 1) % imagesVector.size());
                    synchronized (this) {
                        if (index == currentIndex && loader == Thread.currentThread()) prevImage = image;
                    }
                }
            } else {
                // Все файлы прорисованы или все необходимые уже загружены
                // => можно поспать
                try {
                    // Polls every 128 ms, picking up slots that key presses have nulled.
                    Thread.sleep(GUI_VIEW_DAEMON_WAIT_TIME);
                } catch (InterruptedException ie) {
                }
            }
        }
    }
    
    // Загрузка изображения по индексу
    private Image loadImage(int index) {
        String url = imagesVector.elementAt(index).toString();
        Image image = null;
        InputConnection connection = null;
        InputStream input = null;
        try {
            connection = (InputConnection)Connector.open(url);
            input = connection.openInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 1024-byte chunks until read returns -1 at end of stream.
            byte[] bytes = new byte[1024];
            int count;
            while ((count = input.read(bytes)) >= 0) {
                buffer.write(bytes, 0, count);
            }
            bytes = buffer.toByteArray();
            // Drops the stream buffer before decoding, so only the byte array stays referenced.
            buffer = null;
            image = Image.createImage(bytes, 0, bytes.length);
            /*
             * Если что-то пошло не так, формируется картинка
             * с сообщением об ошибке:
             */
        } catch (Exception e) {
            // Any exception from opening, reading or decoding yields a red picture with the error
            // text and 5-pixel padding. The slot is thereby filled, so the loader moves on instead
            // of retrying that URL.
            image = Image.createImage(GUI_VIEW_TEXT_FONT.stringWidth(GUI_VIEW_STRING_ERROR) + 10, GUI_VIEW_TEXT_FONT.getHeight() + 10);
            Graphics gr = image.getGraphics();
            gr.setColor(GUI_VIEW_ERROR_BG_COLOR);
            gr.fillRect(0, 0, image.getWidth(), image.getHeight());
            gr.setColor(GUI_VIEW_ERROR_TEXT_COLOR);
            gr.drawString(GUI_VIEW_STRING_ERROR, 5, 5, Graphics.TOP | Graphics.LEFT);
        } finally {
            // The stream is closed before the connection; close failures are ignored.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioe) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ioe) {
                }
            }
        }
        return image;
    }
    
    /**
     * Clearing loader makes a running thread's loop condition fail and its pending result be
     * dropped. The next paint starts a fresh loader from index 0.
     */
    public synchronized void resetViewer() {
        stopRefresh = true;
        loader = null;
        currImage = null;
        nextImage = null;
        prevImage = null;
        currentIndex = 0;
    }
    
    public synchronized void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.LEFT) {
            // With one image or none, left and right do nothing.
            if (imagesVector.size() > 1) {
                // The current image becomes next and previous becomes current; a null current
                // makes the loader fetch it first. Previous is nulled so the loader refills it.
                nextImage = currImage;
                currImage = prevImage;
                prevImage = null;
                // Wraps backward: from 0 of 3 to 2.
                currentIndex = (currentIndex + imagesVector.size() - 1) % imagesVector.size();
                repaint();
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (imagesVector.size() > 1) {
                prevImage = currImage;
                currImage = nextImage;
                nextImage = null;
                // Wraps forward: from 2 of 3 to 0.
                currentIndex = (currentIndex + 1) % imagesVector.size();
                repaint();
            }
        } else if (gameAction == Canvas.FIRE) {
            // Fire acts only when an exit action is set. The reset comes first, so returning to
            // the viewer later starts from the first image.
            if (exitAction != null) {
                resetViewer();
                exitAction.run();
            }
        }
    }

    
    public ImagesViewCanvas() {
        super();
        // Same MIDP 2.0 check as the progress canvas before requesting full-screen mode.
        if (System.getProperty("microedition.profiles").indexOf("MIDP-1") < 0) {
            setFullScreenMode(true);
        }
    }
}
