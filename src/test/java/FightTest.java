/*
 * Takes one bought game through fighter select, the fight's keys and opponent, damage, pause,
 * restart and time-out. Each test starts where the one before it stopped, so the fixed name order
 * matters. The helpers pause play, place both fighters through Player's statics and the Enemy
 * slot, and then resume, so that each rule is tested from a known stance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighter select, the fight, pause and resume, and the fight rules they rest on, begun behind a paid purchase. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
   @BeforeClass
   public static void buy() throws Exception {
      Phone.launch();
      Phone.buyGame();
   }

   private static int fighter() {
      return (Integer)Phone.get(Phone.canvas, "fighterType");
   }

   /** Presses a key until the player takes the action it gives, then lets go and waits till idle. */
   private static void act(int key, int action) {
      Phone.hold(key, () -> Player.action == action);
      // y 195 is the floor line set by Player's constructor, so any jump has landed before the
      // next key is tried.
      Phone.waitUntil(() -> Player.action == 0 && Player.y == 195);
   }

   /** While paused: the opponent idles far off, out of reach, and the player stands at x 20. */
   private static Enemy standOff() {
      Enemy enemy = Phone.enemy();
      enemy.x = 150;
      enemy.action = 0;
      enemy.frames = 100000;
      Player.x = 20;
      Player.action = 0;
      return enemy;
   }

   /** The same fight from fighter select, with the given fighter. */
   private static void restartWith(int fighterType) {
      // Restarting keeps the same canvas, as checked through getInstance(false).
      assertSame(Phone.canvas, GameCanvas.getInstance(false));
      Phone.waitState(14);
      // RIGHT moves fighter 1 to 2 and fighter 3 to 1, as test a shows.
      while (fighter() != fighterType) {
         Phone.press(Phone.RIGHT);
      }
      Phone.startFight();
   }

   @Test
   public void a_fighterSelectCyclesThreeFightersAndStartsTheFight() {
      assertTrue((Boolean)Phone.get(Phone.canvas, "selectingFighter"));
      assertEquals(1, fighter());
      // Traced from fighter 1: UP gives 3, LEFT 2, DOWN 3, RIGHT 1, RIGHT 2. So UP and LEFT step
      // down with wrap, and DOWN and RIGHT step up with wrap.
      int[] keys = {Phone.UP, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT};
      int[] fighters = {3, 2, 3, 1, 2};
      for (int index = 0; index < keys.length; ++index) {
         Phone.press(keys[index]);
         assertEquals(fighters[index], fighter());
      }
      // LEFT takes fighter 2 back to fighter 1 before the fight starts.
      Phone.press(Phone.LEFT);
      Phone.startFight();
      assertEquals(1, Phone.state());
      assertEquals(120, Phone.get(Phone.canvas, "introTimer"));
   }

   @Test
   public void b_afterTheCountdownTheKeysActTheOpponentActsAndTheClockRuns() {
      Enemy enemy = Phone.enemy();
      int enemyX = enemy.x;
      // The opponent moving or acting, and timeLeft falling below 60, show the fight running with
      // no key pressed.
      Phone.waitUntil(() -> enemy.x != enemyX || enemy.action != 0);
      Phone.waitUntil(() -> (Integer)Phone.get(Phone.canvas, "timeLeft") < 60);
      Phone.pause();
      standOff();
      Phone.resume();
      // Power 30 is exactly what the key 35 special costs, as test d shows. Each pair is a key
      // code and the action it must start. Digit keys and arrows pair up: 50 and UP give 3, 53 and
      // FIRE give 1, 56 and DOWN give 14.
      Player.power = 30;
      int[][] actions = {{50, 3}, {-1, 3}, {49, 10}, {51, 11}, {53, 1}, {-5, 1}, {42, 13}, {35, 9}, {56, 14}, {-2, 14}};
      for (int[] keyAndAction : actions) {
         act(keyAndAction[0], keyAndAction[1]);
      }
      assertEquals(0, Player.power);
      // Digit 6 and RIGHT, then digit 4 and LEFT, each start action 2 and change x.
      for (int key : new int[]{54, -4, 52, -3}) {
         int x = Player.x;
         Phone.hold(key, () -> Player.action == 2 && Player.x != x);
         Phone.waitUntil(() -> Player.action == 0);
      }
   }

   @Test
   public void c_aPunchTakesPunchDamage() {
      // A blow from FIRE takes the opponent from 100 hp down to 92.
      assertEquals(100 - 8, Phone.strike(Phone.FIRE, 100, 0).hp);
   }

   @Test
   public void d_aSpecialTakesKickDamageAndSpendsPower() {
      // Key 35 with 40 power takes 13 hp and leaves 10 power, so this special costs 30.
      assertEquals(100 - 13, Phone.strike(35, 100, 40).hp);
      assertEquals(10, Player.power);
   }

   @Test
   public void e_pauseHideAndLeaveForTheMenuThenResume() {
      Phone.pause();
      int timeLeft = (Integer)Phone.get(Phone.canvas, "timeLeft");
      // While paused, animFrame keeps cycling, seen at 39 and then 1, but timeLeft does not
      // change.
      Phone.waitUntil(() -> (Integer)Phone.get(Phone.canvas, "animFrame") == 39);
      Phone.waitUntil(() -> (Integer)Phone.get(Phone.canvas, "animFrame") == 1);
      assertEquals(timeLeft, Phone.get(Phone.canvas, "timeLeft"));
      Phone.resume();
      Phone.canvas.keyPressed(Phone.RIGHT);
      // Showing another screen, like a call, must pause the fight and clear the held RIGHT.
      KingoffMidlet.display.setCurrent(new Form("call"));
      Phone.waitUntil(() -> (Boolean)Phone.get(Phone.canvas, "paused"));
      assertFalse((Boolean)Phone.get(Phone.canvas, "rightPressed"));
      // A key pressed while the canvas is hidden is also cleared when it returns, and its return
      // resumes the fight.
      Phone.canvas.keyPressed(Phone.RIGHT);
      KingoffMidlet.display.setCurrent(Phone.canvas);
      Phone.waitUntil(() -> !(Boolean)Phone.get(Phone.canvas, "paused"));
      assertFalse((Boolean)Phone.get(Phone.canvas, "rightPressed"));
      // The left soft key while paused leaves for the title menu. There, LEFT from item 0 reaches
      // item 6, and FIRE on item 6 resumes the fight, state 1.
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitState(11);
      Phone.press(Phone.LEFT);
      assertEquals(6, Phone.get(GameCanvas.class, "menuIndex"));
      Phone.press(Phone.FIRE);
      assertEquals(1, Phone.state());
   }

   @Test
   public void f_restartPutsANewGameOnTheSameCanvas() {
      Player.hp = 30;
      // The lowered hp values show that the fresh fight puts both fighters back at 100.
      Phone.enemy().hp = 20;
      restartWith(1);
      assertEquals(100, Player.hp);
      assertEquals(100, Phone.enemy().hp);
   }

   @Test
   public void g_aStageIsSkippedWhenTheFighterIsItsOpponent() {
      // With fighter 1, stage 2 is against opponent type 2. With fighter 2 that pairing is
      // dropped, and the fight is at stage 1 against type 1.
      assertEquals(2, Phone.get(Phone.canvas, "stage"));
      assertEquals(2, Phone.enemy().type);
      restartWith(2);
      assertEquals(1, Phone.get(Phone.canvas, "stage"));
      assertEquals(1, Phone.enemy().type);
   }

   /** On time-out the player wins only with more hp than the opponent; a tie is lost. */
   private static void timeOut(int playerHp, int enemyHp) {
      Phone.pause();
      standOff().hp = enemyHp;
      Player.hp = playerHp;
      // timeLeft at 0, set while paused, ends the fight by the time-out rule as soon as play
      // resumes.
      Phone.set(Phone.canvas, "timeLeft", 0);
      Phone.resume();
      Phone.waitUntil(() -> Phone.state() != 1);
   }

   @Test
   public void h_timeOutGoesToTheFighterWithMoreHp() {
      // 40 against 40 is a tie and ends in state 3, a loss. 41 against 40 ends in state 4, a win.
      timeOut(40, 40);
      assertEquals(3, Phone.state());
      Phone.waitState(11);
      restartWith(1);
      timeOut(41, 40);
      assertEquals(4, Phone.state());
   }
}
