import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Sends the purchase message. Sent, the count grows by one and is stored, and at its limit a new
 * game starts; refused, the title menu returns.
 */
public class ActivationThread extends Thread {
   private GameCanvas canvas;

   public ActivationThread(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public void run() {
      UsageRecord record = this.canvas.startScreen;
      if (GameCanvas.sendMessage(this.canvas, this.canvas.gameKey, this.canvas.gameCode)) {
         ++record.count;

         try {
            RecordStore store = RecordStore.openRecordStore(record.storeName, true);
            byte[] data = new byte[]{record.count};
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, 1);
            } else {
               store.setRecord(1, data, 0, 1);
            }

            store.closeRecordStore();
         } catch (RecordStoreException exception) {
            exception.printStackTrace();
         }

         if (record.count >= record.limit) {
            GameCanvas.clearGameOverPending(this.canvas, false);
            GameCanvas.startNewGame(this.canvas);
            GameCanvas.clearTitleImage(this.canvas, null);
         }
      } else {
         GameCanvas.showMenu(this.canvas, 11);
      }
   }
}
