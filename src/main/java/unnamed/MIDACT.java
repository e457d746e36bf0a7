/*
 * MIDlet entry point: on start it shows the GameScreen built with this MIDlet and starts that
 * screen's thread. Pausing does nothing, and destroyApp and exitApp both just signal destruction.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MIDACT extends MIDlet {
  public GameScreen screen = new GameScreen(this);

  protected final void startApp() throws MIDletStateChangeException {
    Display.getDisplay(this).setCurrent(this.screen);
    this.screen.startThread();
  }

  protected final void pauseApp() {}

  protected final void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

  protected final void exitApp() {
    notifyDestroyed();
  }

  public final void launchUrl(String url) {
    try {
      // The MIDlet exits only when the platform accepts the URL; a ConnectionNotFoundException
      // skips exitApp.
      platformRequest(url);
      exitApp();
    }
    catch (ConnectionNotFoundException e) {
      e.printStackTrace();
    }
  }
}
