/*
 * Launches the game and opens the about page, state 101. It then checks that the page's left soft
 * key makes the MIDlet leave and hand the download URL to the device. The message listener is
 * added before launch so that the emulator's URL notice is caught.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The about page's left soft key asks the phone to open the download URL, then exits. */
public class ExitTest {
   @Test
   public void aboutPageOpensTheDownloadUrlThenExits() throws Exception {
      List<String> messages = new CopyOnWriteArrayList<>();
      Message.addListener((level, title, text, failure) -> messages.add(text));
      GameCanvas canvas = Phone.launch();
      // LEFT from item 0 wraps to item 5.
      Phone.press(Phone.LEFT, Phone.FIRE);
      assertEquals(101, Phone.state());
      assertEquals("更多精彩游戏", ((String[])Phone.get(canvas, "helpLines"))[0]);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != KingoffMidlet.instance);
      Phone.waitUntil(() -> messages.contains("MIDlet requests that the device handle the following URL: http://localhost:8080/fighter.jar"));
   }
}
