package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real GameMidlet in MicroEmulator's headless mode, with record stores in memory, and
 * plays its GameView frame by frame. A blank canvas is made current, so that the emulator's own
 * repaints go to it and only this class calls GameView.paint; the game thread then waits on each
 * frame that this class draws.
 */
public class Phone {
    public GameMidlet midlet;
    public GameView view;
    public Image image;

    public Phone() throws InterruptedException {
        Headless.main(new String[] {"--appclassloader", "system", "app.game.GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        view = midlet.screen;
        // Resources are looked up through the calling thread's MIDlet, as on the game's threads.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
        final boolean[] shown = new boolean[1];
        midlet.display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }

            protected void showNotify() {
                shown[0] = true;
            }
        });
        // The emulator shows the blank canvas, then hides the view, which pauses it.
        while (!shown[0] || !view.paused) {
            Thread.sleep(5);
        }
        Thread.sleep(50);
        view.paused = false;
        image = Image.createImage(132, 176);
    }

    public void close() {
        midlet.state = 0;
    }

    public void frame() {
        view.paint(image.getGraphics());
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A tap on the phone's keypad: the key is down for a frame and up for the next. */
    public void press(int keyCode) {
        view.keyPressed(keyCode);
        frame();
        view.keyReleased(keyCode);
        frame();
    }

    /** Plays frames until the given screen shows, and fails if it does not come. */
    public void until(int screen) {
        // A screen takes keys from its first frame on, once lastScreen has caught up.
        for (int i = 0; i < 600 && (view.lastScreen != screen || view.phase != 7); i++) {
            frame();
        }
        if (view.lastScreen != screen) {
            throw new AssertionError("screen " + view.screen + " instead of " + screen);
        }
    }

    /** Plays frames until the menu on screen has slid in and takes keys. */
    public void ready() {
        for (int i = 0; i < 100 && view.transition != 1; i++) {
            frame();
        }
    }

    /** Moves the cursor of the menu on screen down to the item and selects it. */
    public void choose(int item) {
        ready();
        for (int i = 0; i < 10 && view.cursor != item; i++) {
            press(56);
        }
        press(53);
    }

    /** From the start to the main menu, picking the language on the way. */
    public void toMainMenu(int language) {
        until(2);
        press(53);
        until(11);
        choose(language);
        until(3);
        ready();
    }

    public String text(int textId) {
        return view.getText(textId).toString();
    }

    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
