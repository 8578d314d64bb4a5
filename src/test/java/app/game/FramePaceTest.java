package app.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game thread's pace, with the emulator painting the view as it does for a player. */
public class FramePaceTest {
    @Test
    public void menusRunAtTheFortyMillisecondDelayThatPaintChose() throws Exception {
        Phone phone = new Phone(false);
        GameView view = phone.view;
        // Waits until screen 1 takes keys (phase 7), so the measured second starts after the
        // loader.
        while (view.screen != 1 || view.phase != 7) {
            Thread.sleep(5);
        }
        int ticks = view.tickCount;
        Thread.sleep(1000);
        // At 40 ms a frame one second gives 25 ticks; 18 leaves room for a slow emulator.
        int frames = view.tickCount - ticks;
        phone.close();
        // 40 ms a frame makes 25 a second; the old fixed 100 ms made 10.
        assertTrue(frames + " frames in a second", frames >= 18);
    }
}
