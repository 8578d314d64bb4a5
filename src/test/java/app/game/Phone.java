package app.game;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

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
    /** The game's own thread, which runs GameView.run. */
    private Thread game;

    public Phone() throws InterruptedException {
        this(true);
    }

    /** With drive false, the emulator keeps showing and painting the view at the game's pace. */
    public Phone(boolean drive) throws InterruptedException {
        Headless.main(new String[] {"--appclassloader", "system", "app.game.GameMidlet"});
        // The cast only succeeds if the MIDlet's class comes from the test's own class loader.
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        view = midlet.screen;
        // Resources are looked up through the calling thread's MIDlet, as on the game's threads.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
        image = Image.createImage(132, 176);
        if (drive) {
            takeOver();
        }
        // The game thread is recognised by its stack, so this waits until some thread is inside
        // GameView.run.
        waitFor(() -> (game = gameThread()) != null);
    }

    /**
     * The emulator starts the MIDlet, which shows the view and paints its first frames, before the
     * blank canvas takes over. Showing it queues the view's hide on the emulator's event thread, so
     * what is queued after that runs once the view is hidden and paused.
     */
    private void takeOver() throws InterruptedException {
        waitFor(() -> midlet.state == 2);
        final CountDownLatch hidden = new CountDownLatch(1);
        // Once the MIDlet is running, a blank canvas replaces the view, so the emulator stops
        // painting it.
        midlet.display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }

            protected void showNotify() {
                // callSerially queues behind the view's hide, so the latch opens only after the
                // view has been hidden.
                midlet.display.callSerially(hidden::countDown);
            }
        });
        waitFor(() -> hidden.getCount() == 0);
        // The hide left the view paused; clearing it lets the game thread run the frames this
        // class paints.
        view.paused = false;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 2000 polls of 5 ms give the 10 s named in the message.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("the emulator did not get there in 10 s");
        }
    }

    private static Thread gameThread() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement call : thread.getValue()) {
                // Any thread with GameView.run on its stack matches, and the first one found is
                // returned.
                if (call.getClassName().equals(GameView.class.getName()) && call.getMethodName().equals("run")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Ends the game as its own Quit does, and waits until its thread has destroyed the MIDlet and
     * its sound thread has stopped, so that the next boot's MIDlet is not the one destroyed. No one
     * paints the view any more, so frameDrawn is set for each frame that the game thread still
     * begins, until it has ended.
     */
    public void close() throws InterruptedException {
        midlet.state = 0;
        while (game.isAlive()) {
            // Set again on every 5 ms pass, so each frame the thread begins before it ends is
            // released.
            GameView.frameDrawn = true;
            game.join(5);
        }
        // Joined after the game thread, so the next boot does not run beside the old sound thread.
        midlet.screen.sndThread.join();
    }

    public void frame() {
        // One call paints one frame into the 132x176 off-screen image, and the game thread waits
        // for each one.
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
        // After the loop only lastScreen is checked, so the right screen still passes if phase
        // never reached 7.
        if (view.lastScreen != screen) {
            throw new AssertionError("screen " + view.screen + " instead of " + screen);
        }
    }

    /** Plays frames until the menu on screen has slid in and takes keys. */
    public void ready() {
        // At most 100 frames, and it returns without failing if the menu never settles.
        for (int i = 0; i < 100 && view.transition != 1; i++) {
            frame();
        }
    }

    /** Moves the cursor of the menu on screen down to the item and selects it. */
    public void choose(int item) {
        ready();
        // The cursor is moved only downward with 8, at most ten presses.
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

    /** From the start to the level select of save slot 0, with the given levels open. */
    public void toLevelSelect(int unlockedLevel) {
        toMainMenu(0);
        mainMenuToLevelSelect(unlockedLevel);
    }

    /** From the main menu to the level select of save slot 0, with the given levels open. */
    public void mainMenuToLevelSelect(int unlockedLevel) {
        choose(0);
        until(13);
        choose(0);
        until(17);
        ready();
        press(42);
        until(19);
        // Set right after the select shows; 12 frames then let it redraw with those levels open.
        view.unlockedLevel = (byte) unlockedLevel;
        frames(12);
    }

    /** From the level select, starts the level under the cursor and waits out its countdown. */
    public void startLevel(int level) {
        ready();
        // The cursor steps on with 6 until it rests on the level's index.
        while (view.cursor != level - 1) {
            press(54);
        }
        press(53);
        until(0);
        // Waits at most 100 frames for both the load and the end of the countdown (bit 0x20).
        for (int i = 0; i < 100 && (view.levelLoaded == 0 || (view.playerState & 0x20) == 0); i++) {
            frame();
        }
    }

    /** Holds the keys of the bits: 1 for 6 (right), 2 for 5 (attack), 4 for 3 (jump right). */
    private void hold(int keys) {
        int[] codes = {54, 53, 51};
        // Keys share direction bits, so all are let go before the wanted ones go down again.
        for (int i = 0; i < codes.length && keys != held; i++) {
            if ((held & (1 << i)) != 0) {
                view.keyReleased(codes[i]);
            }
        }
        // Both loops stop at once when keys already equals held, so an unchanged hold sends no key
        // events.
        for (int i = 0; i < codes.length && keys != held; i++) {
            if ((keys & (1 << i)) != 0) {
                view.keyPressed(codes[i]);
            }
        }
        held = keys;
    }

    private int held;

    /**
     * Plays the level on screen as a player would: walks right attacking, jumps when something
     * stops the walk, stands on a switch until the companion is past what it drives, and closes
     * each level message. Returns when the level is left; fails if that takes more frames.
     */
    public void playLevel(int maxFrames) {
        playUntil(() -> view.screen != 0 && view.screen != 18, maxFrames);
    }

    /** Plays the level as playLevel does until the condition holds; fails if it never does. */
    public void playUntil(BooleanSupplier done, int maxFrames) {
        int lastX = -1;
        int jump = 0;
        int i = 0;
        for (; i < maxFrames && (view.screen == 0 || view.screen == 18) && !done.getAsBoolean(); i++) {
            if (view.screen == 18) {
                hold(0);
                // A popup with neither a message nor game over ends the play at once, without the
                // done check.
                if (view.pendingMessage == 0 && view.gameOver == 0) {
                    return;
                }
                press(53);
                continue;
            }
            int x = view.actorPos[0];
            boolean wait = false;
            for (int k = 0; k < view.objCount; k++) {
                int target = view.objData[k * 8 + 1];
                // A switch (type 28) whose entry 0 reads 1 keeps the player waiting while its
                // target is not a lift (27) and the companion is under 72 px past the target.
                if (view.objData[k * 8 + 2] == 28 && view.objData[k * 8] == 1 && view.objData[target * 8 + 2] != 27
                        && view.actorPos[2] < view.objX[target] + 72) {
                    wait = true;
                }
            }
            // After a stall, 3 is held for six frames, the one that sets jump to 8 and five while
            // it counts down past 2, then 6 alone for three.
            if (jump > 0) {
                jump--;
                hold(jump > 2 ? 4 : 1);
            } else if (wait) {
                hold(0);
            } else if (x == lastX && (held & 1) != 0) {
                jump = 8;
                hold(4);
            } else {
                // Bits 1 and 2 hold 6 and 5, walking right while attacking.
                hold(3);
            }
            lastX = x;
            frame();
        }
        hold(0);
        if (!done.getAsBoolean()) {
            throw new AssertionError("not reached in " + i + " frames, on screen " + view.screen);
        }
    }

    public String text(int textId) {
        return view.getText(textId).toString();
    }

    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so pixels compare with the 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }
}
