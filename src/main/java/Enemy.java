/**
 * One opponent slot. Poses and frames are driven by GameCanvas.
 */
public class Enemy {
   public int type;
   public int x;
   public int action;
   public int facing;
   public int power;
   public int hp;
   public int maxHp;
   public int damage;
   public int width;
   public int height;
   public int frames;
}
