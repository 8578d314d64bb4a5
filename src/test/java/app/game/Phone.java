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

    /** A key held for one frame, as a tap on the phone's keypad. */
    public void press(int keyCode) {
        view.keyPressed(keyCode);
        frame();
        view.keyReleased(keyCode);
    }

    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
