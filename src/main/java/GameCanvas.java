/*
 * Runs a one-screen fighting game on a fixed 176 by 220 canvas: title menu, text screens, loading,
 * fighter choice, timed rounds and stage changes. The single instance from getInstance starts its
 * own thread. run loops forever, advances the phase held in the integer state, sleeps about 20 ms
 * and forces a paint with repaint and serviceRepaints, so logic and drawing alternate once per
 * loop. Key events mostly set boolean flags that run and paint consume. Fight data sits in
 * Player's static fields and the enemies array. paint also changes that data: it moves sprites and
 * projectiles, adjusts power and adds score.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so the constructor can run the game loop on a thread over this same object,
 * and is handed to MessageSender as its callback object. The only shown link between the two is
 * callbackFlag, which setCallbackFlag writes and sendMessage returns.
 */
public final class GameCanvas extends Canvas implements SendCallback, Runnable {
   /**
    * Built once in the constructor with this canvas; sendMessage is the only code here that uses
    * it.
    */
   private MessageSender messageSender;
   /**
    * Holds the single canvas. getInstance creates it lazily and is synchronized, so two callers
    * cannot build two canvases, each of which would start its own game thread.
    */
   private static GameCanvas instance;
   /**
    * Phase code shared by run, paint and keyPressed: 1 fight, 2 game won, 3 game lost, 4 stage
    * cleared, 10 loading images, 11 title menu, 12 text from helpLines, 13 controls list, 14
    * fighter choice or pre-round screen, 100 and 101 text screens driven by soft keys. keyPressed
    * turns keys into flags for every value below 11 and handles the menu and text screens itself,
    * so a new fight phase has to use a number below 11 to receive game keys.
    */
   private int state;
   /**
    * Input flags written by keyPressed and cleared by keyReleased, showNotify, hideNotify and
    * clearInputs. Readers that act on a one-shot action clear the flag themselves, so one press
    * acts once even while the key is still held. These are jump, fire and special in run, and
    * select and back in paint.
    */
   private boolean selectPressed;
   private boolean backPressed;
   private boolean jumpPressed;
   private boolean downPressed;
   private boolean leftPressed;
   private boolean rightPressed;
   private boolean firePressed;
   private boolean zeroPressed;
   private boolean leftJumpPressed;
   private int selectKeyCode = -6;
   private int backKeyCode = -7;
   /**
    * Started in the constructor; run has no exit condition, so nothing here ends the loop.
    */
   private Thread gameThread;
   /**
    * Set to 176 and 220 in the constructor and used for almost all layout and bounds; only the
    * loading bar and the title clip read getWidth and getHeight.
    */
   private int screenWidth;
   private int screenHeight;
   /**
    * Fighter and enemy poses, 21 slots filled from c0-c6, b0-b6 and d0-d6 while loading. A pose
    * for a character of type t is read at (t - 1) * 7 + offset. The offsets are 0 and 2 for
    * walking, 2 for standing, 1 for a hit reaction, 3 for knockdown and death, 4 for attacks, 5
    * for specials and 6 for jumps and crouching. Example: type 2 standing reads slot 9.
    */
   private Image[] fighterImages;
   /**
    * Four small icons loaded from /i0 to /i3; the HUD picks the player's by fighterType and the
    * opponent's by enemy type. resetGame also checks whether iconImages[1] is loaded to tell
    * whether the loading phase has already run.
    */
   private Image[] iconImages;
   private Image backImage;
   private Image bloodImage;
   /**
    * Eight item images from /item0 to /item7. Index 0 blinks as a prompt on the choice screen, 1
    * is the player's projectile, 4 and 5 are thrown by specials, and 7 is the banner on the choice
    * screen. Indexes from 1 upward also serve as markers, placed at 35 + 33 * (index - 1).
    */
   private Image[] itemImages;
   /**
    * Incremented once per run loop and never reset, so it drives blinking through modulo tests. %
    * 10 == 1 shows the prompt one frame in ten; % 6 / 3 == 0 shows a dying fighter three frames
    * out of six.
    */
   private int frameCounter;
   /**
    * Set in the constructor; paint combines it with frameCounter % 6 > 3 to clear guarded on two
    * frames of every six.
    */
   private boolean showHint;
   /**
    * Current stage: 1 at reset, raised by one each time state 4 finishes, and also raised by one
    * at the fight intro when the chosen fighterType equals it. 999 is a special value: it changes
    * the facing rules, keeps bonusTicks counting and hides the defeated enemy on the clear screen.
    */
   private int stage;
   /**
    * The constructor makes one Enemy, but every loop walks the whole array, and spawnEnemy fills
    * the first slot whose type is 0, so type 0 marks a free slot.
    */
   private Enemy[] enemies;
   /**
    * Enemy choices use (nextInt() >>> 1) % n. The unsigned shift makes the value non-negative, so
    * the result is always in 0 to n - 1.
    */
   private Random random;
   /**
    * Index of the enemy whose icon and bars the HUD shows; set whenever an enemy is hit. It starts
    * at 0, which with one enemy is the only slot.
    */
   private int targetIndex;
   private Font smallFont;
   private int[] pairA = new int[]{0, 1};
   private int[] pairB = new int[]{0, 1};
   /**
    * Toggled by the back key during a fight and forced on by hideNotify. While it is set, run
    * skips all fight logic, but paint still draws the frame and a banner.
    */
   private boolean paused;
   /**
    * Countdowns in run loops. failDelay and winDelay hold the loss and win banners for 100 loops
    * before the menu returns. stageClearDelay holds the stage-clear screen for 200 loops, with
    * paint changing the picture at 140 and 80.
    */
   private int failDelay;
   private int winDelay;
   private int stageClearDelay;
   private boolean specialPressed;
   private boolean frontAttackPressed;
   private boolean blinkToggle;
   private boolean rightJumpPressed;
   /**
    * Horizontal and vertical reach for the melee test, recomputed for each enemy on each loop: 60
    * px when the player faces right and 120 px when facing left. A special widens them to 400 by
    * 80; otherwise the vertical reach is 30.
    */
   private int hitRangeX;
   /**
    * Reset to 0 in each fight loop and raised when a finished game hands over to the menu; states
    * 2 and 3 only switch to the menu while it is 0 or less.
    */
   private int transitionCount;
   private boolean idleFlag = false;
   /**
    * The player's projectile. While projectileActive is set, paint moves it 4 px per frame toward
    * projectileLeft's side and drops it once x leaves -50 to 230. run tests it against each enemy
    * and clears projectileActive on a hit. The coordinates return to 0 whenever it is inactive.
    */
   private boolean projectileActive;
   private int projectileX;
   private int projectileY;
   private boolean spareFlag = false;
   private boolean projectileLeft;
   /**
    * Last enemy knocked down by the projectile; an idle enemy at this index clears guarded.
    */
   private int hitEnemyIndex;
   /**
    * Set by the close-range punch test while the enemy is knocked down. While it is set and
    * comboCount is 12 or more, a fire press leaves the player standing instead of starting action
    * 5.
    */
   private boolean guarded = false;
   private int hitRangeY;
   private int scrollOffset;
   /**
    * Frame counter for intros. In the fight it runs the 3-2-1 countdown over the first 120 painted
    * frames. On the pre-round screen it times the opponent marker (150 frames) and the prompt
    * (after 200). It is reset to 0 whenever a round or stage change begins.
    */
   private int introTimer;
   /**
    * Floating effect: paint draws it while effectY is above 0 and moves it by effectDelta on each
    * painted frame.
    */
   private int effectX;
   private int effectY;
   private static int[] effectDelta = new int[2];
   private boolean effectShown = false;
   private int effectLastFrame;
   /**
    * Recorded while the enemy plays its death action, so the stage-clear screen can redraw the
    * beaten enemy where and how it fell after the enemy slot has been cleared.
    */
   private boolean enemyFacingLeft;
   /**
    * X of the last enemy run processed, updated after the facing tests. Player and enemy facing in
    * a loop are therefore decided from where the enemy stood one loop earlier.
    */
   private int lastEnemyX;
   /**
    * Durations in run loops for actions started by the idle branch: a punch lasts 9, a jump 19, a
    * special 25 and a dash 10. jumpSpeed is the upward start speed. In a 19-loop jump the speeds
    * run from -9 up to 9 and sum to 0, so the fighter lands back on its starting y after rising 45
    * px.
    */
   private int attackFrames = 9;
   private int jumpFrames = 19;
   private int jumpSpeed = 10;
   private int specialFrames = 25;
   private int frontAttackFrames = 10;
   /**
    * False from the start of each round until the 120-frame countdown ends. While it is false,
    * paint keeps repositioning player and enemy each frame and run does not tick the clock.
    */
   private boolean introDone = false;
   /**
    * Pixel offsets for the HUD: bars and the enemy icon are drawn at fixed base positions plus
    * these values. With healthBarX -25 and healthBarY -2, the player's health frame sits at 3, 18.
    */
   private int healthBarX = -25;
   private int healthBarY = -2;
   private int enemyBarX = -5;
   private int enemyBarY = -2;
   private int extraBarX = 0;
   private int extraBarY = 0;
   private int enemyIconX = 7;
   private int enemyIconY = -3;
   /**
    * timerTicks counts down by one per loop while above 1; once it is 1, timerFlag is cleared on
    * every loop.
    */
   private boolean timerFlag = false;
   private int timerTicks;
   private int specialX;
   private int specialY;
   /**
    * Counts loops while stage is 999; an enemy death there ends the stage only on the loop where
    * it equals exactly 1000.
    */
   private int bonusTicks;
   /**
    * Raised inside paint: 100 at the end of an enemy's reeling, 200 two loops into a knockdown and
    * 200 as it dies. resetGame sets it to 0.
    */
   private int score;
   /**
    * Strip of ten digit glyphs of equal width; digit d starts at d * width / 10, which the clock
    * drawing relies on.
    */
   private Image scoreDigits;
   private Image scoreImage2;
   private Image planeImage;
   /**
    * Player action code for crouching. run keeps the action while down is held, and a crouching
    * player is not hit by enemy specials.
    */
   private int crouchState = 14;
   /**
    * Set when the player loses a life. On the next fight loop the processed enemy is restored to
    * 100 hp and the flag cleared, so the replayed round starts with a full-health opponent.
    */
   private boolean healEnemy = false;
   /**
    * Successful image-loading passes. The bar in state 10 shows 20 px per pass, and the sixth pass
    * moves on to fighter choice.
    */
   private int loadProgress = 0;
   private int deathX;
   /**
    * Whether enemy hits reduce Player.hp. Menu entries 3 and 4 set it to false and true, and menu
    * navigation skips whichever of those two entries is already in force. paint copies it into
    * lastDamageEnabled.
    */
   private boolean lastDamageEnabled = true;
   private static boolean damageEnabled = true;
   private int titleTicks = 0;
   private Image titleImage;
   /**
    * menuIndex is the selected entry and menuCursorY its row. Rows run from 166 for entry 0 up to
    * 88 for entry 6 in steps of 13, so entry 3 is row 127 and entry 4 row 114.
    */
   private static int menuIndex;
   private int menuOffset;
   private static int menuCursorY;
   private String[] menuItems;
   /**
    * Set true only when the player leaves a running fight with the select key, and false again
    * when a game is won or lost. While it is true, the menu offers its seventh entry to resume and
    * the back key returns to the fight.
    */
   private static boolean fullVersion;
   private Image upImage;
   /**
    * Horizontal origin of the menu strip; the strip is drawn 30 px to its left.
    */
   private int menuImageX;
   private Image menuImage;
   private Image womanImage;
   /**
    * When false, the title menu ignores keys and hides the arrows and strip; paint sets it back to
    * true while frameCounter is below 10.
    */
   private boolean menuVisible = true;
   private Font normalFont;
   /**
    * Vertical offset of the controls list. keyPressed steps it by 4, so from its start of 15 it
    * stays between -61 and 23.
    */
   private int helpY = 15;
   /**
    * The enemy's action as it was at the start of its processing this loop, so a knockdown given
    * earlier in the same loop does not let a later test deal damage again.
    */
   private int enemyState;
   /**
    * Position of the player's special projectile, set when the special starts at the fighter's x
    * and 15 px above its feet. It moves 2 or 6 px per painted frame and is parked at -100 once it
    * hits.
    */
   private int specialDrawX;
   private int specialDrawY;
   /**
    * Chosen fighter. The choice screen cycles it through 1 to 3, and it selects the pose group and
    * the special's behaviour.
    */
   private int fighterType = 1;
   /**
    * Round clock, shown as two digits. It starts at 60, and after the countdown run lowers it once
    * every 41 loops, when animFrame hits 40. With loops of at least 20 ms, that is at least 0.82 s
    * per tick. Reaching -1 ends the round.
    */
   private int timeLeft;
   /**
    * Enemy hp captured during the last enemy pass, compared with Player.hp when the clock runs
    * out.
    */
   private int lastEnemyHp;
   private int animFrame;
   /**
    * Type and height of the enemy when its round began. They are kept for the clear screen and the
    * next-opponent marker after the slot is emptied.
    */
   private int enemyType;
   private int enemyHeight;
   /**
    * True on the first choice screen, where the fighter can be changed. State 4 clears it, so
    * later visits show the next opponent instead.
    */
   private boolean selectingFighter = true;
   private int spareValue = 0;
   /**
    * Set when a lost game returns to the menu; the resume entry then starts a new game instead of
    * resuming.
    */
   private boolean gameOverPending = false;
   /**
    * Read from the configuration. In mode 0 a code pair read by ConfigReader may replace both, and
    * gameCode is forced to a fixed value unless it already contains that value.
    */
   String gameKey;
   String gameCode;
   /**
    * Opened with platformRequest when select is pressed on screen 101, just before the MIDlet
    * exits.
    */
   private String downloadUrl;
   private String aboutText;
   private String helpSource;
   private boolean aboutEnabled;
   /**
    * Read from the configuration; the start screen's limit is ratioB / ratioA cast to a byte.
    */
   private int ratioA;
   private int ratioB;
   /**
    * Static fields filled at class load from a ConfigReader built with the same arguments as the
    * constructor's, then assigned again in the constructor.
    */
   public static int mode = new ConfigReader("/qy", "n73").getMode();
   public static int codeValue = new ConfigReader("/qy", "n73").getCodeValue();
   boolean trialMode = false;
   /**
    * Lines for screens 12 and 101. menuAction refills it from helpSource or aboutText before
    * switching, each split to the screen width less 5 px.
    */
   private String[] helpLines;
   /**
    * Text, count, limit and record-store name for the start screen. menuAction switches to state
    * 100 to show it, and paint draws it when state matches its state field.
    */
   UsageRecord startScreen;
   /**
    * Scroll offset of the start-screen text, moved 3 px per frame while up or down is held.
    */
   private int textScrollY;
   /**
    * Written by setCallbackFlag and returned by sendMessage.
    */
   private boolean callbackFlag;

