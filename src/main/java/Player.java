/**
 * The player's fighter, held in static fields. Creating a Player is a respawn: it puts the fighter
 * back fresh on the floor line at the left. Lives and damages are kept.
 */
public class Player {
   public static int lives;
   public static int action;
   public static int frames;
   public static int hp;
   public static int x;
   public static int y;
   public static int facing;
   public static int height;
   public static int width;
   public static int power;
   public static int invincibleTicks;
   public static int punchDamage;
   public static int kickDamage;
   public static int cooldown;
   public static int velocityY;
   public static int comboCount;
   public static boolean hitting;

   public Player() {
      hp = 100;
      x = 20;
      y = 195;
      facing = 1;
      action = 0;
      frames = 0;
      velocityY = 0;
      cooldown = 0;
      power = 0;
      comboCount = 0;
      hitting = false;
   }
}
