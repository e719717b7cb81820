import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;

/**
 * Starts the game as the phone does, in MicroEmulator's headless launcher, whose display paints
 * the canvas once per game tick, and works it as a player would, with keys on the canvas.
 */
final class Phone {
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   static final int FIRE = -5;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;

   static GameCanvas canvas;

   static GameCanvas launch() throws Exception {
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "KingoffMidlet"});
      waitUntil(() -> KingoffMidlet.display != null && KingoffMidlet.display.getCurrent() instanceof GameCanvas);
      canvas = (GameCanvas)KingoffMidlet.display.getCurrent();
      return canvas;
   }

   /** A new canvas, built as the phone builds it at launch, beside the running one. */
   static GameCanvas relaunchCanvas() throws Exception {
      Constructor<GameCanvas> constructor = GameCanvas.class.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
   }

   static void press(int... keys) {
      for (int key : keys) {
         canvas.keyPressed(key);
         canvas.keyReleased(key);
      }
   }

   /** Holds a key down until the game shows it taken, then lets go. */
   static void hold(int key, BooleanSupplier taken) {
      canvas.keyPressed(key);
      waitUntil(taken);
      canvas.keyReleased(key);
   }

   /**
    * Faces the opponent off (see faceOff) with the player's power set, holds the key down from the
    * moment play resumes until the blow lands, and returns the opponent.
    */
   static Enemy strike(int key, int enemyHp, int power) {
      pause();
      Enemy enemy = faceOff(enemyHp);
      Player.power = power;
      canvas.keyPressed(key);
      resume();
      waitUntil(() -> enemy.hp != enemyHp);
      canvas.keyReleased(key);
      return enemy;
   }

   /** Buys the game as a player does, from the title menu's item 0, with the SMS service paid. */
   static void buyGame() {
      org.microemu.cldc.sms.Connection.paid = true;
      press(FIRE);
      for (int count = canvas.startScreen.count; count < canvas.startScreen.limit; ++count) {
         waitState(100);
         int sent = count + 1;
         press(LEFT_SOFT);
         waitUntil(() -> canvas.startScreen.count == sent);
      }
      waitState(14);
   }

   /** Starts the fight from fighter select, or from the next opponent once it asks, and waits out the countdown. */
   static void startFight() {
      waitUntil(() -> (Boolean)get(canvas, "selectingFighter") || (Integer)get(canvas, "introTimer") > 200);
      press(LEFT_SOFT);
      waitState(1);
      waitUntil(() -> (Boolean)get(canvas, "introDone"));
   }

   static Enemy enemy() {
      return ((Enemy[])get(canvas, "enemies"))[0];
   }

   /** Pauses the fight so that the test can place both fighters. */
   static void pause() {
      press(RIGHT_SOFT);
      waitUntil(() -> (Boolean)get(canvas, "paused"));
   }

   static void resume() {
      press(RIGHT_SOFT);
      waitUntil(() -> !(Boolean)get(canvas, "paused"));
   }

   /** While paused: the player at x 40 facing right, the opponent walking in place just in front. */
   static Enemy faceOff(int enemyHp) {
      Enemy enemy = enemy();
      Player.x = 40;
      Player.action = 0;
      enemy.x = 50;
      enemy.action = 2;
      enemy.frames = 1000;
      enemy.hp = enemyHp;
      set(canvas, "lastEnemyX", 50);
      return enemy;
   }

   static int state() {
      return (Integer)get(canvas, "state");
   }

   static void waitState(int state) {
      waitUntil(() -> state() == state);
   }

   /** A pixel of the phone's screen as last painted. */
   static int pixel(int x, int y) {
      EmulatorContext context = (EmulatorContext)get(MIDletBridge.getMicroEmulator(), "emulatorContext");
      MutableImage screen = ((NoUiDisplayComponent)context.getDisplayComponent()).getDisplayImage();
      int[] rgb = new int[]{-1};
      if (screen == null) {
         return -1;
      }
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   static void waitUntil(BooleanSupplier condition) {
      long deadline = System.currentTimeMillis() + 30000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > deadline) {
            throw new AssertionError("timed out");
         }
         try {
            Thread.sleep(5);
         } catch (InterruptedException exception) {
            throw new AssertionError(exception);
         }
      }
   }

   static Object get(Object target, String name) {
      try {
         return field(target, name).get(target instanceof Class ? null : target);
      } catch (ReflectiveOperationException exception) {
         throw new AssertionError(exception);
      }
   }

   static void set(Object target, String name, Object value) {
      try {
         field(target, name).set(target instanceof Class ? null : target, value);
      } catch (ReflectiveOperationException exception) {
         throw new AssertionError(exception);
      }
   }

   private static Field field(Object target, String name) throws NoSuchFieldException {
      Field field = (target instanceof Class ? (Class<?>)target : target.getClass()).getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }
}
