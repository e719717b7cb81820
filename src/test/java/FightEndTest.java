/*
 * Plays one bought game, with the tests run in name order. The first test knocks out each opponent
 * until the game is won, and the second loses a fight with no life left. knockOut lands a FIRE
 * blow on an opponent left at 1 hp and waits for the fight, state 1, to end. State 4 follows a won
 * fight and state 3 a lost one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Knock-outs lead through the stages to the game won; a death with no lives to the game lost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightEndTest {
   @BeforeClass
   public static void buy() throws Exception {
      Phone.launch();
      Phone.buyGame();
   }

   private static void knockOut() {
      Phone.strike(Phone.FIRE, 1, 0);
      Phone.waitUntil(() -> Phone.state() != 1);
   }

   @Test
   public void a_knockOutsClearTheStagesThenTheGameIsWon() {
      Phone.startFight();
      assertEquals(2, Phone.get(Phone.canvas, "stage"));
      knockOut();
      // After a win the next opponent waits at state 14, type 3 at stage 3 with full hp, without
      // going back to fighter select.
      assertEquals(4, Phone.state());
      Phone.waitState(14);
      assertFalse((Boolean)Phone.get(Phone.canvas, "selectingFighter"));
      assertEquals(3, Phone.get(Phone.canvas, "stage"));
      assertEquals(3, Phone.enemy().type);
      assertEquals(100, Phone.enemy().hp);
      Phone.startFight();
      knockOut();
      // Winning the stage 3 fight gives state 2 and then the title menu.
      assertEquals(2, Phone.state());
      Phone.waitState(11);
   }

   @Test
   public void b_deathWithNoLivesLeftLosesTheGame() {
      // The first test ended at the title menu, and FIRE on item 0 goes to state 14 because the
      // game is bought.
      Phone.press(Phone.FIRE);
      Phone.waitState(14);
      Phone.startFight();
      Phone.pause();
      Enemy enemy = Phone.faceOff(100);
      // With the opponent set to action 1 and the player at 1 hp, the fight ends with lives at 0
      // and state 3, then the title menu with gameOverPending set.
      enemy.action = 1;
      Player.hp = 1;
      Phone.resume();
      Phone.waitUntil(() -> Phone.state() != 1);
      assertEquals(0, Player.lives);
      assertEquals(3, Phone.state());
      Phone.waitState(11);
      assertTrue((Boolean)Phone.get(Phone.canvas, "gameOverPending"));
   }
}
