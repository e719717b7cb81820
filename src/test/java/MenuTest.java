/*
 * Works the title menu of an unbought game on one launch. It moves the cursor, opens the controls,
 * text and start pages, flips the toggles and refuses a purchase. Tests run in name order, and
 * each one ends at the title menu, state 11, ready for the next. menuIndex reads the static cursor
 * and checks it against menuCursorY, which sits 13 pixels higher for each item below 166.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu, its pages and toggle, and a refused purchase, each from the title menu on one launch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   @BeforeClass
   public static void launch() throws Exception {
      Phone.launch();
   }

   private static int menuIndex() {
      int index = (Integer)Phone.get(GameCanvas.class, "menuIndex");
      // Item 3, for example, puts the cursor at y 127, which is 166 minus 39.
      assertEquals(13 * index, 166 - (Integer)Phone.get(GameCanvas.class, "menuCursorY"));
      return index;
   }

   private static void pressAndExpect(int key, int... indexes) {
      for (int index : indexes) {
         Phone.press(key);
         assertEquals(index, menuIndex());
      }
   }

   @Test
   public void a_launchShowsTitleImageAndMenuStrip() {
      assertSame(GameCanvas.getInstance(true), KingoffMidlet.display.getCurrent());
      assertEquals(11, Phone.state());
      // Waits until a paint shows the expected colours at two points, one near the corner and one
      // in the menu strip.
      Phone.waitUntil(() -> Phone.pixel(5, 5) == 0x203060 && Phone.pixel(88, 195) == 0xe67814);
   }

   @Test
   public void b_arrowsStepThroughItemsSkippingTheUnchangedToggleAndResume() {
      // RIGHT steps 1, 2, 3, 5, 0. Item 4, the other toggle, is skipped while it is unchanged.
      // Item 6, the resume item reached from a paused fight in FightTest, is skipped here.
      pressAndExpect(Phone.RIGHT, 1, 2, 3, 5, 0);
      pressAndExpect(Phone.LEFT, 5, 3, 2, 1, 0);
   }

   @Test
   public void c_controlsPageScrollsAndReturns() {
      pressAndExpect(Phone.RIGHT, 1);
      Phone.press(Phone.FIRE);
      assertEquals(13, Phone.state());
      Phone.press(Phone.DOWN, Phone.DOWN);
      assertEquals(7, Phone.get(Phone.canvas, "helpY"));
      // UP moves helpY back by 4, from 7 to 11.
      Phone.press(Phone.UP);
      assertEquals(11, Phone.get(Phone.canvas, "helpY"));
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(11, Phone.state());
   }

   @Test
   public void d_textPageShowsTheHelpLinesAndReturns() {
      pressAndExpect(Phone.RIGHT, 2);
      // The text item opens with the left soft key, not FIRE, and enters state 12.
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(12, Phone.state());
      String[] lines = (String[])Phone.get(Phone.canvas, "helpLines");
      assertEquals("一对一格斗游戏", lines[0]);
      assertEquals("右软键返回", lines[lines.length - 1]);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(11, Phone.state());
   }

   @Test
   public void e_soundToggleFlipsAndMovesToTheOtherToggle() {
      pressAndExpect(Phone.RIGHT, 3);
      // FIRE on item 3 clears damageEnabled and moves the cursor to item 4, which the arrows now
      // visit. FIRE on item 4 sets the flag again.
      Phone.press(Phone.FIRE);
      assertFalse((Boolean)Phone.get(GameCanvas.class, "damageEnabled"));
      assertEquals(4, menuIndex());
      pressAndExpect(Phone.RIGHT, 5);
      pressAndExpect(Phone.LEFT, 4);
      Phone.press(Phone.FIRE);
      assertTrue((Boolean)Phone.get(GameCanvas.class, "damageEnabled"));
      pressAndExpect(Phone.LEFT, 2, 1, 0);
   }

   @Test
   public void f_startScreenShowsTheNoticeScrollsAndReturns() {
      Phone.press(Phone.FIRE);
      // FIRE on item 0 without a purchase opens the start screen, state 100, with count 0 against
      // limit 2. Its lines are wrapped to 171 pixels in the test font and end with the text of the
      // yichaTip.txt resource.
      assertEquals(100, Phone.state());
      UsageRecord record = Phone.canvas.startScreen;
      assertEquals(0, record.count);
      assertEquals(2, record.limit);
      assertEquals("本游戏需要激活后才能继续", record.lines[0]);
      Font font = Font.getFont(64, 1, 8);
      StringBuffer text = new StringBuffer();
      for (String line : record.lines) {
         assertTrue(line, font.stringWidth(line) <= 171);
         text.append(line);
      }
      assertTrue(text.toString().endsWith(ConfigReader.readText("yichaTip.txt")));
      // Holding DOWN raises textScrollY to at least 9, and holding UP then lowers it to -9 or
      // below.
      Phone.hold(Phone.DOWN, () -> (Integer)Phone.get(Phone.canvas, "textScrollY") >= 9);
      Phone.hold(Phone.UP, () -> (Integer)Phone.get(Phone.canvas, "textScrollY") <= -9);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitState(11);
   }

   @Test
   public void g_unpaidPurchaseReturnsToTheMenuWithTheCountUnchanged() throws Exception {
      // With the SMS service unpaid, the send fails and the title menu returns. No count is
      // stored, so the fighter_start record store was never created.
      Phone.press(Phone.FIRE);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitState(11);
      assertEquals(0, Phone.canvas.startScreen.count);
      try {
         RecordStore.openRecordStore("fighter_start", false);
         throw new AssertionError("a refused purchase stored a count");
      } catch (RecordStoreNotFoundException expected) {
      }
   }
}
