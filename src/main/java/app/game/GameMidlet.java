/*
 * Runs the game as a MIDlet: construction creates the GameView, initializes it and starts it on
 * its own thread, and the first startApp puts it on the display.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  public Display display;
  public GameView screen;
  // 1 = created, 2 = started, 0 = destroyed
  public byte state = 1;

  public GameMidlet() {
    display = Display.getDisplay(this);
    if (state == 1) {
      screen = new GameView(this);
      screen.init();
      new Thread(screen).start();
    }
  }

  public void startApp() {
    // Only the first start shows the view; later calls, such as a resume after pauseApp, find
    // state 2 and skip it.
    if (state == 1) {
      display.setCurrent(screen);
      state = 2;
    }
  }

  public void pauseApp() {
    screen.paused = true;
  }

  public void destroyApp(boolean unconditional) {
    state = 0;
  }
}
