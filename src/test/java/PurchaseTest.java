/*
 * Buys the game with two paid messages, then builds a new canvas to see that the stored count is
 * read back. storedCount reads the first byte of record 1 of the fighter_start store, which is
 * where ActivationThread writes the count. It returns -1 while no store or record exists. The
 * tests run in name order, and the second relies on the count that the first stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Paid purchase messages count up, are stored, and the limit starts a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
   @BeforeClass
   public static void launch() throws Exception {
      Phone.launch();
   }

   private static int storedCount() {
      try {
         RecordStore store = RecordStore.openRecordStore("fighter_start", false);
         int count = store.getRecord(1)[0];
         store.closeRecordStore();
         return count;
      } catch (RecordStoreException exception) {
         return -1;
      }
   }

   @Test
   public void a_paidMessagesCountUpToTheLimitThenLoadANewGame() throws Exception {
      GameCanvas canvas = Phone.canvas;
      // The SMS service stand-in answers unpaid; only this test code sets it to paid.
      org.microemu.cldc.sms.Connection.paid = true;
      // FIRE opens the start screen, state 100, and the left soft key sends the first message.
      Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
      Phone.waitUntil(() -> storedCount() == 1);
      assertEquals(1, canvas.startScreen.count);
      assertEquals(100, Phone.state());
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitUntil(() -> storedCount() == 2);
      // Reaching the limit of 2 starts a new game, which reaches state 14 with loadProgress 6 and
      // every image array filled.
      Phone.waitState(14);
      assertEquals(2, canvas.startScreen.count);
      assertEquals(6, Phone.get(canvas, "loadProgress"));
      for (String name : new String[]{"itemImages", "iconImages", "fighterImages"}) {
         for (Object image : (Object[])Phone.get(canvas, name)) {
            assertNotNull(name, image);
         }
      }
   }

   @Test
   public void b_launchWithTheStoredCountAtItsLimitGoesStraightToANewGame() throws Exception {
      // With the service now unpaid, a newly built canvas reads the stored count of 2, which is at
      // the limit. FIRE therefore skips the start screen and goes straight to state 14.
      org.microemu.cldc.sms.Connection.paid = false;
      GameCanvas relaunched = Phone.relaunchCanvas();
      assertEquals(2, relaunched.startScreen.count);
      relaunched.keyPressed(Phone.FIRE);
      Phone.waitUntil(() -> (Integer)Phone.get(relaunched, "state") == 14);
   }
}
