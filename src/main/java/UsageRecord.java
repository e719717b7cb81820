/**
 * The start screen's lines and the stored purchase count, kept as the first byte of record 1 of
 * the record store storeName.
 */
public class UsageRecord {
   String storeName;
   byte count;
   byte limit;
   int state;
   String[] lines;

   public UsageRecord(String storeName, byte limit, int state, String[] lines) {
      this.storeName = storeName;
      this.limit = limit;
      this.state = state;
      this.lines = lines;
   }
}
