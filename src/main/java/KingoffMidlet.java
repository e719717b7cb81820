import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the game's one canvas full screen.
 */
public class KingoffMidlet extends MIDlet {
   static KingoffMidlet instance;
   static Display display;

   protected void startApp() {
      instance = this;
      display = Display.getDisplay(this);
      display.setCurrent(GameCanvas.getInstance(true));
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