   /**
    * With keepState true, returns the existing canvas or builds one. With false, it also resets an
    * existing canvas for a new game, dropping the background first so resetGame loads it afresh. A
    * canvas built on the false path is not reset and stays on the title menu.
    */
   public static synchronized GameCanvas getInstance(boolean keepState) {
      if (keepState) {
         if (instance == null) {
            instance = new GameCanvas();
         }

         return instance;
      } else {
         if (instance != null) {
            instance.backImage = null;
            instance.resetGame();
         } else {
            instance = new GameCanvas();
         }

         return instance;
      }
   }

   /**
    * Loads configuration, prepares the start screen and its stored count, starts the game thread
    * and loads the menu images; the canvas begins in state 11, the title menu.
    */
   private GameCanvas() {
      // Full-screen mode is requested up front, but layout uses the fixed 176 by 220 regardless.
      this.setFullScreenMode(true);
      this.messageSender = new MessageSender(this);
      this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      this.state = 11;
      this.screenWidth = 176;
      this.screenHeight = 220;
      ConfigReader config = new ConfigReader("/qy", "n73");
      this.helpSource = config.getHelpSource();
      this.gameCode = config.getGameCode();
      this.gameKey = config.getGameKey();
      this.aboutEnabled = config.isAboutEnabled();
      this.trialMode = config.isTrialMode();
      // Overwrites the static values set at class load with this reader's values.
      codeValue = config.getCodeValue();
      this.downloadUrl = config.getDownloadUrl();
      this.aboutText = config.getAboutText();
      mode = config.getMode();
      this.ratioA = config.getRatioA();
      this.ratioB = config.getRatioB();
      boolean codeFound = false;
      // Mode 0 builds the start-screen text from configuration text 5 plus a bundled tip file
      // split on '|'. It then checks the game code and may replace the code pair. Other modes use
      // text 5 alone, split on a different separator.
      if (config.getMode() == 0) {
         // The limit is ratioB / ratioA as a byte: with ratioB 300 and ratioA 100 it is 3.
         // Quotients above 127 wrap when cast.
         this.startScreen = new UsageRecord("fighter_start", (byte)(this.ratioB / this.ratioA), 100, ConfigReader.splitLines(config.getText(5) + ConfigReader.readText("yichaTip.txt"), this.screenWidth - 5, this.smallFont, '|'));
         // Only a result with exactly two entries replaces the configured code and key; null or
         // any other length keeps them.
         String[] codePair = ConfigReader.readCodePair();
         if (codePair != null && codePair.length == 2) {
            this.gameCode = codePair[0];
            this.gameKey = codePair[1];
         }

         // The code is split into one-character strings and scanned for six consecutive
         // characters. The loop bound keeps index + 5 inside the array, so a code shorter than six
         // characters finds nothing and is replaced.
         String[] characters = new String[this.gameCode.length()];

         for (int index = 0; index < characters.length; ++index) {
            characters[index] = this.gameCode.substring(index, index + 1);
         }

         // look for "qyt204" anywhere in the code
         for (int index = 0; index + 5 < characters.length; ++index) {
            if (characters[index].equals("q") && characters[index + 1].equals("y") && characters[index + 2].equals("t") && characters[index + 3].equals("2") && characters[index + 4].equals("0") && characters[index + 5].equals("4")) {
               codeFound = true;
            }
         }

         if (!codeFound) {
            this.gameCode = "qyt204";
         }
      } else {
         this.startScreen = new UsageRecord("fighter_start", (byte)(this.ratioB / this.ratioA), 100, ConfigReader.splitLines(config.getText(5), this.screenWidth - 5, this.smallFont, 'n'));
      }

      // Reads the stored count from the first byte of record 1. Opening with createIfNecessary
      // false means a missing store throws RecordStoreException, which sets the count to 0 instead
      // of creating the store.
      try {
         RecordStore store = RecordStore.openRecordStore(this.startScreen.storeName, false);
         this.startScreen.count = store.getRecord(1)[0];
         store.closeRecordStore();
      } catch (RecordStoreException exception) {
         this.startScreen.count = 0;
      }

      // Player keeps its state in static fields used as Player.x and so on; the new instance
      // itself is not stored.
      new Player();
      // Two spare lives at construction; resetGame sets lives to 0 when it prepares a game.
      Player.lives = 2;
      this.showHint = true;
      this.stage = 1;
      this.random = new Random();
      // The loop starts here, before the arrays and menu images below are set; in state 11, run
      // itself only advances its counters.
      this.gameThread = new Thread(this);
      this.gameThread.start();
      this.iconImages = new Image[4];
      this.fighterImages = new Image[21];
      this.itemImages = new Image[8];
      // One opponent; resetGame gives it its first type and stats.
      this.enemies = new Enemy[1];

      for (int index = 0; index < this.enemies.length; ++index) {
         this.enemies[index] = new Enemy();
      }

      menuIndex = 0;
      this.menuOffset = 0;
      // Row 166 is the cursor row for entry 0.
      menuCursorY = 166;
      this.menuImageX = 90;
      // Seven entries, each handled by the matching case in menuAction. The last is reachable only
      // while fullVersion is true, since otherwise navigation wraps modulo six.
      this.menuItems = new String[]{"开始游戏", "游戏帮助", "关于游戏", "声音开启", "声音关闭", "退出游戏", "返回游戏"};

      // A failed load is only printed and leaves the field null.
      try {
         this.titleImage = Image.createImage("/title.png");
         this.upImage = Image.createImage("/up.png");
         this.menuImage = Image.createImage("/menu.png");
         this.womanImage = Image.createImage("/imgWoman1.png");
      } catch (IOException exception) {
         exception.printStackTrace();
      }

      this.normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   /**
    * Stores the value that sendMessage hands back to its caller.
    */
   public final void setCallbackFlag(boolean value) {
      if (value) {
         this.callbackFlag = true;
      } else {
         this.callbackFlag = false;
      }

   }

   /**
    * Clears held-key flags and unpauses whenever the canvas is shown again, so a key held while
    * another screen was current does not keep acting.
    */
   protected final void showNotify() {
      this.selectPressed = false;
      this.backPressed = false;
      this.jumpPressed = false;
      this.downPressed = false;
      this.leftPressed = false;
      this.rightPressed = false;
      this.firePressed = false;
      this.zeroPressed = false;
      this.leftJumpPressed = false;
      this.rightJumpPressed = false;
      this.paused = false;
   }

   /**
    * Pauses the fight and clears held keys when the canvas is hidden, so the round does not run on
    * while another screen is current.
    */
   protected final void hideNotify() {
      this.paused = true;
      this.selectPressed = false;
      this.backPressed = false;
      this.jumpPressed = false;
      this.downPressed = false;
      this.leftPressed = false;
      this.rightPressed = false;
      this.firePressed = false;
      this.zeroPressed = false;
      this.leftJumpPressed = false;
      this.rightJumpPressed = false;
   }

   /**
    * Draws the phase named by state. The text screens also act on select and back here, since run
    * has no branch for them. In the fight, paint advances animation-driven changes: retreat and
    * special movement, projectiles, power gained on being hit, power spent on specials, score and
    * the countdown. Because run calls serviceRepaints each loop, these changes happen once per
    * loop, after that loop's logic.
    */
   protected final void paint(Graphics graphics) {
      // lastDamageEnabled follows damageEnabled at the start of each paint.
      if (!damageEnabled && this.lastDamageEnabled) {
         this.lastDamageEnabled = false;
      }

      if (damageEnabled && !this.lastDamageEnabled) {
         this.lastDamageEnabled = true;
      }

      graphics.setFont(this.smallFont);
      // Shows the lines in helpLines, filled from aboutText. Select opens downloadUrl and then
      // exits the MIDlet; back exits at once. A failing platformRequest is ignored, so the exit
      // still happens.
      if (this.state == 101) {
         this.fillBlack(graphics);
         graphics.setColor(16777215);

         for (int index = 0; index < this.helpLines.length; ++index) {
            // Lines are 22 px apart and centred; the soft-key labels sit in the bottom corners.
            graphics.drawString(this.helpLines[index], this.screenWidth >> 1, 10 + index * 22, Graphics.TOP | Graphics.HCENTER);
         }

         graphics.drawString("确定", 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         graphics.drawString("返回", this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
         if (this.selectPressed) {
            this.selectPressed = false;

            try {
               KingoffMidlet.instance.platformRequest(this.downloadUrl);
            } catch (Exception exception) {
            }

            KingoffMidlet.instance.notifyDestroyed();
         } else if (this.backPressed) {
            KingoffMidlet.instance.notifyDestroyed();
            this.backPressed = false;
         }
      } else if (this.state == this.startScreen.state) {
         String[] lines = this.startScreen.lines;
         byte count = this.startScreen.count;
         byte limit = this.startScreen.limit;
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         // The clip stops text from scrolling over the bottom bar.
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight - 24);
         graphics.setColor(16777215);

         for (int index = 0; index < lines.length; ++index) {
            graphics.drawString(lines[index], 2, 7 + this.textScrollY + index * 22, 0);
         }

         graphics.setClip(0, this.screenHeight - 24, this.screenWidth, 24);
         graphics.drawString("确定", 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         graphics.drawString("返回", this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
         // The flags stay set while the key is held, since keyReleased clears them, so the text
         // moves 3 px per frame: down moves it down, up moves it up.
         if (this.downPressed) {
            this.textScrollY += 3;
         } else if (this.jumpPressed) {
            this.textScrollY -= 3;
         }

         // Scrolling past either end snaps back to 0. With 10 lines the lower bound is 5 - 220 -
         // 15 = -230; the upper bound is 5 + 220 - 45 = 180.
         if (this.textScrollY < 5 - lines.length * 22 - 5 - 10) {
            this.textScrollY = 0;
         }

         if (this.textScrollY > 5 + this.screenHeight - 10 - 5 - 30) {
            this.textScrollY = 0;
         }

         // The readout appears unless both count and limit are 0; with count 1 and limit 3 it
         // shows "1/3".
         if (count != 0 || limit != 0) {
            graphics.setColor(16777215);
            graphics.setClip(0, this.screenHeight - 24, this.screenWidth, 24);
            graphics.drawString("" + count + "/" + limit, this.screenWidth >> 1, this.screenHeight - 22, Graphics.TOP | Graphics.HCENTER);
         }

         if (this.selectPressed) {
            this.selectPressed = false;
            new ActivationThread(this).start();
         } else if (this.backPressed) {
            System.out.println("ffffffffffffffffffff");
            this.backPressed = false;
            this.state = 11;
         }
      } else if (this.state == 1) {
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.drawImage(this.backImage, 0, 0, 0);

         for (int index = 0; index < this.enemies.length; ++index) {
            if (this.enemies[index].type != 0) {
               Enemy enemy = this.enemies[index];
               // Runs on every painted frame of the countdown: the enemy is held at 156 minus its
               // width, facing 0, idle and without power.
               if (!this.introDone) {
                  this.enemyType = enemy.type;
                  enemy.facing = 0;
                  enemy.action = 0;
                  enemy.x = 156 - enemy.width;
                  enemy.power = 0;
                  // When the chosen fighterType equals the current stage, the stage is raised by
                  // one and the enemy becomes the next type, with its sizes and background. The
                  // checks run in order, but each moves the stage from n to n + 1 only when
                  // fighterType is n, so at most one fires. Example: fighter 2 meeting stage 2
                  // moves on to stage 3 against type 3 on back3.
                  if (this.fighterType == 1 && this.stage == 1) {
                     this.stage = 2;
                     enemy.type = 2;
                     enemy.height = 34;
                     enemy.width = 30;
                     this.releaseBack1();
                     this.loadBack2();
                  }

                  if (this.fighterType == 2 && this.stage == 2) {
                     this.stage = 3;
                     enemy.type = 3;
                     enemy.height = 26;
                     enemy.width = 31;
                     this.releaseBack2();
                     this.loadBack3();
                  }

                  if (this.fighterType == 3 && this.stage == 3) {
                     this.stage = 4;
                     enemy.type = 4;
                     enemy.height = 27;
                     enemy.width = 34;
                     this.releaseBack3();
                     this.loadBack4();
                  }

                  if (this.fighterType == 4 && this.stage == 4) {
                     this.stage = 5;
                     enemy.type = 5;
                     enemy.height = 30;
                     enemy.width = 38;
                     this.releaseBack4();
                     this.loadBack5();
                  }

                  // Recorded for the clear screen, which draws the beaten enemy after its slot is
                  // emptied.
                  this.enemyHeight = enemy.height;
               }

               if (enemy.type != 0) {
                  // Type 5 at full health flips the drawing colour each frame.
                  if (enemy.type == 5 && enemy.hp == enemy.maxHp) {
                     this.blinkToggle = !this.blinkToggle;
                     if (this.blinkToggle) {
                        graphics.setColor(16777215);
                     } else {
                        graphics.setColor(0);
                     }
                  }

                  // Every enemy sprite is drawn with its top at 195 minus its height, so 195 is
                  // the ground line. Facing 1 draws the image as stored, and facing 0 mirrors it.
                  if (enemy.action == 0) {
                     if (enemy.type == 5) {
                        if (enemy.facing == 1) {
                           graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height, 0);
                        } else {
                           drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height);
                        }
                     } else if (enemy.facing == 1) {
                        graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height, 0);
                     } else {
                        drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height);
                     }
                  } else if (enemy.action == 2) {
                     if (enemy.facing == 1) {
                        if (enemy.frames <= 3) {
                           graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7], enemy.x, 195 - enemy.height, 0);
                        } else if (enemy.frames > 3 && enemy.frames <= 6) {
                           graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height, 0);
                        } else if (enemy.frames > 6 && enemy.frames <= 9) {
                           graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7], enemy.x, 195 - enemy.height, 0);
                        } else if (enemy.frames > 9 && enemy.frames <= 14) {
                           graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height, 0);
                        }
                     } else if (enemy.frames <= 3) {
                        drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7], enemy.x, 195 - enemy.height);
                     } else if (enemy.frames > 3 && enemy.frames <= 6) {
                        drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height);
                     } else if (enemy.frames > 6 && enemy.frames <= 9) {
                        drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7], enemy.x, 195 - enemy.height);
                     } else if (enemy.frames > 9 && enemy.frames <= 14) {
                        drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height);
                     }
                  } else if (enemy.action == 16) {
                     if (enemy.frames == 1) {
                        enemy.action = 0;
                     }

                     if (Player.x > this.screenWidth / 2) {
                        enemy.facing = 1;
                        if (enemy.x + 20 > 0) {
                           if (enemy.frames <= 10) {
                              graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7], enemy.x -= 5, 195 - enemy.height, 0);
                           } else if (enemy.frames > 10 && enemy.frames <= 20) {
                              graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x -= 5, 195 - enemy.height, 0);
                           }
                        } else {
                           graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height, 0);
                        }
                     } else {
                        enemy.facing = 0;
                        if (enemy.x + enemy.width + 5 < this.screenWidth) {
                           if (enemy.frames <= 10) {
                              drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7], enemy.x += 5, 195 - enemy.height);
                           } else if (enemy.frames > 10 && enemy.frames <= 20) {
                              drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x += 5, 195 - enemy.height);
                           }
                        } else {
                           drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height);
                        }
                     }
                  } else if (enemy.action == 4) {
                     if (enemy.frames == 1) {
                        if (enemy.power + 30 <= 90) {
                           enemy.power += 30;
                        } else {
                           enemy.power = 90;
                        }

                        this.score += 100;
                     }

                     if (enemy.facing == 1) {
                        graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 1], enemy.x, 195 - enemy.height, 0);
                     } else {
                        drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 1], enemy.x, 195 - enemy.height);
                     }
                  } else if (enemy.action == 9) {
                     if (enemy.type != 1 && enemy.type != 4) {
                        if (enemy.frames == 30) {
                           this.specialX = enemy.x;
                           this.specialY = 195;
                           if (enemy.power - 30 > 0) {
                              enemy.power -= 30;
                           } else {
                              enemy.power = 0;
                           }
                        }

                        if (enemy.facing == 1) {
                           if (enemy.type == 30 && enemy.x + 52 < this.screenWidth) {
                              graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 5], enemy.x += 5, 195 - enemy.height, 0);
                           } else {
                              graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 5], enemy.x, 195 - enemy.height, 0);
                           }

                           // Only types 2 and 3 draw and move a projectile, 6 px per frame in the
                           // facing direction, using item images 4 and 5.
                           switch (enemy.type) {
                           case 2:
                              graphics.drawImage(this.itemImages[4], this.specialX += 6, this.specialY, 0);
                              break;
                           case 3:
                              graphics.drawImage(this.itemImages[5], this.specialX += 6, this.specialY, 0);
                           }
                        } else {
                           if (enemy.type == 30 && enemy.x - 5 > 0) {
                              drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 5], enemy.x -= 5, 195 - enemy.height);
                           } else {
                              drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 5], enemy.x, 195 - enemy.height);
                           }

                           switch (enemy.type) {
                           case 2:
                              graphics.drawImage(this.itemImages[4], this.specialX -= 6, this.specialY, 0);
                              break;
                           case 3:
                              graphics.drawImage(this.itemImages[5], this.specialX -= 6, this.specialY, 0);
                           }
                        }
                     } else {
                        enemy.frames = 9;
                        enemy.action = 1;
                     }
                  } else if (enemy.action == 1) {
                     if (enemy.type == 14) {
                        if (enemy.facing == 1) {
                           if (enemy.frames <= 3) {
                              graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height + 8, 0);
                           } else if (enemy.frames > 3 && enemy.frames <= 6) {
                              graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 4], enemy.x, 195 - enemy.height + 8, 0);
                           } else if (enemy.frames > 6 && enemy.frames <= 9) {
                              graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x - 20, 195 - enemy.height, 0);
                           }
                        } else if (enemy.frames <= 3) {
                           drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x - 50, 195 - enemy.height + 8);
                        } else if (enemy.frames > 3 && enemy.frames <= 6) {
                           drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 4], enemy.x - 50, 195 - enemy.height + 8);
                        } else if (enemy.frames > 6 && enemy.frames <= 9) {
                           drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height);
                        }
                     } else if (enemy.facing == 1) {
                        if (enemy.frames <= 3) {
                           graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height, 0);
                        } else if (enemy.frames > 3 && enemy.frames <= 6) {
                           graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 4], enemy.x, 195 - enemy.height, 0);
                        } else if (enemy.frames > 6 && enemy.frames <= 9) {
                           graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height, 0);
                        }
                     } else if (enemy.frames <= 3) {
                        drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height);
                     } else if (enemy.frames > 3 && enemy.frames <= 6) {
                        drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 4], enemy.x, 195 - enemy.height);
                     } else if (enemy.frames > 6 && enemy.frames <= 9) {
                        drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 2], enemy.x, 195 - enemy.height);
                     }
                  } else if (enemy.action == 6) {
                     if (enemy.frames == 1) {
                        enemy.frames = 20;
                        enemy.action = 16;
                     }

                     if (enemy.frames == 48) {
                        if (enemy.power + 30 <= 90) {
                           enemy.power += 30;
                        } else {
                           enemy.power = 90;
                        }

                        this.score += 200;
                     }

                     if (enemy.type == 5) {
                        if (enemy.facing == 1) {
                           graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 3], enemy.x, 195 - enemy.height, 0);
                        } else {
                           drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 3], enemy.x, 195 - enemy.height);
                        }
                     } else if (enemy.facing == 1) {
                        graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 3], enemy.x, 195 - enemy.height, 0);
                     } else {
                        drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 3], enemy.x, 195 - enemy.height);
                     }
                  } else if (enemy.action == 7) {
                     this.deathX = enemy.x;
                     if (enemy.frames == 2) {
                        this.score += 200;
                     }

                     if (enemy.facing == 1) {
                        this.enemyFacingLeft = false;
                        graphics.drawImage(this.fighterImages[(enemy.type - 1) * 7 + 3], enemy.x, 195 - enemy.height, 0);
                     } else if (enemy.facing == 0) {
                        this.enemyFacingLeft = true;
                        drawMirrored(graphics, this.fighterImages[(enemy.type - 1) * 7 + 3], enemy.x, 195 - enemy.height);
                     }
                  }
               }
            }
         }

         if (this.state != 4) {
            this.drawPlayer(graphics);
         } else {
            this.fillBlack(graphics);
         }

         // The projectile moves 4 px per painted frame and is cleared once it leaves -50 to 230,
         // which lies past the 176 px screen on both sides.
         if (this.projectileActive) {
            if (this.projectileLeft) {
               drawMirrored(graphics, this.itemImages[1], this.projectileX -= 4, this.projectileY);
            } else {
               graphics.drawImage(this.itemImages[1], this.projectileX += 4, this.projectileY, 0);
            }

            if (this.projectileX < -50 || this.projectileX > 230) {
               this.projectileActive = false;
               this.projectileX = 0;
               this.projectileY = 0;
            }
         } else {
            this.projectileX = 0;
            this.projectileY = 0;
         }

         if (this.showHint && this.frameCounter % 6 > 3) {
            this.guarded = false;
         }

         graphics.drawImage(this.womanImage, 2, this.screenHeight - 18 + 8, 0);
         if (this.enemies[this.targetIndex].type > 0) {
            graphics.drawImage(this.womanImage, 110, this.screenHeight - 18 + 8, 0);
         }

         // Power bars are 60 px at full power of 90. The player's bar is right-aligned, ending at
         // x 62; the enemy's is left-aligned from x 110. Power 45 gives 45 * 60 / 90 = 30 px, so
         // the player's bar spans 32 to 62.
         graphics.setColor(255, 0, 0);
         graphics.fillRect(2 + (60 - Player.power * 60 / 90), this.screenHeight - 18 + 8 + 1, Player.power * 60 / 90, 4);
         if (this.enemies[this.targetIndex].type > 0 && this.enemies[this.targetIndex].type != 6) {
            graphics.setColor(255, 0, 0);
            graphics.fillRect(110, this.screenHeight - 18 + 8 + 1, this.enemies[this.targetIndex].power * 60 / 90, 4);
         }

         graphics.setColor(255, 255, 255);
         graphics.drawImage(this.iconImages[this.fighterType], 4, 2, 0);
         graphics.setClip(33, 2, 64, 16);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         // the time left is drawn as two digits cut out of a strip of ten
         int tens = this.timeLeft / 10 % 10;
         // Each digit is shown through a one-digit clip window. The tens window starts at 45 plus
         // six digit widths, and the strip is shifted left by tens digit widths. With an 80 px
         // strip and 37 left, digits are 8 px, the window is 93 to 101 and the strip starts at 69.
         // Its pixels 24 to 32, the digit 3, show through.
         graphics.setClip(this.scoreDigits.getWidth() / 10 * 6 + 45, 4, this.scoreDigits.getWidth() / 10, this.scoreDigits.getHeight());
         graphics.drawImage(this.scoreDigits, this.scoreDigits.getWidth() / 10 * 6 - tens * this.scoreDigits.getWidth() / 10 + 45, 4, 0);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         // The ones digit uses the window one digit width further right.
         int ones = this.timeLeft % 10;
         graphics.setClip(this.scoreDigits.getWidth() / 10 * 7 + 45, 4, this.scoreDigits.getWidth() / 10, this.scoreDigits.getHeight());
         graphics.drawImage(this.scoreDigits, this.scoreDigits.getWidth() / 10 * 7 - ones * this.scoreDigits.getWidth() / 10 + 45, 4, 0);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         if (this.enemies[this.targetIndex].type > 0) {
            graphics.drawImage(this.iconImages[this.enemies[this.targetIndex].type], 89 + this.enemyIconX + 15, 4 + this.enemyIconY, 0);
         }

         // Health frames sit at 3, 18 for the player and 108, 18 for the enemy. The player's bar
         // is right-aligned: hp 40 gives 24 px starting at 3 + 36 = 39.
         graphics.drawImage(this.bloodImage, 28 + this.healthBarX, 20 + this.healthBarY, 0);
         if (this.enemies[this.targetIndex].type > 0) {
            graphics.drawImage(this.bloodImage, 113 + this.enemyBarX, 20 + this.enemyBarY, 0);
         }

         graphics.setColor(255, 0, 30);
         graphics.fillRect(28 + this.healthBarX + (60 - Player.hp * 60 / 100), 21 + this.healthBarY, Player.hp * 60 / 100, 4);
         // An enemy of type 0 or 6 gets a bar whose colour depends on which hp band it falls in.
         if (this.enemies[this.targetIndex].type > 0 && this.enemies[this.targetIndex].type != 6) {
            graphics.setColor(255, 0, 30);
            graphics.fillRect(113 + this.enemyBarX, 21 + this.enemyBarY, this.enemies[this.targetIndex].hp * 60 / 100, 4);
         } else if (this.enemies[this.targetIndex].hp > 200) {
            graphics.setClip(113, 20, 60, 5);
            graphics.setColor(255, 0, 30);
            graphics.fillRect(-7, 20, this.enemies[this.targetIndex].hp * 60 / 100, 4);
         } else if (this.enemies[this.targetIndex].hp > 100) {
            graphics.setClip(113, 20, 60, 5);
            graphics.setColor(0, 0, 255);
            graphics.fillRect(53, 20, this.enemies[this.targetIndex].hp * 60 / 100, 4);
         } else {
            graphics.setColor(255, 255, 0);
            graphics.fillRect(113, 20, this.enemies[this.targetIndex].hp * 60 / 100, 4);
         }

         // The banner is drawn over the frame; run freezes fight logic while paused.
         if (this.paused) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, this.screenHeight / 2 - 10, this.screenWidth, 20);
            graphics.setColor(255, 255, 255);
            graphics.drawString("暂停游戏，右软键返回", this.screenWidth / 2, this.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
         }

         // Each painted frame of the countdown also clears every input flag, so keys pressed
         // during it have no effect once the round starts. The countdown covers 120 frames, 30 per
         // step, at least 2.4 s at 20 ms per loop.
         if (this.introTimer < 120) {
            ++this.introTimer;
            this.clearInputs();
            if (this.introTimer < 30) {
               graphics.setColor(255, 0, 0);
               graphics.drawString("3", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            } else if (this.introTimer < 60) {
               graphics.setColor(255, 0, 0);
               graphics.drawString("2", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            } else if (this.introTimer < 90) {
               graphics.setColor(255, 0, 0);
               graphics.drawString("1", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            } else if (this.introTimer < 120) {
               graphics.setColor(255, 0, 0);
               graphics.drawString("开始", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }
         } else {
            this.introDone = true;
         }
      } else if (this.state == 14) {
         ++this.introTimer;
         this.fillBlack(graphics);
         // While choosing, the current fighter's attack pose is drawn above the banner, and its
         // marker sits at x 35 for fighter 1, 68 for 2 and 101 for 3.
         if (this.selectingFighter) {
            graphics.drawImage(this.itemImages[7], this.screenWidth / 2, 44, Graphics.TOP | Graphics.HCENTER);
            if (this.frameCounter % 10 == 1) {
               graphics.drawImage(this.itemImages[0], this.screenWidth / 2, this.screenHeight - 36, Graphics.TOP | Graphics.HCENTER);
            }

            graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 4], this.screenWidth / 2, 40, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(this.itemImages[this.fighterType], 35 + 33 * this.fighterType - 33, 50, 0);
         } else if (this.introTimer < 150) {
            this.clearInputs();
            graphics.drawImage(this.itemImages[7], this.screenWidth / 2, 44, Graphics.TOP | Graphics.HCENTER);
            switch (this.fighterType) {
            case 1:
               graphics.drawImage(this.itemImages[this.enemyType + 1], 35 + 33 * (this.enemyType + 1) - 33, 50, 0);
               break;
            case 2:
               if (this.stage == 2) {
                  graphics.drawImage(this.itemImages[this.enemyType + 2], 35 + 33 * (this.enemyType + 2) - 33, 50, 0);
               } else {
                  graphics.drawImage(this.itemImages[this.enemyType + 1], 35 + 33 * (this.enemyType + 1) - 33, 50, 0);
               }
               break;
            case 3:
               if (this.stage == 3) {
                  graphics.drawImage(this.itemImages[this.enemyType + 2], 35 + 33 * (this.enemyType + 2) - 33, 50, 0);
               } else {
                  graphics.drawImage(this.itemImages[this.enemyType + 1], 35 + 33 * (this.enemyType + 1) - 33, 50, 0);
               }
               break;
            case 4:
               if (this.stage == 4) {
                  graphics.drawImage(this.itemImages[this.enemyType + 2], 35 + 33 * (this.enemyType + 2) - 33, 50, 0);
               } else {
                  graphics.drawImage(this.itemImages[this.enemyType + 1], 35 + 33 * (this.enemyType + 1) - 33, 50, 0);
               }
            }
         }

         // After 200 frames, a prompt asks for the left soft key.
         if (this.introTimer > 200) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("请按左软键", this.screenWidth / 2, this.screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
         }
      } else if (this.state == 3) {
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, this.screenHeight / 2 - 10, this.screenWidth, 20);
         graphics.setColor(255, 255, 255);
         graphics.drawString("游戏失败", this.screenWidth / 2, this.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
      } else if (this.state == 2) {
         this.clearInputs();
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, this.screenHeight / 2 - 10, this.screenWidth, 20);
         graphics.setColor(255, 255, 255);
         graphics.drawString("恭喜您完成游戏", this.screenWidth / 2, this.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
      } else if (this.state == 4) {
         this.timeLeft = 60;
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, this.screenHeight / 2 - 10, this.screenWidth, 20);
         graphics.setColor(255, 255, 255);
         graphics.drawString("过关", this.screenWidth / 2, this.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
         if (this.stageClearDelay > 80) {
            if (this.stageClearDelay > 140) {
               graphics.drawImage(this.backImage, 0, 0, 0);
               if (!this.enemyFacingLeft && this.stage != 999) {
                  graphics.drawImage(this.fighterImages[(this.enemyType - 1) * 7 + 3], this.deathX, 105 - this.enemyHeight, 0);
               } else if (this.stage != 999) {
                  drawMirrored(graphics, this.fighterImages[(this.enemyType - 1) * 7 + 3], this.deathX, 105 - this.enemyHeight);
               }

               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7], Player.x, 105 - Player.height, 0);
            } else if (this.stageClearDelay < 140) {
               graphics.drawImage(this.backImage, 0, 0, 0);
               if (!this.enemyFacingLeft && this.stage != 999) {
                  graphics.drawImage(this.fighterImages[(this.enemyType - 1) * 7 + 3], this.deathX, 105 - this.enemyHeight, 0);
               } else if (this.stage != 999) {
                  drawMirrored(graphics, this.fighterImages[(this.enemyType - 1) * 7 + 3], this.deathX, 105 - this.enemyHeight);
               }

               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7], Player.x, 105 - Player.height, 0);
            }
         } else {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, this.screenHeight / 2 - 10, this.screenWidth, 20);
            graphics.setColor(255, 255, 255);
            graphics.drawString("过关", this.screenWidth / 2, this.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
         }
      } else if (this.state == 10) {
         if (this.loadProgress < 6) {
            this.fillBlack(graphics);
            graphics.setColor(255, 255, 255);
            graphics.drawRect((this.getWidth() - 100) / 2, (this.getHeight() - 50) / 2 + 50 + 50, 100, 8);
            graphics.setColor(0, 0, 255);
            graphics.fillRect((this.getWidth() - 100) / 2 + 1, (this.getHeight() - 50) / 2 + 50 + 51, 20 * this.loadProgress, 6);
            graphics.drawString("读取中......", this.getWidth() / 2, this.screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
         }
      } else if (this.state == 11) {
         ++this.titleTicks;
         graphics.setClip(0, 0, this.getWidth(), this.getHeight());
         graphics.setFont(this.smallFont);
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         if (this.titleImage == null) {
            try {
               this.titleImage = Image.createImage("/title.png");
            } catch (IOException exception) {
               exception.printStackTrace();
            }
         }

         if (this.frameCounter < 10) {
            this.menuVisible = true;
         }

         graphics.drawImage(this.titleImage, 0, 0, 0);
         // The arrows appear on every second frame. The menu image is a vertical strip of 13 px
         // rows, shown through a one-row window at y 190. Because it is drawn at menuCursorY + 24,
         // the visible row is 166 - menuCursorY: entry 0 at cursor 166 shows row 0, and entry 1 at
         // 153 shows row 13.
         if (this.menuVisible) {
            this.blinkToggle = !this.blinkToggle;
            if (this.blinkToggle) {
               graphics.setClip(46, 190, 8, 13);
               graphics.drawImage(this.upImage, 46, 190, 0);
               graphics.setClip(118, 190, 8, 13);
               graphics.drawImage(this.upImage, 118, 190, 0);
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }

            graphics.setClip(0, 190, this.screenWidth, 13);
            graphics.drawImage(this.menuImage, this.menuImageX - 26 - 4, menuCursorY + 24, 0);
         }
      } else if (this.state == 12) {
         graphics.setFont(this.normalFont);
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.setColor(255, 255, 255);

         for (int index = 0; index < this.helpLines.length; ++index) {
            graphics.drawString(this.helpLines[index], this.screenWidth >> 1, 3 + index * this.smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
         }
      } else if (this.state == 13) {
         graphics.setFont(this.normalFont);
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.setColor(255, 255, 255);
         graphics.drawString("游戏帮助", this.screenWidth / 2, this.helpY - 16, Graphics.TOP | Graphics.HCENTER);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         graphics.drawString("上键或数字2：跳", 4, this.helpY, 0);
         graphics.drawString("左键或4键：向左移动", 4, this.helpY + 16, 0);
         graphics.drawString("右键或6键：向右移动", 4, this.helpY + 32, 0);
         graphics.drawString("下键或8键：蹲", 4, this.helpY + 48, 0);
         graphics.drawString("确定键或数字5：轻击", 4, this.helpY + 64, 0);
         graphics.drawString("数字*键：前冲攻击", 4, this.helpY + 80, 0);
         graphics.drawString("数字#键:气功(要有气)", 4, this.helpY + 96, 0);
         graphics.drawString("数字1键：左跳", 4, this.helpY + 112, 0);
         graphics.drawString("数字3键：右跳", 4, this.helpY + 128, 0);
      }

      // The effect moves by effectDelta on every painted frame while effectY stays above 0, and
      // effectLastFrame records the frame it was last drawn.
      if (this.effectY > 0) {
         graphics.drawImage(this.itemImages[10], this.effectX += effectDelta[0], this.effectY += effectDelta[1], 0);
         this.effectShown = true;
         this.effectLastFrame = this.frameCounter;
      }

   }

   /**
    * Carries out the selected menu entry. Entries 3 and 4 also move the selection to the other
    * toggle entry, so the setting now in force is skipped.
    */
   private void menuAction() {
      switch (menuIndex) {
      // Starts a game only when the stored count has reached the start screen's limit; otherwise
      // the start screen is shown from the top. With count 0 and limit 3 the text appears. With 3
      // of 3, resetGame runs and the title image is dropped, to be reloaded when the menu shows
      // again.
      case 0:
         if (this.startScreen.count >= this.startScreen.limit) {
            this.gameOverPending = false;
            this.resetGame();
            this.titleImage = null;
         } else {
            this.textScrollY = 0;
            this.state = 100;
         }
         break;
      case 1:
         this.state = 13;
         break;
      case 2:
         // Fills helpLines from helpSource for screen 12.
         this.helpLines = ConfigReader.splitLines(this.helpSource, this.screenWidth - 5, this.smallFont, '\n');
         this.state = 12;
         break;
      // Sets damageEnabled false and moves to entry 4 at row 114. Without fullVersion the index
      // wraps modulo six, so the resume entry is never reached.
      case 3:
         menuCursorY = 114;
         if (fullVersion) {
            menuIndex = (++menuIndex + this.menuItems.length) % this.menuItems.length;
         } else {
            menuIndex = (++menuIndex + this.menuItems.length - 1) % (this.menuItems.length - 1);
         }

         damageEnabled = false;
         break;
      // Mirror of entry 3: sets damageEnabled true and moves to entry 3 at row 127.
      case 4:
         menuCursorY = 127;
         if (fullVersion) {
            menuIndex = (--menuIndex + this.menuItems.length) % this.menuItems.length;
         } else {
            menuIndex = (--menuIndex + this.menuItems.length - 1) % (this.menuItems.length - 1);
         }

         damageEnabled = true;
         break;
      // With aboutEnabled, the about text is shown on screen 101, which exits after its keys;
      // otherwise the MIDlet exits at once.
      case 5:
         if (this.aboutEnabled) {
            this.helpLines = ConfigReader.splitLines(this.aboutText, this.screenWidth - 5, this.smallFont, '\n');
            this.state = 101;
         } else {
            KingoffMidlet.instance.notifyDestroyed();
         }
         break;
      // Resumes the fight, or starts a new game when the last one was lost; either way the title
      // image is dropped.
      case 6:
         if (this.gameOverPending) {
            this.resetGame();
            this.titleImage = null;
         } else {
            this.state = 1;
            this.titleImage = null;
         }
      }

   }

   /**
    * Draws the player from Player.action, facing and frames, and for some actions also moves it or
    * changes its power. The special and dash shift Player.x per painted frame, and the hit
    * reaction grants power. Pose slots follow the (fighterType - 1) * 7 + offset layout.
    */
   private void drawPlayer(Graphics graphics) {
      // During the countdown, the player is held at x 10 facing 1 with the size of the chosen
      // fighter.
      if (!this.introDone) {
         Player.facing = 1;
         Player.x = 10;
         switch (this.fighterType) {
         case 1:
            Player.height = 20;
            Player.width = 30;
            break;
         case 2:
            Player.height = 34;
            Player.width = 34;
            break;
         case 3:
            Player.height = 26;
            Player.width = 31;
            break;
         case 4:
            Player.height = 27;
            Player.width = 38;
         }
      }

      if (Player.action == 0) {
         if (Player.facing == 1) {
            graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 2], Player.x, Player.y - Player.height, 0);
         } else {
            drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 2], Player.x, Player.y - Player.height);
         }
      } else if (Player.action == 2) {
         // Walking uses the same three-frame bands as enemies; while a direction is held, run
         // cycles frames from 11 down to 0.
         if (Player.facing == 1) {
            if (Player.frames <= 3) {
               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7], Player.x, Player.y - Player.height, 0);
            } else if (Player.frames > 3 && Player.frames <= 6) {
               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 2], Player.x, Player.y - Player.height, 0);
            } else if (Player.frames > 6 && Player.frames <= 9) {
               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7], Player.x, Player.y - Player.height, 0);
            } else if (Player.frames > 9 && Player.frames <= 14) {
               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 2], Player.x, Player.y - Player.height, 0);
            }
         } else if (Player.frames <= 3) {
            drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7], Player.x, Player.y - Player.height);
         } else if (Player.frames > 3 && Player.frames <= 6) {
            drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 2], Player.x, Player.y - Player.height);
         } else if (Player.frames > 6 && Player.frames <= 9) {
            drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7], Player.x, Player.y - Player.height);
         } else if (Player.frames > 9 && Player.frames <= 14) {
            drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 2], Player.x, Player.y - Player.height);
         }
      } else if (Player.action == 1) {
         if (this.guarded) {
            this.guarded = false;
         }

         if (!this.guarded) {
            if (Player.facing == 1) {
               if (Player.frames <= 3) {
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x, Player.y - Player.height, 0);
               } else if (Player.frames > 3 && Player.frames <= 6) {
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x, Player.y - Player.height, 0);
               } else if (Player.frames > 6 && Player.frames <= 9) {
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7], Player.x, Player.y - Player.height, 0);
               } else if (Player.frames > 9 && Player.frames <= 12) {
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7], Player.x, Player.y - Player.height, 0);
               }
            } else if (Player.frames <= 3) {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x, Player.y - Player.height);
            } else if (Player.frames > 3 && Player.frames <= 6) {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x - 5, Player.y - Player.height);
            } else if (Player.frames > 6 && Player.frames <= 9) {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7], Player.x - 5, Player.y - Player.height);
            } else if (Player.frames > 9 && Player.frames <= 12) {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7], Player.x - 5, Player.y - Player.height);
            }
         }
      } else if (Player.action == 5) {
         if (Player.facing == 1) {
            if (Player.frames <= 3) {
               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x, Player.y - Player.height, 0);
            } else if (Player.frames > 3 && Player.frames <= 6) {
               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x, Player.y - Player.height, 0);
            } else if (Player.frames > 6 && Player.frames <= 9) {
               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7], Player.x, Player.y - Player.height, 0);
            } else if (Player.frames > 9 && Player.frames <= 12) {
               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7], Player.x, Player.y - Player.height, 0);
            }
         } else if (Player.frames <= 3) {
            drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x, Player.y - Player.height);
         } else if (Player.frames > 3 && Player.frames <= 6) {
            drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x - 5, Player.y - Player.height);
         } else if (Player.frames > 6 && Player.frames <= 9) {
            drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7], Player.x - 5, Player.y - Player.height);
         } else if (Player.frames > 9 && Player.frames <= 12) {
            drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7], Player.x - 5, Player.y - Player.height);
         }
      } else {
         // Hit reaction: frames is 1 on exactly one painted frame, since the hit sets 6. On that
         // frame the player gains 30 power up to 90, so taking hits charges the special.
         if (Player.action == 4) {
            if (Player.frames == 1) {
               Player.power = Player.power + 30 <= 90 ? Player.power + 30 : 90;
            }

            if (Player.facing == 1) {
               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 1], Player.x, Player.y - Player.height, 0);
            } else {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 1], Player.x, Player.y - Player.height);
            }
         } else if (Player.action == 3) {
            if (Player.facing == 1) {
               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x, Player.y - Player.height, 0);
            } else {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x, Player.y - Player.height);
            }
         } else if (Player.action == 8) {
            if (Player.facing == 1) {
               if (Player.frames <= 7) {
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x, Player.y - Player.height, 0);
               } else {
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x, Player.y - Player.height, 0);
               }
            } else if (Player.frames <= 7) {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x, Player.y - Player.height);
            } else if (Player.frames > 7) {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x, Player.y - Player.height);
            }
         } else if (Player.action == 7) {
            if (Player.facing == 1 && this.frameCounter % 6 / 3 == 0) {
               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 3], Player.x, Player.y - Player.height, 0);
            } else if (Player.facing == 0 && this.frameCounter % 6 / 3 == 0) {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 3], Player.x, Player.y - Player.height);
            }
         } else if (Player.action == 9) {
            if (Player.frames == 25) {
               this.specialDrawX = Player.x;
               this.specialDrawY = Player.y - 15;
               if (Player.power - 30 >= 0) {
                  Player.power -= 30;
               } else {
                  Player.power = 0;
               }
            }

            if (Player.facing == 1) {
               // Fighters 1 and 4 charge forward 2 px per frame with their projectile point moving
               // alongside. Their pose changes as frames drops below 16 and 8, and over the 26
               // painted frames from 25 to 0 they cover 52 px. Fighters 2 and 3 stand still and
               // throw item image 4 or 5 at 6 px per frame.
               switch (this.fighterType) {
               case 1:
                  this.specialDrawX += 2;
                  if (Player.frames < 8) {
                     graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 5], Player.x += 2, Player.y - Player.height, 0);
                  } else if (Player.frames < 16) {
                     graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x += 2, Player.y - Player.height, 0);
                  } else if (Player.frames < 26) {
                     graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 2], Player.x += 2, Player.y - Player.height, 0);
                  }
                  break;
               case 2:
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 5], Player.x, Player.y - Player.height, 0);
                  graphics.drawImage(this.itemImages[4], this.specialDrawX += 6, this.specialDrawY, 0);
                  break;
               case 3:
                  graphics.drawImage(this.itemImages[5], this.specialDrawX += 6, this.specialDrawY, 0);
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 5], Player.x, Player.y - Player.height, 0);
                  break;
               case 4:
                  this.specialDrawX += 2;
                  if (Player.frames < 8) {
                     graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 9], Player.x += 2, Player.y - Player.height, 0);
                  } else if (Player.frames < 16) {
                     graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 10], Player.x += 2, Player.y - Player.height, 0);
                  } else if (Player.frames < 26) {
                     graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 5], Player.x += 2, Player.y - Player.height, 0);
                  }
               }
            } else {
               switch (this.fighterType) {
               case 1:
                  this.specialDrawX -= 2;
                  if (Player.frames < 8) {
                     drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 5], Player.x -= 2, Player.y - Player.height);
                  } else if (Player.frames < 16) {
                     drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x -= 2, Player.y - Player.height);
                  } else if (Player.frames < 26) {
                     drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 2], Player.x -= 2, Player.y - Player.height);
                  }
                  break;
               case 2:
                  graphics.drawImage(this.itemImages[4], this.specialDrawX -= 6, this.specialDrawY, 0);
                  drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 5], Player.x - 5, Player.y - Player.height);
                  break;
               case 3:
                  graphics.drawImage(this.itemImages[5], this.specialDrawX -= 6, this.specialDrawY, 0);
                  drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 5], Player.x - 5, Player.y - Player.height);
                  break;
               case 4:
                  this.specialDrawX -= 2;
                  if (Player.frames < 8) {
                     drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 9], Player.x -= 2, Player.y - Player.height);
                  } else if (Player.frames < 16) {
                     drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 10], Player.x -= 2, Player.y - Player.height);
                  } else if (Player.frames < 26) {
                     drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 5], Player.x -= 2, Player.y - Player.height);
                  }
               }
            }
         } else if (Player.action == 13) {
            // Dash: the fighter moves 4 px per painted frame for frames 10 down to 0, 44 px in
            // all. It shows the jump pose for 10 to 6, then the attack pose.
            if (Player.facing == 1) {
               if (Player.frames <= 5) {
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x += 4, Player.y - Player.height, 0);
               } else if (Player.frames > 5 && Player.frames <= 10) {
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x += 4, Player.y - Player.height, 0);
               }
            } else if (Player.frames <= 5) {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x -= 4, Player.y - Player.height);
            } else if (Player.frames > 5 && Player.frames <= 10) {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x -= 4, Player.y - Player.height);
            }
         } else if (Player.action == 15) {
            if (Player.facing == 1) {
               if (Player.frames <= 5) {
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x, Player.y - Player.height, 0);
               } else if (Player.frames > 5 && Player.frames <= 10) {
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x, Player.y - Player.height, 0);
               }
            } else if (Player.frames <= 5) {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x, Player.y - Player.height);
            } else if (Player.frames > 5 && Player.frames <= 10) {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 4], Player.x, Player.y - Player.height);
            }
         } else if (Player.action == 12) {
            // nothing is drawn for this action
         } else {
            // Left jump, right jump and crouch all use pose 6; any action code not handled in this
            // method draws nothing.
            if (Player.action == 10) {
               if (Player.facing == 1) {
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x, Player.y - Player.height, 0);
               } else {
                  drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x, Player.y - Player.height);
               }
               return;
            }

            if (Player.action == 11) {
               if (Player.facing == 1) {
                  graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x, Player.y - Player.height, 0);
               } else {
                  drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x, Player.y - Player.height);
               }
               return;
            }

            if (Player.action != this.crouchState) {
               return;
            }

            if (Player.facing == 1) {
               graphics.drawImage(this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x, Player.y - Player.height, 0);
            } else {
               drawMirrored(graphics, this.fighterImages[(this.fighterType - 1) * 7 + 6], Player.x, Player.y - Player.height);
            }
         }
      }

   }

   /**
    * In states below 11, keys only set flags that run() consumes. Menu and text screens act
    * directly. selectKeyCode (-6) and backKeyCode (-7) are the left and right soft keys and -5 is
    * fire; -1..-4 are up, down, left and right.
    */
   public final void keyPressed(int keyCode) {
      // Fight-related states only record the key; run acts on it in its next loop, outside the
      // event callback.
      if (this.state < 11) {
         if (keyCode == this.selectKeyCode) {
            this.selectPressed = true;
         } else if (keyCode == this.backKeyCode) {
            this.backPressed = true;
         } else {
            switch (keyCode) {
            case -5:
            case KEY_NUM5:
               this.firePressed = true;
               break;
            case -4:
            case KEY_NUM6:
               this.rightPressed = true;
               break;
            case -3:
            case KEY_NUM4:
               this.leftPressed = true;
               break;
            case -2:
            case KEY_NUM8:
               this.downPressed = true;
               break;
            case -1:
            case KEY_NUM2:
               this.jumpPressed = true;
               break;
            case KEY_POUND:
               this.specialPressed = true;
               break;
            case KEY_STAR:
               this.frontAttackPressed = true;
               break;
            case KEY_NUM0:
               this.zeroPressed = true;
               break;
            case KEY_NUM1:
               this.leftJumpPressed = true;
               break;
            case KEY_NUM3:
               this.rightJumpPressed = true;
            }
         }
      } else {
         // Menu and text screens react at once or set flags that paint reads.
         switch (this.state) {
         case 11:
            // The left soft key and fire (-5) choose; the right soft key resumes only while a game
            // is in progress.
            if ((keyCode == this.selectKeyCode || keyCode == -5) && this.menuVisible) {
               this.menuAction();
            } else if (keyCode == this.backKeyCode && this.menuVisible) {
               if (fullVersion) {
                  KingoffMidlet.display.setCurrent(getInstance(true));
                  this.state = 1;
               }
            } else {
               // Right (-4) moves the cursor one row up and the selection forward; left (-3) does
               // the reverse. Both skip the row of whichever toggle entry, 3 or 4, is already in
               // force, taking a further 13 px and one more index, and both wrap from the last row
               // to the first. Without fullVersion the top row is 101 and the index wraps modulo
               // six, keeping the resume entry out of reach.
               switch (keyCode) {
               case -4:
                  if (this.menuVisible) {
                     if (fullVersion) {
                        // Example with fullVersion and damage on: from row 127, entry 3, the
                        // cursor would land on 114, entry 4, which is skipped, so it ends on row
                        // 101 and entry 5.
                        if (menuCursorY > 88) {
                           menuCursorY -= 13;
                           if (damageEnabled && menuCursorY == 114) {
                              menuIndex = (++menuIndex + this.menuItems.length) % this.menuItems.length;
                              menuCursorY -= 13;
                           }

                           if (!damageEnabled && menuCursorY == 127) {
                              menuIndex = (++menuIndex + this.menuItems.length) % this.menuItems.length;
                              menuCursorY -= 13;
                           }
                        } else {
                           // From the top row, the cursor wraps to 166 and the index, (6 + 1) % 7,
                           // to 0.
                           menuCursorY = 166;
                        }

                        menuIndex = (++menuIndex + this.menuItems.length) % this.menuItems.length;
                     } else {
                        if (menuCursorY > 101) {
                           menuCursorY -= 13;
                           if (damageEnabled && menuCursorY == 114) {
                              menuIndex = (++menuIndex + this.menuItems.length - 1) % (this.menuItems.length - 1);
                              menuCursorY -= 13;
                           }

                           if (!damageEnabled && menuCursorY == 127) {
                              menuIndex = (++menuIndex + this.menuItems.length - 1) % (this.menuItems.length - 1);
                              menuCursorY -= 13;
                           }
                        } else {
                           menuCursorY = 166;
                        }

                        menuIndex = (++menuIndex + this.menuItems.length - 1) % (this.menuItems.length - 1);
                     }
                  }
                  break;
               case -3:
                  if (this.menuVisible) {
                     if (fullVersion) {
                        if (menuCursorY < 166) {
                           menuCursorY += 13;
                           if (damageEnabled && menuCursorY == 114) {
                              menuIndex = (--menuIndex + this.menuItems.length) % this.menuItems.length;
                              menuCursorY += 13;
                           }

                           if (!damageEnabled && menuCursorY == 127) {
                              menuIndex = (--menuIndex + this.menuItems.length) % this.menuItems.length;
                              menuCursorY += 13;
                           }
                        } else {
                           // From row 166, entry 0, the cursor wraps to 88 and the index to (-1 +
                           // 7) % 7 = 6.
                           menuCursorY = 88;
                        }

                        menuIndex = (--menuIndex + this.menuItems.length) % this.menuItems.length;
                     } else {
                        if (menuCursorY < 166) {
                           menuCursorY += 13;
                           if (damageEnabled && menuCursorY == 114) {
                              menuIndex = (--menuIndex + this.menuItems.length - 1) % (this.menuItems.length - 1);
                              menuCursorY += 13;
                           }

                           if (!damageEnabled && menuCursorY == 127) {
                              menuIndex = (--menuIndex + this.menuItems.length - 1) % (this.menuItems.length - 1);
                              menuCursorY += 13;
                           }
                        } else {
                           menuCursorY = 101;
                        }

                        menuIndex = (--menuIndex + this.menuItems.length - 1) % (this.menuItems.length - 1);
                     }
                  }
                  break;
               // Key code 8 also runs the selected entry.
               case 8:
                  if (this.menuVisible) {
                     this.menuAction();
                  }
               }
            }
            break;
         case 12:
            if (keyCode == this.backKeyCode) {
               this.state = 11;
            }
            break;
         case 13:
            if (keyCode == this.backKeyCode) {
               this.state = 11;
            } else if (this.getGameAction(keyCode) == DOWN) {
               if (this.helpY >= -60) {
                  this.helpY -= 4;
               }
            } else if (this.getGameAction(keyCode) == UP && this.helpY < 20) {
               this.helpY += 4;
            }
            break;
         case 14:
            // Up or left picks the previous fighter and down or right the next, wrapping between 1
            // and 3. Select or fire is passed to run through selectPressed, on the pre-round
            // screen as well.
            if ((keyCode == -1 || keyCode == -3) && this.selectingFighter) {
               this.fighterType = this.fighterType != 1 ? this.fighterType - 1 : 3;
            } else if ((keyCode == -2 || keyCode == -4) && this.selectingFighter) {
               this.fighterType = this.fighterType != 3 ? this.fighterType + 1 : 1;
            } else if (keyCode == this.selectKeyCode || keyCode == -5) {
               this.selectPressed = true;
            }
            break;
         case 100:
         case 101:
            // Screens 100 and 101 receive select, back and the up and down flags, all consumed in
            // paint.
            if (keyCode != this.selectKeyCode && keyCode != -5) {
               if (keyCode == this.backKeyCode) {
                  this.backPressed = true;
               } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                  this.jumpPressed = true;
               } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                  this.downPressed = true;
               }
            } else {
               this.selectPressed = true;
            }
         }

      }
   }

   /**
    * Clears held-direction and attack flags on release. The soft-key flags and zeroPressed are not
    * touched here; their readers or clearInputs clear them.
    */
   public final void keyReleased(int keyCode) {
      switch (keyCode) {
      case -5:
      case KEY_NUM5:
         this.firePressed = false;
         break;
      case -4:
      case KEY_NUM6:
         this.rightPressed = false;
         break;
      case -3:
      case KEY_NUM4:
         this.leftPressed = false;
         break;
      case -2:
      case KEY_NUM8:
         this.downPressed = false;
         break;
      case -1:
      case KEY_NUM2:
         this.jumpPressed = false;
         break;
      case KEY_POUND:
         this.specialPressed = false;
         break;
      case KEY_STAR:
         this.frontAttackPressed = false;
         break;
      case KEY_NUM1:
         this.leftJumpPressed = false;
         break;
      case KEY_NUM3:
         this.rightJumpPressed = false;
      }

   }

   /**
    * The game loop. Each pass ticks shared counters, runs the logic for the current state, waits
    * 20 ms if the pass took less, and then paints synchronously. Phases with no branch here, such
    * as the menu and text screens, are driven entirely by keyPressed and paint.
    */
   public final void run() {
      while (true) {
         // timerTicks counts down while above 1; at 1 it stays there, and timerFlag is cleared
         // every loop.
         if (this.timerTicks > 1) {
            --this.timerTicks;
         }

         if (this.timerTicks == 1) {
            this.timerFlag = false;
         }

         long frameStart = System.currentTimeMillis();
         ++this.frameCounter;
         ++this.animFrame;
         // animFrame cycles 0 to 40, which gives 41 loops per clock tick.
         if (this.animFrame == 41) {
            this.animFrame = 0;
         }

         if (this.state == 1) {
            // Select leaves the fight for the title menu with the resume entry enabled; back
            // toggles pause. Both are checked before the paused test, so they work while paused.
            if (this.selectPressed) {
               this.selectPressed = false;
               fullVersion = true;
               this.state = 11;
            } else if (this.backPressed) {
               this.backPressed = false;
               this.paused = !this.paused;
            } else if (!this.paused) {
               if (this.animFrame == 40 && this.introDone && this.timeLeft >= 0) {
                  --this.timeLeft;
               }

               // When the clock runs out, the round is decided on health. The player clears the
               // stage only with more hp than the enemy had, e.g. 60 against 40; a tie counts as a
               // loss.
               if (this.timeLeft == -1) {
                  if (Player.hp > this.lastEnemyHp) {
                     this.timeLeft = 60;
                     this.state = 4;
                     this.stageClearDelay = 200;

                     for (int index = 0; index < this.enemies.length; ++index) {
                        this.enemies[index].type = 0;
                     }
                  } else {
                     this.timeLeft = 0;
                     this.state = 3;
                     this.failDelay = 100;
                  }
               }

               // The player turns toward the enemy's previous x, except on stage 999 and during a
               // dash or special, which keep their direction.
               if (Player.x < this.lastEnemyX && this.stage != 999 && Player.action != 13 && Player.action != 9) {
                  Player.facing = 1;
               } else if (this.stage != 999 && Player.action != 13 && Player.action != 9) {
                  Player.facing = 0;
               }

               if (Player.invincibleTicks > 0) {
                  --Player.invincibleTicks;
               }

               // Timed actions count down their frames here and end in idle, usually with a 3-loop
               // cooldown; idle and walking fall through to the input branch below.
               if (Player.action != 0 && Player.action != 2) {
                  if (Player.action == 1) {
                     if (Player.frames > 0) {
                        --Player.frames;
                     } else {
                        Player.action = 0;
                        Player.cooldown = 3;
                     }
                  } else if (Player.action == 3) {
                     if (Player.frames > 0) {
                        --Player.frames;
                        ++Player.velocityY;
                        Player.y += Player.velocityY;
                        if (this.leftPressed && Player.x > 0) {
                           --Player.x;
                        } else if (this.rightPressed && Player.x < this.screenWidth - Player.width) {
                           ++Player.x;
                        } else if (this.firePressed) {
                           Player.action = 8;
                        }
                     } else {
                        Player.action = 0;
                     }
                  } else if (Player.action == 5) {
                     if (Player.frames > 0) {
                        --Player.frames;
                     } else {
                        Player.comboCount = 0;
                        Player.action = 0;
                     }
                  } else if (Player.action == 9) {
                     if (Player.frames > 0) {
                        --Player.frames;
                     } else if (Player.hp <= 0) {
                        Player.action = 7;
                        Player.frames = 40;
                     } else {
                        Player.action = 0;
                        Player.cooldown = 3;
                     }
                  } else if (Player.action == 13) {
                     if (Player.frames > 0) {
                        --Player.frames;
                     } else {
                        Player.action = 0;
                        Player.cooldown = 3;
                     }
                  } else if (Player.action == 15) {
                     if (Player.frames > 0) {
                        --Player.frames;
                     } else {
                        Player.cooldown = 3;
                        Player.action = 0;
                     }
                  } else if (Player.action == this.crouchState) {
                     if (!this.downPressed) {
                        Player.action = 0;
                     }
                  } else if (Player.action == 12) {
                     if (Player.frames > 0) {
                        --Player.frames;
                     } else {
                        Player.action = 0;
                        Player.cooldown = 3;
                     }
                  } else if (Player.action == 10) {
                     if (Player.frames > 0) {
                        --Player.frames;
                        ++Player.velocityY;
                        Player.y += Player.velocityY;
                        if (Player.x > 0) {
                           Player.x -= 2;
                        }

                        if (this.leftPressed && Player.x > 0) {
                           Player.x -= 2;
                        } else if (this.rightPressed && Player.x < this.screenWidth - Player.width) {
                           Player.x += 2;
                        } else if (this.firePressed) {
                           Player.action = 8;
                        }
                     } else {
                        Player.action = 0;
                     }
                  } else if (Player.action == 11) {
                     if (Player.frames > 0) {
                        Player.facing = 1;
                        --Player.frames;
                        ++Player.velocityY;
                        Player.y += Player.velocityY;
                        if (Player.x < this.screenWidth - Player.width) {
                           Player.x += 2;
                        }

                        if (this.leftPressed && Player.x > 0) {
                           Player.x -= 2;
                        } else if (this.rightPressed && Player.x < this.screenWidth - Player.width) {
                           Player.x += 2;
                        } else if (this.firePressed) {
                           Player.action = 8;
                        }
                     } else {
                        Player.action = 0;
                     }
                  } else if (Player.action == 4) {
                     if (Player.frames > 0) {
                        --Player.frames;
                        if (Player.facing == 1 && Player.x > 0) {
                           Player.x -= 2;
                        } else if (Player.facing == 0 && Player.x < this.screenWidth - Player.width) {
                           Player.x += 2;
                        }
                     } else {
                        Player.action = 0;
                     }
                  } else if (Player.action == 8) {
                     if (Player.frames > 0) {
                        --Player.frames;
                        ++Player.velocityY;
                        Player.y += Player.velocityY;
                        if (this.leftPressed && Player.x > 0) {
                           --Player.x;
                        } else if (this.rightPressed && Player.x < this.screenWidth - Player.width) {
                           ++Player.x;
                        }
                     } else {
                        Player.action = 0;
                     }
                  } else if (Player.action == 7) {
                     if (Player.frames > 0) {
                        --Player.frames;
                     } else if (Player.lives > 0) {
                        this.healEnemy = true;
                        --Player.lives;
                        new Player();
                        Player.invincibleTicks = 40;
                        this.state = 14;
                     } else {
                        this.state = 3;
                        this.failDelay = 100;
                     }
                  }
               } else {
                  Player.action = 0;
                  if (Player.cooldown > 0) {
                     --Player.cooldown;
                  }

                  // Walking moves 4 px per loop. On the left the fighter may go partly off screen,
                  // stopping once x is -20 or less; on the right it stays fully visible. frames
                  // cycles from 11 down to 0 for the walk animation.
                  if (this.leftPressed) {
                     if (Player.frames == 0) {
                        Player.frames = 12;
                     }

                     Player.action = 2;
                     if (Player.frames > 0) {
                        --Player.frames;
                     }

                     if (Player.x > -20) {
                        Player.x -= 4;
                        this.scrollOffset += 4;
                     }

                     if (this.stage == 999) {
                        Player.facing = 0;
                     }
                  } else if (this.rightPressed) {
                     if (this.stage == 999) {
                        Player.facing = 1;
                     }

                     if (Player.frames == 0) {
                        Player.frames = 12;
                     }

                     Player.action = 2;
                     if (Player.frames > 0) {
                        --Player.frames;
                     }

                     if (Player.x < this.screenWidth - Player.width) {
                        Player.x += 4;
                        this.scrollOffset -= 4;
                     }
                  } else if (this.jumpPressed) {
                     this.jumpPressed = false;
                     Player.action = 3;
                     Player.frames = this.jumpFrames;
                     Player.velocityY = -this.jumpSpeed;
                  } else if (this.downPressed) {
                     Player.action = this.crouchState;
                  } else if (this.firePressed) {
                     // Fire gives a punch while comboCount is under 12, and a strong attack from
                     // 12 on unless guarded is set. frames is set to the attack length in every
                     // case.
                     this.firePressed = false;
                     if (Player.comboCount < 12) {
                        Player.action = 1;
                     } else if (!this.guarded) {
                        Player.action = 5;
                     }

                     Player.frames = this.attackFrames;
                  } else if (this.specialPressed && Player.action != 9 && Player.power != 0) {
                     this.specialPressed = false;
                     Player.action = 9;
                     Player.frames = this.specialFrames;
                  }

                  if (this.frontAttackPressed && Player.action != 13) {
                     this.frontAttackPressed = false;
                     Player.action = 13;
                     Player.frames = this.frontAttackFrames;
                  }

                  if (this.leftJumpPressed) {
                     this.leftJumpPressed = false;
                     Player.action = 10;
                     Player.frames = this.jumpFrames;
                     Player.velocityY = -this.jumpSpeed;
                  }

                  if (this.rightJumpPressed) {
                     this.rightJumpPressed = false;
                     Player.action = 11;
                     Player.frames = this.jumpFrames;
                     Player.velocityY = -this.jumpSpeed;
                  }

                  // Pressing 0 has no effect here.
                  if (this.zeroPressed) {
                  }
               }

               // hitting falls back to false once the cooldown is 0. While it is true, comboCount
               // rises by one per loop, so the count measures loops of continued hitting rather
               // than hits.
               if (Player.cooldown == 0) {
                  Player.hitting = false;
               }

               for (int index = 0; index < this.enemies.length; ++index) {
                  // A dying enemy ends the stage on the loop after paint has shown frames 2.
                  // Beating stage 3, or stage 2 with fighter 3, wins the whole game. Any other
                  // stage except 999 leads to the 200-loop stage clear, and stage 999 ends only
                  // when bonusTicks is exactly 1000.
                  if (this.enemies[index].action == 7 && this.enemies[index].frames == 2) {
                     if (this.stage == 2 && this.fighterType == 3) {
                        this.state = 2;
                        this.winDelay = 100;
                        this.enemies[index].type = 0;
                     } else if (this.stage == 3) {
                        this.state = 2;
                        this.winDelay = 100;
                        this.enemies[index].type = 0;
                     } else if (this.stage != 999) {
                        this.state = 4;
                        this.stageClearDelay = 200;
                        this.enemies[index].type = 0;
                     } else if (this.bonusTicks == 1000) {
                        this.state = 4;
                        this.stageClearDelay = 200;
                        this.enemies[index].type = 0;
                     }
                  }

                  if (this.enemies[index].type != 0) {
                     Enemy enemy = this.enemies[index];
                     // Per-enemy pass: snapshot, facing, healing and reach first, then the
                     // projectile, melee, special and close-range tests, and finally the AI step.
                     // Enemies keep their facing during knockdown, retreat and special.
                     this.enemyState = enemy.action;
                     this.lastEnemyHp = enemy.hp;
                     if (Player.x > this.lastEnemyX && enemy.action != 6 && enemy.action != 16 && enemy.action != 9) {
                        enemy.facing = 1;
                     } else if (Player.x < this.lastEnemyX && enemy.action != 6 && enemy.action != 16 && enemy.action != 9) {
                        enemy.facing = 0;
                     }

                     this.lastEnemyX = this.enemies[index].x;
                     if (this.healEnemy) {
                        enemy.hp = 100;
                        this.healEnemy = false;
                     }

                     if (Player.facing != 1) {
                        this.hitRangeX = 120;
                     } else {
                        this.hitRangeX = 60;
                     }

                     if (Player.action == 9) {
                        this.hitRangeX = 400;
                        this.hitRangeY = 80;
                     } else {
                        this.hitRangeY = 30;
                     }

                     // Projectile hit: the projectile must be between y 155 and 225, within 40 px
                     // of the enemy, and travelling toward it from the player's side. A reeling
                     // enemy takes no damage but still stops it. A hit costs 10 hp and either
                     // kills the enemy or knocks it down for 50 loops.
                     if (155 < this.projectileY && 225 > this.projectileY && Math.abs(enemy.x - this.projectileX) < 40) {
                        if (this.projectileLeft && Player.x > enemy.x) {
                           this.projectileActive = false;
                           if (enemy.action != 4) {
                              enemy.hp -= 10;
                              if (enemy.hp <= 0) {
                                 enemy.action = 7;
                                 enemy.frames = 15;
                              } else {
                                 this.hitEnemyIndex = index;
                                 enemy.frames = 50;
                                 enemy.action = 6;
                                 this.targetIndex = index;
                              }
                           }
                        } else if (!this.projectileLeft && Player.x < enemy.x) {
                           this.projectileActive = false;
                           if (enemy.action != 4) {
                              enemy.hp -= 10;
                              if (enemy.hp <= 0) {
                                 enemy.action = 7;
                                 enemy.frames = 15;
                              } else {
                                 this.hitEnemyIndex = index;
                                 enemy.frames = 50;
                                 enemy.action = 6;
                                 this.targetIndex = index;
                              }
                           }
                        }
                     }

                     // Melee test: the player's and enemy's boxes overlap (the enemy's top at
                     // 195), and the enemy is within the reach set above and in front of the
                     // player. The enemy must also be neither dying nor knocked down.
                     if (Math.abs(195 - Player.y) < this.hitRangeY && Math.abs(enemy.x - Player.x) < this.hitRangeX && enemy.action != 7 && enemy.action != 6 && enemy.x < Player.x + Player.width && enemy.x + enemy.width > Player.x && 195 < Player.y + Player.height && 195 + enemy.height > Player.y && (Player.facing == 1 && enemy.x >= Player.x || Player.facing == 0 && enemy.x <= Player.x + 10)) {
                        // A landing punch deals punchDamage and ends the punch at once, so one
                        // punch hits once; at 8 per punch, a 100 hp enemy falls on the 13th. A
                        // surviving enemy punches back or reels for 6 loops: type 1 punches back
                        // one time in three, others one in two. Enemies already reeling or using a
                        // special take no damage from it.
                        if (Player.action == 1) {
                           Player.hitting = true;
                           if (enemy.action != 6 && enemy.action != 4 && enemy.action != 9) {
                              enemy.hp -= Player.punchDamage;
                              Player.action = 0;
                              if (enemy.hp <= 0) {
                                 enemy.action = 7;
                                 enemy.frames = 15;
                              } else {
                                 enemy.frames = 3;
                                 if (enemy.type != 0) {
                                    if (enemy.type == 1) {
                                       if ((this.random.nextInt() >>> 1) % 3 == 0) {
                                          enemy.action = 1;
                                       } else {
                                          enemy.frames = 6;
                                          enemy.action = 4;
                                       }
                                    } else {
                                       if ((this.random.nextInt() >>> 1) % 2 == 0) {
                                          enemy.action = 1;
                                       } else {
                                          enemy.frames = 6;
                                          enemy.action = 4;
                                       }
                                    }
                                 } else {
                                    enemy.frames = 6;
                                    enemy.action = 4;
                                 }

                                 this.targetIndex = index;
                              }
                           }
                        } else if ((Player.action == 5 || Player.action == 8) && Player.frames == 1 && enemy.action != 4 && enemy.action != 1 && enemy.action != 9) {
                           if (enemy.action != 6 && enemy.action != 16) {
                              enemy.hp -= Player.kickDamage;
                           }

                           if (enemy.hp <= 0) {
                              enemy.action = 7;
                              enemy.frames = 15;
                           } else if (enemy.action != 6 && enemy.action != 16) {
                              enemy.frames = 50;
                              enemy.action = 6;
                           }

                           this.targetIndex = index;
                        }
                     }

                     // The player's special hits when its point is within 22 px to the right of
                     // the enemy's x; it is then parked at -100 so it hits only once.
                     if (Player.action == 9 && this.specialDrawX < enemy.x + 22 && this.specialDrawX > enemy.x) {
                        this.specialDrawX = -100;
                        this.specialDrawY = -100;
                        enemy.hp -= Player.kickDamage;
                        if (enemy.hp <= 0) {
                           enemy.action = 7;
                           enemy.frames = 15;
                        } else if (this.enemyState != 6 && enemy.action != 6) {
                           enemy.frames = 50;
                           enemy.action = 6;
                        }

                        this.targetIndex = index;
                     }

                     // Close-range punch check: marks the player as hitting and sets guarded while
                     // the enemy is knocked down. It also puts an enemy at 0 hp or less into the
                     // 15-loop death action.
                     if ((enemy.facing == 1 && Math.abs(195 - Player.y) < 50 && Math.abs(enemy.x - Player.x) < 30 || enemy.facing == 0 && Math.abs(195 - Player.y) < 50 && Math.abs(enemy.x - Player.x) < 20) && Player.action == 1) {
                        Player.hitting = true;
                        if (enemy.action == 6) {
                           this.guarded = true;
                           this.targetIndex = index;
                        } else {
                           this.guarded = false;
                        }

                        if (enemy.hp <= 0) {
                           enemy.action = 7;
                           enemy.frames = 15;
                        }
                     }

                     // The dash and action 15 hit on frames 1 for kickDamage, doubled for action
                     // 15; an enemy already knocked down or retreating takes no damage.
                     if (((Player.action == 15 || Player.action == 13) && enemy.action != 6 && enemy.facing == 1 && Math.abs(195 - Player.y) < 50 && Math.abs(enemy.x - Player.x) < 50 || enemy.facing == 0 && Math.abs(195 - Player.y) < 50 && Math.abs(enemy.x - Player.x) < 20) && (Player.action == 15 || Player.action == 13) && Player.frames == 1 && enemy.action != 4 && enemy.action != 9) {
                        if (this.enemyState != 6 && enemy.action != 6 && enemy.action != 16) {
                           if (Player.action == 15) {
                              enemy.hp -= 2 * Player.kickDamage;
                           } else {
                              enemy.hp -= Player.kickDamage;
                           }
                        }

                        if (enemy.hp <= 0) {
                           enemy.action = 7;
                           enemy.frames = 15;
                        } else if (this.enemyState != 6 && enemy.action != 6 && enemy.action != 16) {
                           enemy.frames = 50;
                           enemy.action = 6;
                        }

                        this.targetIndex = index;
                     }

                     // When an enemy's frames reach 0 it picks its next action. Otherwise the else
                     // branch applies the current action's movement and attacks and lowers frames
                     // by one.
                     if (enemy.frames == 0) {
                        // A knockdown ends by sliding the enemy 8 px in the direction the player
                        // faces, within the screen; a finished death frees the slot.
                        if (enemy.action == 6) {
                           if (Player.facing == 1) {
                              if (enemy.x + 8 < this.screenWidth) {
                                 enemy.x += 8;
                              }
                           } else if (enemy.x - 8 > 0) {
                              enemy.x -= 8;
                           }
                        } else if (enemy.action == 7) {
                           enemy.type = 0;
                        }

                        if (Player.action == 1 && enemy.action != 6) {
                           if (Player.x > this.screenWidth / 2) {
                              enemy.facing = 1;
                              if (enemy.x - 3 > 0) {
                                 enemy.x -= 3;
                              }
                           } else {
                              enemy.facing = 0;
                              if (enemy.x + enemy.width + 5 < this.screenWidth) {
                                 enemy.x += 3;
                              }
                           }
                        }

                        int roll;
                        // The roll is 0 to 9. 0 idles for 40 loops, 1 retreats for 20, 2 to 4 walk
                        // for 14, 5 to 7 punch for 9, and 8 or 9 use a special for 30 if the enemy
                        // has power. With no power, neither of those two values applies, frames
                        // stays 0 and the roll repeats next loop.
                        if ((roll = (this.random.nextInt() >>> 1) % 10) <= 0) {
                           enemy.frames = 40;
                           enemy.action = 0;
                        } else if (roll < 2) {
                           enemy.frames = 20;
                           enemy.action = 16;
                        } else if (roll < 5) {
                           enemy.frames = 14;
                           enemy.action = 2;
                        } else if (roll < 8) {
                           enemy.frames = 9;
                           enemy.action = 1;
                        } else if (roll < 11 && enemy.power != 0) {
                           enemy.frames = 30;
                           enemy.action = 9;
                        }

                        // While the player walks, each of the two checks either steps the enemy 3
                        // px toward the player or sets a 9-frame punch. At most one of them can
                        // step, so the enemy always ends this choice punching.
                        if (Player.action == 2) {
                           if (enemy.x - 3 > Player.x + Player.width) {
                              enemy.facing = 0;
                              enemy.x -= 3;
                           } else {
                              enemy.frames = 9;
                              enemy.action = 1;
                           }

                           if (enemy.x + enemy.width + 3 < Player.x) {
                              enemy.facing = 1;
                              enemy.x += 3;
                           } else {
                              enemy.frames = 9;
                              enemy.action = 1;
                           }
                        }
                     } else {
                        if (Player.action == 1 && enemy.action != 6) {
                           if (Player.x > this.screenWidth / 2) {
                              enemy.facing = 1;
                              if (enemy.x - 3 > 0) {
                                 enemy.x -= 3;
                              }
                           } else {
                              enemy.facing = 0;
                              if (enemy.x + enemy.width + 5 < this.screenWidth) {
                                 enemy.x += 3;
                              }
                           }
                        }

                        // A walking enemy closes in 2 px per loop until a 2 px gap remains. An
                        // idle enemy within 30 px of the player jumps 10 px toward the middle:
                        // left if it is right of x 88, right otherwise. A reeling enemy facing 0
                        // slides 5 px right.
                        if (enemy.action == 2) {
                           if (Player.x > enemy.x) {
                              if (enemy.x + enemy.width + 2 < Player.x) {
                                 enemy.x += 2;
                              }
                           } else if (enemy.x - 2 > Player.x + Player.width - 5) {
                              enemy.x -= 2;
                           }
                        } else if (enemy.action == 0) {
                           if (Math.abs(Player.x - enemy.x) < 30) {
                              if (this.screenWidth - enemy.x < this.screenWidth / 2) {
                                 if (enemy.x - 10 > 0) {
                                    enemy.x -= 10;
                                 }
                              } else if (enemy.x + 10 < this.screenWidth) {
                                 enemy.x += 10;
                              }
                           }
                        } else if (enemy.action == 4) {
                           if (enemy.facing == 0) {
                              if (enemy.x + 5 < this.screenWidth) {
                                 enemy.x += 5;
                              } else if (enemy.x - 5 > 0) {
                                 enemy.x -= 5;
                              }
                           }
                        } else if (enemy.action == 0) {
                           if (index == this.hitEnemyIndex) {
                              this.guarded = false;
                           }
                        } else if (enemy.action == 1) {
                           // An enemy punch lands on any loop where the boxes come within 10 px
                           // sideways and 20 px vertically while the player is idle or walking.
                           // Damage applies only if damageEnabled, and the player then reels for 6
                           // loops or, at 0 hp, starts dying. While reeling, the player is outside
                           // this test.
                           if (Player.action != 4 && Player.action != 1 && Player.action != 9 && Player.action != 13 && (Player.action == 2 || Player.action == 0) && enemy.x < Player.x + Player.width + 10 && enemy.x + enemy.width + 10 > Player.x && 195 < Player.y + Player.height + 20 && 195 + enemy.height + 20 > Player.y) {
                              if (damageEnabled) {
                                 Player.hp -= enemy.damage;
                              }

                              Player.frames = 6;
                              Player.action = 4;
                              if (Player.hp <= 0) {
                                 Player.action = 7;
                                 Player.frames = 40;
                              }
                           }
                        } else if (enemy.action == 9 && Player.action != this.crouchState && Player.action != 15 && this.specialX < Player.x + 22 && this.specialX > Player.x && this.specialY - 10 > Player.y - 40 && this.specialY - 10 < Player.y) {
                           this.specialX = -100;
                           this.specialY = -100;
                           if (damageEnabled) {
                              Player.hp -= enemy.damage;
                           }

                           Player.action = 4;
                           Player.frames = 6;
                           if (Player.hp <= 0) {
                              Player.action = 7;
                              Player.frames = 40;
                           }
                        }

                        --enemy.frames;
                     }
                  }
               }

               if (Player.hitting) {
                  ++Player.comboCount;
               } else {
                  Player.comboCount = 0;
               }
            }

            // Bonus time counts only on stage 999.
            if (this.stage == 999) {
               ++this.bonusTicks;
            }

            this.transitionCount = 0;
         } else if (this.state == 14) {
            if (this.selectPressed) {
               this.selectPressed = false;
               this.introTimer = 0;
               this.introDone = false;
               this.state = 1;
            }
         } else if (this.state == 3) {
            // After 100 loops of the loss banner, the game is marked lost, the resume entry is
            // removed and the menu reopens at entry 0.
            if (this.failDelay > 0) {
               --this.failDelay;
            } else {
               this.gameOverPending = true;
               fullVersion = false;
               if (this.transitionCount <= 0) {
                  menuCursorY = 166;
                  menuIndex = 0;
                  this.state = 11;
                  ++this.transitionCount;
               }
            }
         } else if (this.state == 2) {
            // After 100 loops of the win banner, the menu returns without the resume entry; the
            // menu cursor is left where it was.
            if (this.winDelay > 0) {
               --this.winDelay;
            } else {
               fullVersion = false;
               if (this.transitionCount <= 0) {
                  this.state = 11;
                  ++this.transitionCount;
               }
            }
         } else if (this.state == 4) {
            // While the clear screen shows, power is emptied and the pre-round screen is set to
            // show the next opponent. After 200 loops the stage rises, an opponent is spawned for
            // stages 2 to 5, health is restored and the background is swapped. The release methods
            // all just drop backImage and request garbage collection, so only the load call
            // decides the new picture.
            Player.power = 0;
            this.selectingFighter = false;
            this.introTimer = 0;
            if (this.stageClearDelay > 0) {
               --this.stageClearDelay;
            } else {
               ++this.stage;
               if (this.stage == 2) {
                  this.spawnEnemy(2);
               } else if (this.stage == 3) {
                  this.spawnEnemy(3);
               } else if (this.stage == 4) {
                  this.spawnEnemy(4);
               } else if (this.stage == 5) {
                  this.spawnEnemy(5);
               }

               Player.hp = 100;
               this.state = 14;
               if (this.stage == 2) {
                  this.releaseBack1();
                  this.loadBack2();
               } else if (this.stage == 3) {
                  this.releaseBack1();
                  this.loadBack3();
               } else if (this.stage == 4) {
                  this.releaseBack3();
                  this.loadBack4();
               } else if (this.stage == 5) {
                  this.releaseBack4();
                  this.loadBack5();
               } else if (this.stage == 999) {
                  this.releaseBack2();
                  this.loadBack999();
               }
            }
         } else if (this.state == 10) {
            // Each loop loads whatever images are still missing. A failure is printed and retried
            // on the next loop, and slots already loaded are skipped.
            try {
               for (int index = 0; index < 8; ++index) {
                  if (this.itemImages[index] == null) {
                     this.itemImages[index] = Image.createImage("/item" + index + ".png");
                  }
               }

               for (int index = 0; index < this.iconImages.length; ++index) {
                  if (this.iconImages[index] == null) {
                     this.iconImages[index] = Image.createImage("/i" + index + ".png");
                  }
               }

               if (this.backImage == null) {
                  this.backImage = Image.createImage("/back1.png");
               }

               if (this.bloodImage == null) {
                  this.bloodImage = Image.createImage("/blood.png");
               }

               if (this.scoreDigits == null) {
                  this.scoreDigits = Image.createImage("/imgScore.png");
               }

               if (this.scoreImage2 == null) {
                  this.scoreImage2 = Image.createImage("/imgScore2.png");
               }

               if (this.planeImage == null) {
                  this.planeImage = Image.createImage("/imgplane.png");
               }
            } catch (IOException exception) {
               exception.printStackTrace();
               System.out.println("load image  error: " + exception);
            }

            try {
               // fighterImages holds 21 slots, so length / 3 = 7 images per group. Files c0..c6
               // fill slots 0..6, b0..b6 fill 7..13 and d0..d6 fill 14..20, matching the seven-pose
               // groups used in drawing. Slots already loaded are skipped, so a retry after an
               // IOException only fetches what is still missing.
               for (int index = 0; index < this.fighterImages.length / 3; ++index) {
                  if (this.fighterImages[index] == null) {
                     this.fighterImages[index] = Image.createImage("/c" + index + ".png");
                  }
               }

               for (int index = 0; index < this.fighterImages.length / 3; ++index) {
                  if (this.fighterImages[index + 7] == null) {
                     this.fighterImages[index + 7] = Image.createImage("/b" + index + ".png");
                  }
               }

               for (int index = 0; index < this.fighterImages.length / 3; ++index) {
                  if (this.fighterImages[index + 14] == null) {
                     this.fighterImages[index + 14] = Image.createImage("/d" + index + ".png");
                  }
               }

               // The sixth successful pass, with loadProgress at 5, moves on to fighter choice. An
               // IOException in this block skips the increment, so that pass repeats.
               if (this.loadProgress == 5) {
                  this.state = 14;
               }

               ++this.loadProgress;
            } catch (IOException exception) {
               exception.printStackTrace();
               System.out.println("load imgEnemies  error: " + exception);
            }
         }

         // A pass faster than 20 ms sleeps a full 20 ms rather than the remainder; a slower pass
         // does not sleep.
         if (System.currentTimeMillis() - frameStart < 20L) {
            try {
               Thread.sleep(20L);
            } catch (InterruptedException exception) {
               exception.printStackTrace();
            }
         }

         // serviceRepaints blocks until paint has run, so each loop's paint sees that loop's logic
         // and finishes before the next loop begins.
         this.repaint();
         this.serviceRepaints();
      }
   }

   /**
    * Puts the given type into the first free slot, placed 30 px from the right edge, walking,
    * facing 0 and without power; hp, damage and size come from the type. With no free slot nothing
    * changes, and types outside 1 to 5 keep the slot's previous stats.
    */
   private void spawnEnemy(int type) {
      for (int index = 0; index < this.enemies.length; ++index) {
         if (this.enemies[index].type == 0) {
            this.enemies[index].x = this.screenWidth - 30;
            this.enemies[index].type = type;
            this.enemies[index].action = 2;
            this.enemies[index].facing = 0;
            this.enemies[index].power = 0;
            if (this.enemies[index].type == 1) {
               this.enemies[index].hp = 100;
               this.enemies[index].maxHp = 100;
               this.enemies[index].damage = 12;
               this.enemies[index].width = 30;
               this.enemies[index].height = 13;
            } else if (this.enemies[index].type == 2) {
               this.enemies[index].hp = 100;
               this.enemies[index].maxHp = 100;
               this.enemies[index].damage = 13;
               this.enemies[index].width = 30;
               this.enemies[index].height = 33;
            } else if (this.enemies[index].type == 3) {
               this.enemies[index].hp = 100;
               this.enemies[index].maxHp = 100;
               this.enemies[index].damage = 14;
               this.enemies[index].width = 31;
               this.enemies[index].height = 25;
            } else if (this.enemies[index].type == 4) {
               this.enemies[index].hp = 100;
               this.enemies[index].maxHp = 100;
               this.enemies[index].damage = 15;
               this.enemies[index].width = 30;
               this.enemies[index].height = 17;
            } else if (this.enemies[index].type == 5) {
               this.enemies[index].hp = 100;
               this.enemies[index].maxHp = 100;
               this.enemies[index].damage = 15;
               this.enemies[index].width = 38;
               this.enemies[index].height = 20;
            }

            break;
         }
      }

   }

   /**
    * Anchor 0 is treated as TOP | LEFT, as with the unmirrored draws.
    */
   private static void drawMirrored(Graphics graphics, Image image, int x, int y) {
      // Draws the whole image flipped left to right, so each pose needs only one image for both
      // facings.
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, 0);
   }

   /**
    * Drops the background and asks for garbage collection before the next one loads.
    */
   private void releaseBack1() {
      this.backImage = null;
      System.gc();
   }

   /**
    * A failed load is printed and leaves backImage as it was, which after a release is null.
    */
   private void loadBack2() {
      try {
         this.backImage = Image.createImage("/back2.png");
      } catch (IOException exception) {
         exception.printStackTrace();
      }

   }

   private void releaseBack2() {
      this.backImage = null;
      System.gc();
   }

   private void loadBack3() {
      try {
         this.backImage = Image.createImage("/back3.png");
      } catch (IOException exception) {
         exception.printStackTrace();
      }

   }

   private void releaseBack3() {
      this.backImage = null;
      System.gc();
   }

   private void loadBack4() {
      try {
         this.backImage = Image.createImage("/back4.png");
      } catch (IOException exception) {
         exception.printStackTrace();
      }

   }

   private void releaseBack4() {
      this.backImage = null;
      System.gc();
   }

   private void loadBack5() {
      try {
         this.backImage = Image.createImage("/back5.png");
      } catch (IOException exception) {
         exception.printStackTrace();
      }

   }

   private void loadBack999() {
      try {
         this.backImage = Image.createImage("/back999.png");
      } catch (IOException exception) {
         exception.printStackTrace();
      }

   }

   /**
    * Clears every input flag, including the pound and star flags, which showNotify and hideNotify
    * leave alone.
    */
   private void clearInputs() {
      this.zeroPressed = false;
      this.leftJumpPressed = false;
      this.rightJumpPressed = false;
      this.jumpPressed = false;
      this.downPressed = false;
      this.leftPressed = false;
      this.rightPressed = false;
      this.firePressed = false;
      this.selectPressed = false;
      this.backPressed = false;
      this.specialPressed = false;
      this.frontAttackPressed = false;
   }

   private void fillBlack(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Prepares a new game: background 1, stage 1, a type 1 enemy at full health, and reset player
    * stats and timers. It goes to fighter choice when the icons are loaded and to the loading
    * phase otherwise.
    */
   private void resetGame() {
      try {
         this.backImage = null;
         this.backImage = Image.createImage("/back1.png");
      } catch (IOException exception) {
         exception.printStackTrace();
      }

      this.stage = 1;
      // spawnEnemy only fills a slot whose type is 0, so the enemy fields are also set directly
      // below, in case the slot still holds the previous game's enemy.
      this.spawnEnemy(1);
      Enemy first = this.enemies[0];
      first.type = 1;
      first.height = 20;
      first.hp = 100;
      first.power = 0;
      this.score = 0;
      Player.facing = 1;
      Player.x = 20;
      Player.y = 195;
      Player.hp = 100;
      // Lives are set to 0, so in a game started here the first death ends it.
      Player.lives = 0;
      // Punch 8 and kick 13: against 100 hp enemies, that is 13 punches or 8 kicks.
      Player.punchDamage = 8;
      Player.kickDamage = 13;
      Player.action = 0;
      Player.invincibleTicks = 40;
      this.failDelay = 0;
      this.winDelay = 0;
      this.stageClearDelay = 0;
      this.backPressed = false;
      this.paused = false;
      this.introTimer = 0;
      this.bonusTicks = 0;
      this.timeLeft = 60;
      // iconImages[1] is loaded in state 10, so it shows whether loading has already happened.
      if (this.iconImages[1] != null) {
         this.state = 14;
      } else {
         this.state = 10;
      }

      this.selectingFighter = true;
      Player.power = 0;
   }

   /**
    * Asks messageSender to send, then returns callbackFlag as it stands right after send returns.
    * That value reflects this send only if setCallbackFlag has been called by then.
    */
   static boolean sendMessage(GameCanvas canvas, String address, String content) {
      canvas.messageSender.send(address, content);
      return canvas.callbackFlag;
   }

   /**
    * Clears gameOverPending and always returns false; the value argument is ignored.
    */
   static boolean clearGameOverPending(GameCanvas canvas, boolean value) {
      canvas.gameOverPending = false;
      return false;
   }

   /**
    * Starts a new game through resetGame, which picks fighter choice or loading.
    */
   static void startNewGame(GameCanvas canvas) {
      canvas.resetGame();
   }

   /**
    * Drops the title image, which the title menu reloads when drawn, and returns null; the
    * argument is ignored.
    */
   static Image clearTitleImage(GameCanvas canvas, Image image) {
      canvas.titleImage = null;
      return null;
   }

   /**
    * Switches to the title menu and returns 11, the menu's state code; the argument is ignored.
    */
   static int showMenu(GameCanvas canvas, int value) {
      canvas.state = 11;
      return 11;
   }
}
