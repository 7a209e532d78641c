/*
 * Runs a road view, where a swaying finder is steered over a horizontally repeating road image
 * toward three signs, and three minigames opened from those signs: catching falling drops,
 * repeating a direction sequence, and predicting which post a ball dropped through posts and bars
 * ends on. The host calls tick with elapsed milliseconds and paint with a Graphics. Both switch on
 * state, 0 for the road and 1 to 3 for the minigames, and tick asks the midlet for a repaint after
 * each update. enterLevel loads a minigame and sets state, startLevel runs that minigame's
 * per-stage setup, and restart frees minigame images and returns to the road. Positions are mostly
 * fixed point in 1/256 pixel, sized from the bounds kept by setBounds and from xUnit and yUnit,
 * and all three minigames share score, lives, stage and the round timers.
 */
package unnamed;

import com.ixvovio.game.GameMIDletRBT;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields ending in Fixed, the scroll and offset fields, ring entries, ballPos and the unit sizes
 * are in 1/256 pixel, and barDepth is in 1/256 grid unit, so >> 8 turns most of them into whole
 * pixels or units.
 */
public final class LevelScreen {
    public GameMIDletRBT midlet;
    /**
     * pause sets both flags, and tick does nothing while paused. After resume, the still-set
     * pauseRequested makes the first tick only clear itself and repaint, so no game update runs on
     * the first frame after a pause.
     */
    public boolean paused = false;
    public boolean pauseRequested = false;
    /**
     * 0 is the road and 1 to 3 are the minigames in enterLevel's switch. enterLevel holds it at -1
     * while images load; no case in tick or paint matches -1, so nothing updates or draws in
     * between.
     */
    public int state;
    /**
     * A fire press delivered outside the key poll. updateGame and updateLevelThree each count it
     * as one fire and clear it. initRoad and enterLevel also clear it, so a stale press does not
     * carry into the next screen.
     */
    public boolean fireHeld = false;

    /**
     * Entry i is the stage whose completion first sets midlet.levelUnlocked[i]. updateLevelOne
     * uses entry 0, updateLevelTwo entry 1 and updateLevelThree entry 2.
     */
    private static final int[] BONUS_STAGES = { 5, 8, 8 };

    public Image headerImage = null;
    public Image clockImage = null;
    public Image keyIconImage = null;
    /**
     * Pixel size of the single road image. The road repeats every roadWidth pixels across, so
     * finder, road and sign x values wrap by it.
     */
    public int roadWidth;
    public int roadHeight;
    public int centerX;
    public int centerY;
    public int left;
    public int top;
    public int right;
    public int bottom;
    /**
     * Bit mask read by paintKeyIcon; each minigame's init sets the bits for the icons it shows.
     */
    public int keyIcons;
    /**
     * Cached HUD strings. paintHud rebuilds a null entry from currentScore, lives or secondsLeft,
     * so code that changes one of those values calls clearTexts.
     */
    public String scoreText = null;
    public String livesText = null;
    public String timeText = null;
    /**
     * timeLeft rounded up to whole seconds, so 15001 ms shows as 16. The updates call clearTexts
     * only when this number changes, which keeps string building to once a second.
     */
    public int secondsLeft;
    /**
     * Size of the road viewport: the bounds minus the 30-pixel header strip at the top.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Finder offset from the view centre in 1/256 pixel. updateGame holds offsetX within half the
     * view width and offsetY within a quarter of the view height, except where clampScroll pushes
     * overshoot into offsetY at the road ends.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Road position, in 1/256 pixel, shown at the view centre. scrollX advances every frame and
     * wraps by the road width; clampScroll bounds scrollY.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Both are in 1/256 pixel per second, scaled to the road width against a width of 217. At that
     * width initRoad gives 2560 and 10240, which is 10 and 40 pixels per second.
     */
    public int scrollSpeed;
    public int steerSpeed;
    public Image[] roadImages;
    public int[] roadOffsets;
    /**
     * x,y pairs of the sign positions in road-image pixels, filled by initRoad. Their order
     * decides which level each sign opens in updateGame.
     */
    public int[] pathPoints;
    /**
     * Level number of the sign the finder is on, or -1. updateGame compares each frame's result
     * with it to show the sign's name once per arrival.
     */
    public int hitSign;
    /**
     * signLevel runs 0 to 3, one more for each of the 20, 15 and 10 pixel thresholds that the
     * nearest sign is within. paintBushes shows hitSign's frame only while it is above 0.
     */
    public int signLevel;
    public int signTimer;
    /**
     * One timer in ms and one frame counter per sign, advanced by advanceSignFrames and read by
     * paintSigns through the sign's index.
     */
    public int[] frameTimers;
    public int[] signFrames;

    /**
     * Frame delays in ms, taken in turn by advanceSignFrames.
     */
    public static final int[] FRAME_DELAYS = { 203, 237, 263, 287 };

    /**
     * Index of the next FRAME_DELAYS entry to hand out; it cycles through all four delays across
     * the three counters.
     */
    public int delayIndex;
    public Image cloudImage = null;
    public Image signImage = null;
    public Image extraImage = null;
    public Image roadSignImage = null;

    /**
     * Countdown timers in ms for the two repeating road sounds: one while the finder stands still
     * and one while it is steered.
     */
    private int idleSoundTimer = 0;
    private int moveSoundTimer = 0;
    /**
     * Sway clocks in ms, wrapped at 3000 and 3500 so the two axes drift out of step.
     */
    private int phaseX = 0;
    private int phaseY = 0;
    /**
     * Sway offsets in 1/256 pixel. Both updateGame and paintRoad add them to the finder position,
     * so the sign test and the drawing use the swayed point.
     */
    private int sinX = 0;
    private int sinY = 0;

    public Image bushImage = null;
    public Image hedgeImage = null;
    public Image flagImage = null;
    public Image wheelImage = null;
    public Image shoulderImage = null;
    /**
     * Set only when finishing a bonus stage sets its unlock slot for the first time; enterLevel
     * and startLevel clear it.
     */
    public boolean bonusEarned = false;
    /**
     * Score of the current minigame run, reset by enterLevel. clampBestScore copies it into
     * bestScore1, bestScore2 or bestScore3 for states 1, 2 and 3, and getTotalScore adds those
     * three.
     */
    public int currentScore;
    public int lives;
    public int bestScore1;
    public int stage;
    public int bestScore2;
    public int bestScore3;
    /**
     * Round time left in ms. Each setup method sets it and that minigame's update counts it down,
     * stopping at 0.
     */
    private int timeLeft;
    /**
     * scoreBase and bonusScore drive the one-second tally after a cleared stage. currentScore
     * rises from scoreBase by the share of pauseTimer already spent; for example bonusScore 50
     * with 400 ms left adds 30.
     */
    private int bonusScore;
    private int scoreBase;
    private int pauseTimer;
    /**
     * One grid unit in 1/256 pixel: xUnit is a sixteenth of the view width and yUnit a
     * thirty-second of its height, both set in start. A width of 176 gives xUnit 2816, which is 11
     * pixels.
     */
    public int xUnit;
    public int yUnit;

    /**
     * One row of six per stage for the drop game. Column 0 is the sweep speed in 256ths of the
     * track width per second, column 1 the longest random gap between sweep reversals in ms,
     * column 2 the ms between drops, and column 3 the base fall time in ms. setupLevelOne reads no
     * further columns.
     */
    private static final int[] LEVEL_TABLE = { 64, 1000, 1000, 1000, 0, 0, 64, 2000, 900, 900, 0, 0, 64, 3000, 800,
            800, 0, 0, 85, 4000, 700, 700, 0, 0, 85, 5000, 600, 600, 0, 0, 85, 6000, 500, 600, 0, 0, 128, 7000, 400,
            600, 0, 0, 128, 8000, 400, 600, 0, 0, 128, 9000, 400, 600, 0, 0, 128, 10000, 400, 600, 0, 0, 256, 11000,
            400, 600, 0, 0 };

    /**
     * Drop game phase: 1 while playing, 3 after a drop reaches the ground, and 4 during the score
     * tally once the round ends with every drop caught.
     */
    private int phase;
    /**
     * After a missed drop the remaining drops are removed one at a time: none until crashTimer
     * passes crashThreshold ms, then one every crashStep ms. paintLevelOne uses the same step to
     * stagger their fading frames.
     */
    private static int crashThreshold = 512;
    private static int crashStep = 128;
    /**
     * Track size in 1/256 pixel. initLevelOne sets the drop and catcher sizes below as fixed
     * fractions of it.
     */
    private int trackWidthFixed;
    private int trackHeightFixed;
    private int aimOffset;
    private int aimBias;
    private int dropWidthFixed;
    private int dropHeightFixed;
    private int playerWidth;
    private int playerHeight;
    /**
     * Catcher centre x in 1/256 pixel from the track's left edge, clamped to 0 through
     * trackWidthFixed.
     */
    private int playerX;
    private int playerSpeed;
    /**
     * Sweeping x where each new drop starts. sweepSpeed moves it, direction (1 or -1) sets which
     * way, and reverseTimer counts down to the next random reversal.
     */
    private int spawnX;
    private int sweepSpeed;
    private int reverseTimer;
    private int reverseRange;
    /**
     * Counts down to the next drop. Adding dropInterval instead of resetting keeps the spawn rate
     * steady when a frame overshoots.
     */
    private int dropTimer;
    private int dropInterval;
    private int direction;
    /**
     * Drops live in a ring buffer of ringSize x,y pairs in ringData. ringRead is the oldest live
     * drop and ringWrite the next free slot; equal indices mean the ring is empty.
     */
    private int ringCapacity = 20;
    /**
     * Drop fall speed in 1/256 pixel per second, derived by setupLevelOne from the LEVEL_TABLE
     * fall time.
     */
    private int fallSpeed;
    private int crashTimer;
    private int[] ringData = new int[2 * ringCapacity];
    public int ringSize = ringCapacity;
    private int ringWrite;
    private int ringRead;
    /**
     * Catcher frame in the three-frame catcherImage strip: 0 during a catch flash, 1 while moving
     * left and 2 while moving right.
     */
    private int playerFrame;
    /**
     * Milliseconds left of the catch flash; each catch sets it to 100.
     */
    private int hitFlash;
    private int spawnTimer;
    public Image dropImage = null;
    public Image carImage = null;
    public Image treeImage = null;
    public Image cloudsImage = null;
    public Image groundImage = null;
    public Image catcherImage = null;

    /**
     * One row of two per stage for the sequence game: number of steps, then the percent chance
     * that a step differs from the one before it.
     */
    private static final int[] SEQUENCE_TABLE = { 4, 25, 4, 25, 5, 25, 4, 25, 5, 35, 5, 35, 6, 35, 5, 35, 6, 45, 7, 45, 8,
            45, 9, 45, 8, 75, 9, 75, 10, 75, 11, 75, 10, 75, 11, 75, 12, 75, 13, 75, 12, 75, 13, 75, 14, 75, 15, 75 };

    /**
     * Six poses. mapPose picks pose 0 when no choice is shown, 1 to 4 for the four choices, and 5
     * after a wrong pick.
     */
    private static final int[] POSE_FRAMES = { 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 0, 1, 1, 1, 2, 1, 1, 2, 1, 2, 2, 1, 0, 0, 0,
            1, 1, 0, 0, 2, 0, 0, 0, 0, 0 };

    private static final int[] POSE_OFFSETS = { 8, 0, 10, 17, 16, 19, 5, 19, 11, 28, 5, 28, 8, 0, 10, 17, 10, 19, 0, 6, 11,
            28, 5, 28, 9, 1, 14, 19, 21, 6, 5, 19, 19, 28, 5, 28, 13, 0, 11, 18, 12, 20, 2, 18, 15, 28, 5, 28, 8, 0, 10,
            17, 16, 4, 0, 6, 11, 28, 5, 28, 11, 0, 10, 17, 16, 19, 5, 19, 11, 28, 5, 28 };

    /**
     * Fill colour of the highlighted disc quarter, indexed by choice 0 to 3.
     */
    private static final int[] CHOICE_COLORS = { 15531980, 11730396, 16757724, 13886975 };

    /**
     * Sequence game phase: 1 plays the sequence, 2 takes input, 3 follows a wrong or late input,
     * and 4 runs the score tally.
     */
    public int phase2;
    /**
     * The directions to repeat: 0 up, 1 left, 2 down, 3 right, as updateLevelTwo matches them
     * against keys. setupLevelTwo replaces the array when a stage needs more steps.
     */
    public int[] choiceSeq = new int[16];
    public int sequenceLength;
    public int pickCount;
    /**
     * Playback clock in ms. It starts at -1000 for a one-second lead-in and shows step n during
     * second n.
     */
    public int introTime;
    /**
     * Disc radii and centre in pixels relative to the view's top-left corner, set in initLevelTwo
     * from the grid units.
     */
    public int[] discRadius = new int[2];
    public int[] discPos = new int[2];
    /**
     * Counts down from 3000 ms in a loop and drives the two-frame animImage and the particle
     * drift.
     */
    public int animTime;
    public Image animImage = null;
    public Image skyImage = null;
    public Image horizonImage = null;
    public Image meadowImage = null;
    public Image poseTorso = null;
    public Image poseHead = null;
    public Image poseArmA = null;
    public Image poseArmB = null;
    public Image poseLegA = null;
    public Image poseLegB = null;
    public int crashTime;
    /**
     * sequenceIndex counts correct inputs. shownIndex trails it while entered steps are echoed
     * back; each echo lasts 1000 ms of shownTimer, and the two are equal again once every entered
     * step has been echoed.
     */
    public int sequenceIndex;
    public int shownIndex;
    /**
     * Set by a wrong key, or by time running out with steps left. It blocks further input and
     * leads to phase 3 once the echo has caught up.
     */
    public boolean wrongPick;
    public int shownTimer;

    /**
     * One row of four per stage for the post-and-bar game: three flags for whether bars 0 to 2
     * move, then the round time in ms.
     */
    private static final int[] BAR_TABLE = { 0, 0, 0, 10000, 0, 0, 0, 9000, 0, 0, 0, 8000, 0, 0, 0, 7000, 0, 0, 0,
            6000, 0, 0, 0, 5000, 1, 0, 0, 4000, 0, 1, 0, 4000, 0, 0, 1, 4000, 1, 0, 1, 4000, 1, 1, 0, 4000, 0, 1, 1,
            4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1,
            4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1,
            4000, 1, 1, 1, 4000 };

    /**
     * Post-and-bar game phase: 1 while aiming, 6 while the ball travels, 4 after it ends on the
     * wrong post, and 5 during the score tally.
     */
    public int phase3;
    public int failTimer;
    /**
     * selected is the post the ball starts from; it is random per stage and walks on some stages.
     * cursor is the post the player marks, and the round is won when the ball ends there. Both run
     * 0 to 3.
     */
    public int selected;
    public int cursor;
    /**
     * Bars move between these depths: 0 and 5 grid units, in 1/256 units, measured from two units
     * below the post tops.
     */
    public int minDepth;
    public int maxDepth;
    /**
     * Per bar: depth in 1/256 grid units, and speed in those units per second. A speed of 0 keeps
     * the bar still.
     */
    public int[] barDepth = new int[3];
    public int[] barSpeed = new int[3];
    /**
     * While the ball travels, currentPost is the post it is on, targetPost the post it slides
     * toward, nextBar the bar it meets next or -1, and ballPos its x,y in 1/256 pixel from the
     * view's top-left corner.
     */
    public int currentPost;
    public int[] ballPos = new int[2];
    public int targetPost;
    public int nextBar;
    public int ballSpeed;
    public Image unusedImage = null;
    /**
     * Half-thickness in pixels of posts, bars and ball.
     */
    public int dotRadius;
    /**
     * flashTimer selects playerImage's flash frame while above 0. blinkTimer cycles every 500 ms
     * during the tally and selects the targetImage frame.
     */
    public int flashTimer;
    public int blinkTimer;
    public Image playerImage = null;
    public Image targetImage = null;
    /**
     * When walkSelected is set, selected moves one post every 2000 ms in walkDirection and turns
     * at posts 0 and 3.
     */
    public boolean walkSelected = false;
    public int walkDirection = 0;
    public int walkTimer = 0;
    /**
     * Milliseconds since the ball was released.
     */
    public int stateTime = 0;

    /**
     * Fixed-point sine of an angle given in degrees * 256; the result is scaled by 256.
     */
    public int sin(int angle) {
        // Sine is odd, so the sign is stripped here and restored at the end; the rest works on a
        // non-negative angle.
        int negative = 0;
        if (angle < 0) {
            negative = 1;
            angle = -angle;
        }
        // 92160 is 360 degrees and 23040 is 90 degrees in these units. Angles from 90 to 180
        // degrees mirror to 180 minus the angle, angles from 180 to 360 use the negated sine of
        // the angle minus 180, and 90 degrees returns exactly 256.
        angle %= 92160;
        int result = 0;
        if (angle == 0)
            result = 0;
        else if (angle == 23040)
            result = 256;
        else if (angle < 23040) {
            // Taylor series x - x^3/6 + x^5/120 in fixed point
            int shift = 12;
            // Turns degrees * 256 into radians in 1/4096, since 205887 / 4096 is about 256 * pi /
            // 180. The division by 180 truncates first.
            int x = (angle / 180) * 205887 >> shift;
            // x2 is x squared in 1/256, so the cubic and fifth-power terms also come out in 1/256,
            // the scale of the result.
            int x2 = x * x >> 16;
            int cubic = ((x2 * x >> shift) / 6);
            int quintic = (x2 * x2 >> 8) * x >> shift;
            // Example: sin(7680), 30 degrees, gives x 2111, a linear term of 131, a cubic term of
            // 5 and a fifth-power term of 0, so 126 against an exact 128.
            result = x >> 4;
            result -= cubic;
            result += (quintic / 120);
        } else if (angle < 46080)
            result = sin(46080 - angle);
        else
            result = -sin(angle - 46080);
        if (negative != 0)
            result = -result;
        return result;
    }

    /**
     * Has to run before tick or paint. It sets the bounds to the HUD's content area, derives the
     * grid units from them, loads the header and the road, and enters the road state.
     */
    public void start() {
        HudScreen hudScreen = midlet.gameCanvas;
        setBounds(0, hudScreen.contentTop, HudScreen.screenWidth, hudScreen.contentTop + hudScreen.contentHeight);
        bestScore2 = 0;
        bestScore3 = 0;
        bestScore1 = 0;
        // Width and height in 1/256 pixel, so the units below keep fractions of a pixel.
        int width = this.right - this.left << 8;
        int height = this.bottom - this.top << 8;
        this.xUnit = (width / 16);
        this.yUnit = (height / 32);
        loadHeaderImages();
        initRoad();
        this.state = 0;
    }

    public final void loadHeaderImages() {
        this.headerImage = midlet.getImage(16, 0);
        this.clockImage = midlet.getImage(22, 0);
        this.keyIconImage = midlet.getImage(23, 0);
    }

    /**
     * Also releases the road arrays. Afterwards initRoad is needed before state 0 is ticked,
     * because advanceSignFrames reads frameTimers.
     */
    public final void unloadHeaderImages() {
        this.headerImage = null;
        this.clockImage = null;
        midlet.unloadImage(1, 16);
        midlet.unloadImage(1, 22);
        this.keyIconImage = null;
        midlet.unloadImage(1, 23);
        releaseRoadData();
        System.gc();
    }

    /**
     * Only the first call of a pause sets pauseRequested; calls while already paused change
     * nothing.
     */
    public final synchronized void pause() {
        if (!this.paused) {
            this.pauseRequested = true;
            this.paused = true;
        }
    }

    public final synchronized boolean isPaused() {
        return this.paused;
    }

    /**
     * Returns true in every case. A resume while not paused leaves the flags unchanged.
     */
    public final synchronized boolean resume() {
        if (this.paused)
            this.paused = false;
        return true;
    }

    public LevelScreen(GameMIDletRBT midlet) {
        this.midlet = midlet;
    }

    public final void tick(int elapsed) {
        if (this.paused)
            return;
        // A negative elapsed is handled like the first frame after a pause: no update, only a
        // repaint.
        if ((this.pauseRequested) || (elapsed < 0)) {
            this.pauseRequested = false;
            this.midlet.requestRepaint();
            return;
        }
        // Update per state. During enterLevel the state is -1, which matches no case.
        switch (this.state) {
            case 0:
                updateGame(elapsed);
                break;
            case 1:
                updateLevelOne(elapsed);
                break;
            case 2:
                updateLevelThree(elapsed);
                break;
            case 3:
                updateLevelTwo(elapsed);
        }
        // If the update paused the game, this repaint is skipped.
        if (!this.paused)
            this.midlet.requestRepaint();
    }

    /**
     * Set center, left, right, top and bottom values.
     */
    public final void setBounds(int left, int top, int right, int bottom) {
        // calculate center X,Y
        this.centerX = ((right + left) / 2);
        this.centerY = ((bottom + top) / 2);
        // The bounds are stored as given. start and restart pass the HUD content area, so bottom
        // is the top edge of the 36-pixel strip that paintHud draws below it.
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * The road state draws the road first and the header last, so the header covers anything drawn
     * into its 30 pixels. The minigames add the HUD strip below the view.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
                paintRoad(graphics);
                paintHeader(graphics);
                break;
            case 1:
                paintLevelOne(graphics);
                paintHud(graphics);
                break;
            case 2:
                paintLevelThree(graphics);
                paintHud(graphics);
                break;
            case 3:
                paintLevelTwo(graphics);
                paintHud(graphics);
        }
    }

    public void paintHeader(Graphics graphics) {
        // Clips to the 30-pixel strip at the top of the view, so everything below stays inside it.
        graphics.setClip(this.left, this.top, this.right - this.left, 30);
        if (this.headerImage != null) {
            tileImage(graphics, this.headerImage, this.left, this.top, this.right, this.top + 30);
        } else {
            graphics.setColor(16760577);
            graphics.fillRect(this.left, this.top, this.right - this.left, 30);
        }
        // The cloud band starts at x 9 and the sign image is right-anchored at x 9, so the two
        // meet there; both are centred on the HUD's headerCenterY.
        if (this.cloudImage != null) {
            int height = this.cloudImage.getHeight();
            tileImage(graphics, this.cloudImage, 9, this.midlet.gameCanvas.headerCenterY - height / 2, this.right,
                    this.midlet.gameCanvas.headerCenterY - height / 2 + height);
        }
        if (this.signImage != null) {
            graphics.drawImage(this.signImage, 9, this.midlet.gameCanvas.headerCenterY,
                    Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    /**
     * Draws one frame of a horizontal strip image, honouring the anchor flags.
     */
    public void drawImageFrame(Graphics graphics, Image image, int frame, int frameCount, int x, int y,
            int anchor) {
        // Frame width is the strip width divided by frameCount, rounded down.
        int frameWidth = image.getWidth() / frameCount;
        int drawX = x;
        int drawY = y;
        int height = image.getHeight();
        // Without RIGHT, HCENTER, BOTTOM or VCENTER the point is the top-left corner.
        if ((anchor & Graphics.RIGHT) != 0)
            drawX -= frameWidth;
        else if ((anchor & Graphics.HCENTER) != 0)
            drawX -= frameWidth / 2;
        if ((anchor & Graphics.BOTTOM) != 0)
            drawY -= height;
        else if ((anchor & Graphics.VCENTER) != 0)
            drawY -= height / 2;
        // The caller's clip is saved, narrowed to the frame's rectangle for the draw, and restored
        // at the end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipRight = clipX + graphics.getClipWidth();
        int clipBottom = clipY + graphics.getClipHeight();
        int x1 = drawX;
        int y1 = drawY;
        int x2 = x1 + frameWidth;
        int y2 = y1 + height;
        if (x1 < clipX)
            x1 = clipX;
        if (y1 < clipY)
            y1 = clipY;
        if (x2 > clipRight)
            x2 = clipRight;
        if (y2 > clipBottom)
            y2 = clipBottom;
        // The whole strip is drawn shifted left by frame widths, so the wanted frame lands under
        // the clip. Example: a 60-pixel strip of 3 frames, frame 2, anchored HCENTER at x 100,
        // gives frameWidth 20 and drawX 90. The strip is drawn at 50, and the clip from 90 to 110
        // shows its pixels 40 to 60.
        int imageX = drawX - frameWidth * frame;
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
        graphics.drawImage(image, imageX, drawY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
    }

    /**
     * Lays copies of image from x1,y1 in steps of its size; the clip cuts off the last row and
     * column.
     */
    public void tileImage(Graphics graphics, Image image, int x1, int y1, int x2, int y2) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipRight = clipX + graphics.getClipWidth();
        int clipBottom = clipY + graphics.getClipHeight();
        int height = image.getHeight();
        int width = image.getWidth();
        // This clip replaces the caller's clip rather than intersecting it. The saved clip is
        // restored after the loop.
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
        for (int y = y1; y < y2; y += height)
            for (int x = x1; x < x2; x += width)
                graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
    }

    /**
     * Each channel moves from `from` toward `to` by step/steps of its difference. The deltas are
     * shifted back into place and added to `from`, which holds for step 0 to steps because each
     * resulting channel lies between its two ends. Example: 0x102030 to 0x304050 at step 1 of 2
     * gives 0x203040.
     */
    public int lerpColor(int from, int to, int step, int steps) {
        int fromRed = (0xFF0000 & from) >> 16;
        int fromGreen = (0xFF00 & from) >> 8;
        int fromBlue = 0xFF & from;
        int toRed = (0xFF0000 & to) >> 16;
        int toGreen = (0xFF00 & to) >> 8;
        int toBlue = 0xFF & to;
        return ((toRed - fromRed) * step / steps << 16) + ((toGreen - fromGreen) * step / steps << 8)
                + (toBlue - fromBlue) * step / steps + from;
    }

    /**
     * Draws vertical lines every stepX starting shiftX right of x1, and horizontal lines every
     * stepY starting shiftY below y1. Callers draw two such grids a pixel apart in different
     * colours.
     */
    public void drawGrid(Graphics graphics, int color, int x1, int y1, int x2, int y2, int stepX, int stepY,
            int shiftX, int shiftY) {
        // A negative shift is raised by whole steps until it is positive, so the lines keep their
        // phase; shift -1 with step 10 becomes 9.
        if (shiftX < 0)
            shiftX += (1 + -shiftX / stepX) * stepX;
        if (shiftY < 0)
            shiftY += (1 + -shiftY / stepY) * stepY;
        graphics.setColor(color);
        for (int x = x1 + shiftX; x < x2; x += stepX)
            graphics.drawLine(x, y1, x, y2);
        for (int y = y1 + shiftY; y < y2; y += stepY)
            graphics.drawLine(x1, y, x2, y);
    }

    public void setKeyIcons(int keyIcons) {
        this.keyIcons = keyIcons;
    }

    public void clearTexts() {
        // HUD texts are rebuilt on the next paint
        this.scoreText = null;
        this.livesText = null;
        this.timeText = null;
    }

    /**
     * Draws the 36-pixel strip directly below bottom: lives and score on the right, time on the
     * left, and a clock with key icons in the middle.
     */
    public void paintHud(Graphics graphics) {
        int x1 = this.left;
        int x2 = this.right;
        int y = this.bottom;
        graphics.setClip(x1, y, x2 - x1, 36);
        // Texts are rebuilt only after clearTexts has nulled them. Seconds under 10 get a leading
        // zero, so 7 shows as :07 and 12 as :12.
        if (this.livesText == null)
            this.livesText = ("x" + String.valueOf(this.lives));
        if (this.scoreText == null)
            this.scoreText = String.valueOf(this.currentScore);
        if (this.timeText == null)
            this.timeText = ((this.secondsLeft < 10 ? ":0" : ":") + String.valueOf(this.secondsLeft));
        if (this.headerImage != null)
            tileImage(graphics, this.headerImage, x1, y, x2, y + 36);
        else {
            graphics.setColor(16760577);
            int width = x2 - x1;
            graphics.fillRect(x1, y, width, 36);
            // Fallback when headerImage is missing: a flat fill with two grids of tenth-width
            // squares, offset by one pixel.
            int stepX = width / 10;
            int stepY = stepX;
            drawGrid(graphics, 15247360, x1, y, x2, y + 36, stepX, stepY, 1, 0);
            drawGrid(graphics, 16764946, x1, y, x2, y + 36, stepX, stepY, 0, 1);
        }
        int cx = (x1 + x2) / 2;
        int cy = y + 18;
        // Default clock size, used for the fallback circle and for placing the icons when no clock
        // image is loaded.
        int clockWidth = 22;
        int clockHeight = 22;
        if (this.clockImage != null) {
            clockWidth = this.clockImage.getWidth();
            clockHeight = this.clockImage.getHeight();
            graphics.drawImage(this.clockImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            graphics.setColor(14470054);
            graphics.fillArc(cx - clockWidth / 2, cy - clockHeight / 2, clockWidth, clockHeight, 0, 360);
        }
        int halfWidth = clockWidth / 2;
        int halfHeight = clockHeight / 2;
        graphics.setColor(0);
        // Each icon shows only when its bit is set in keyIcons: 1 above the clock, 2 below, 4 left,
        // 8 right, 16 centred. The last argument is the frame in the 5-frame keyIconImage strip.
        paintKeyIcon(graphics, 1, cx, cy - halfHeight, Graphics.TOP | Graphics.HCENTER, 2);
        paintKeyIcon(graphics, 2, cx, cy + halfHeight, Graphics.BOTTOM | Graphics.HCENTER, 3);
        paintKeyIcon(graphics, 4, cx - halfWidth, cy, Graphics.VCENTER | Graphics.LEFT, 0);
        paintKeyIcon(graphics, 8, cx + halfWidth, cy, Graphics.VCENTER | Graphics.RIGHT, 1);
        paintKeyIcon(graphics, 16, cx, cy, Graphics.HCENTER | Graphics.VCENTER, 4);
        graphics.drawString(this.livesText, x2 - 4, y + 20, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(this.scoreText, x2 - 4, y + 2, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(this.timeText, x1 + 30, y + 12, Graphics.TOP | Graphics.RIGHT);
    }

    public final void initRoad() {
        loadGameImages();
        int[] offsets = new int[2];
        offsets[0] = 0;
        offsets[1] = 0;
        // Every value below is sized from the road image, so loadGameImages has to run first.
        int width = this.roadImages[0].getWidth();
        int height = this.roadImages[0].getHeight();
        // x,y pairs of the signs on the road
        int[] points = new int[6];
        // Signs sit at x 0, a third and two thirds of the road width, and at 3/10, 3/5 and 2/5 of
        // its height.
        points[0] = 0;
        points[1] = 3 * height / 10;
        points[2] = 1 * width / 3;
        points[3] = 3 * height / 5;
        points[4] = 2 * width / 3;
        points[5] = 2 * height / 5;
        this.delayIndex = 0;
        this.frameTimers = new int[3];
        this.signFrames = new int[3];
        // The three counters start at frame 0 with the first three FRAME_DELAYS. delayIndex
        // restarts at 0, so the first counter to run out takes the first delay again.
        for (int n = 0; n < this.frameTimers.length; n++) {
            this.frameTimers[n] = FRAME_DELAYS[n];
            this.signFrames[n] = 0;
        }
        this.roadWidth = width;
        this.roadHeight = height;
        this.roadOffsets = offsets;
        this.pathPoints = points;
        this.scrollSpeed = (2560 * this.roadWidth / 217);
        this.steerSpeed = (10240 * this.roadWidth / 217);
        this.offsetY = 0;
        this.offsetX = 0;
        // The view starts 40 pixels right of the second sign, at half the road height, in 1/256
        // pixel.
        this.scrollX = (points[2] + 40 << 8);
        this.scrollY = (this.roadImages[0].getHeight() / 2 << 8);
        // set view width of roadbed
        this.viewWidth = (this.right - this.left);
        // set view height of roadbed
        this.viewHeight = (this.bottom - (this.top + 30));
        this.phaseX = 0;
        this.phaseY = 0;
        this.hitSign = -1;
        this.idleSoundTimer = 0;
        this.moveSoundTimer = 0;
        // Applies the vertical limits at once, so the starting view already respects the road
        // ends.
        clampScroll();
        this.fireHeld = false;
    }

    public final void loadGameImages() {
        this.roadImages = new Image[1];
        this.roadImages[0] = this.midlet.getImage(11, 0);
        this.cloudImage = this.midlet.getImage(9, 0);
        this.signImage = this.midlet.getImage(49, 0);
        this.roadSignImage = this.midlet.getImage(10, 0);
        loadFinderImages();
    }

    /**
     * Drops the road arrays as well as the images. unloadRoadImages alone, as enterLevel uses it,
     * keeps the arrays and the finder position.
     */
    public final void releaseRoadData() {
        this.roadOffsets = null;
        this.pathPoints = null;
        this.frameTimers = null;
        this.signFrames = null;
        unloadRoadImages();
    }

    /**
     * Also unloads the finder images and requests garbage collection.
     */
    public final void unloadRoadImages() {
        if (this.roadImages != null) {
            for (int j = 0; j < this.roadImages.length; j++)
                this.roadImages[j] = null;
            this.roadImages = null;
        }
        this.cloudImage = null;
        this.signImage = null;
        this.extraImage = null;
        this.midlet.unloadImage(1, 11);
        this.midlet.unloadImage(1, 9);
        this.midlet.unloadImage(1, 49);
        this.midlet.unloadImage(1, 10);
        unloadFinderImages();
        System.gc();
    }

    /**
     * Keeps the vertical scroll inside the road image, moving the excess into the finder offset.
     */
    private void clampScroll() {
        // Example: roadHeight 200 and viewHeight 120 give a limit of 140 pixels. A scrollY of 150
        // pixels becomes 140 and offsetY grows by 10, so the finder stays at road y 150.
        int maxScroll = this.roadHeight << 8;
        int margin = this.viewHeight << 7;
        // scrollY is the view centre in 1/256 pixels and stays at least half a view height from
        // either road end. Any overshoot moves into offsetY, so the finder keeps its road position.
        int limit = maxScroll - margin;
        if (this.scrollY > limit) {
            this.offsetY += this.scrollY - limit;
            this.scrollY = limit;
        }
        if (this.scrollY < margin) {
            this.offsetY -= margin - this.scrollY;
            this.scrollY = margin;
        }
    }

    /**
     * Returns from a minigame to the road without calling initRoad. The pathPoints, frame timers,
     * scroll and offset values from before enterLevel are still in place, because enterLevel
     * unloads only images, and they are reused with the reloaded images.
     */
    public final void restart() {
        releaseLevelOneImages();
        releaseLevelThreeImages();
        releaseLevelTwoImages();
        System.gc();
        // Exceptions from the image load are caught and dropped, and the state switches to the
        // road regardless.
        try {
            loadGameImages();
        } catch (Exception e) {
        }
        HudScreen hudScreen = this.midlet.gameCanvas;
        setBounds(0, hudScreen.contentTop, HudScreen.screenWidth, hudScreen.contentTop + hudScreen.contentHeight);
        this.state = 0;
    }

    public final void updateGame(int elapsed) {
        int dx = 0;
        int dy = 0;
        int fire = 0;
        // getPressedKeys is read first and heldKeys only when it returns 0, so a held key keeps
        // steering.
        long keys = this.midlet.gameCanvas.getPressedKeys();
        if (keys == 0L)
            keys = this.midlet.gameCanvas.heldKeys;
        if (keys != 0L) {
            // KEY_MASKS entries 0 to 3 give up, down, left and right as dy -1, dy +1, dx -1 and dx
            // +1; entry 4 is fire.
            if ((keys & HudScreen.KEY_MASKS[2]) != 0L)
                dx--;
            if ((keys & HudScreen.KEY_MASKS[3]) != 0L)
                dx++;
            if ((keys & HudScreen.KEY_MASKS[0]) != 0L)
                dy--;
            if ((keys & HudScreen.KEY_MASKS[1]) != 0L)
                dy++;
            if ((keys & HudScreen.KEY_MASKS[4]) != 0L)
                fire = 1;
        }
        // A fire delivered through fireHeld counts once and is consumed here.
        if (this.fireHeld) {
            fire = 1;
            this.fireHeld = false;
        }
        // Each sway phase becomes an angle in degrees * 256 over its cycle, with the y angle
        // shifted by 90 degrees. The results are scaled to a quarter xUnit across and half an
        // xUnit down; with xUnit 2816 the peaks are 704 and 1408, which is 2.75 and 5.5 pixels.
        // (phase << 8) * 360 stays below 2^31 for phases under 3500.
        this.phaseX = ((this.phaseX + elapsed) % 3000);
        this.phaseY = ((this.phaseY + elapsed) % 3500);
        this.sinX = sin((this.phaseX << 8) * 360 / 3000);
        this.sinY = sin(((this.phaseY << 8) * 360 / 3500 + 23040) % 92160);
        this.sinX = (this.xUnit * this.sinX / 4);
        this.sinY = (this.xUnit * this.sinY / 2);
        this.sinX >>= 8;
        this.sinY >>= 8;
        // The view drifts right at scrollSpeed. scrollX wraps into 0 to the road width, so the
        // repeated road looks continuous.
        int wrapWidth = this.roadWidth << 8;
        int scrollStep = this.scrollSpeed * elapsed / 1000;
        this.scrollX += scrollStep;
        if (this.scrollX < 0)
            this.scrollX += wrapWidth * (1 + -this.scrollX / wrapWidth);
        if (this.scrollX > wrapWidth)
            this.scrollX %= wrapWidth;
        // Standing still calls playSound(0, 0) every 5000 ms. The timer is raised by whole
        // periods, so an overshoot to -50 leaves 4950 and keeps the rhythm.
        if ((dx == 0) && (dy == 0)) {
            this.idleSoundTimer -= elapsed;
            if (this.idleSoundTimer < 0) {
                this.idleSoundTimer += 5000 * (1 + -this.idleSoundTimer / 5000);
                this.midlet.playSound(0, 0);
            }
        } else {
            int step = this.steerSpeed * elapsed / 1000;
            // 181/256 is about 1/sqrt(2), so a diagonal step covers the same distance as a
            // straight one; a step of 100 becomes 70.
            int diagonalStep = step * 181 >> 8;
            int move = step;
            if ((dx != 0) && (dy != 0))
                move = diagonalStep;
            if (dx != 0) {
                this.offsetX += move * dx;
                // Half the view width in 1/256 pixel, which keeps the finder inside the view
                // horizontally.
                int maxOffsetX = this.right - this.left << 7;
                if (this.offsetX < -maxOffsetX)
                    this.offsetX = (-maxOffsetX);
                if (this.offsetX > maxOffsetX)
                    this.offsetX = maxOffsetX;
            }
            if (dy != 0) {
                // posY, the finder's road position, is kept between the top of the road and 30 pixels
                // above its bottom.
                int maxY = this.roadHeight - 30 << 8;
                // The finder may drift a quarter view height from the view centre. Beyond that the
                // excess scrolls the view instead, and clampScroll hands it back to the finder at the
                // road ends.
                int maxOffsetY = this.viewHeight << 6;
                this.offsetY += move * dy;
                int posY = this.offsetY + this.scrollY;
                // Raising offsetY by the shortfall puts the finder back at road y 0.
                if (posY < 0) {
                    this.offsetY -= posY;
                    posY = 0;
                }
                // At the lower limit offsetY is set so that offsetY + scrollY equals maxY exactly.
                if (posY > maxY)
                    this.offsetY = (maxY - this.scrollY);
                if (this.offsetY < -maxOffsetY) {
                    this.scrollY += this.offsetY + maxOffsetY;
                    this.offsetY = (-maxOffsetY);
                }
                if (this.offsetY > maxOffsetY) {
                    this.scrollY += this.offsetY - maxOffsetY;
                    this.offsetY = maxOffsetY;
                }
                clampScroll();
            }
            // Steering calls playSound(1, 0) every 1000 ms, with the same overshoot handling as
            // the idle sound.
            this.moveSoundTimer -= elapsed;
            if (this.moveSoundTimer < 0) {
                this.moveSoundTimer += 1000 * (1 + -this.moveSoundTimer / 1000);
                this.midlet.playSound(1, 0);
            }
        }
        advanceSignFrames(elapsed);
        if (this.pathPoints != null) {
            // Finder position on the road image in pixels, including the sway. It is wrapped into the
            // road width because the road repeats horizontally.
            int finderX = (this.offsetX + this.scrollX >> 8) + (this.sinX >> 8);
            if (finderX < 0)
                finderX += this.roadWidth * (1 + -finderX / this.roadWidth);
            if (finderX > this.roadWidth)
                finderX %= this.roadWidth;
            // finderY is not wrapped, since the road does not repeat vertically.
            int finderY = (this.offsetY + this.scrollY >> 8) + (this.sinY >> 8);
            int half = this.roadWidth / 2;
            int quarter = half / 2;
            int threeQuarters = half + quarter;
            int found = -1;
            String name = null;
            // nearest starts at 21, so the thresholds below only react to signs within 20 pixels.
            // The distance is the larger of the x and y gaps, so the in-range area around each
            // sign is a square.
            int nearest = 21;
            if (this.signLevel > 0) {
                this.signTimer -= elapsed;
                if (this.signTimer < 0)
                    this.signTimer += 500 * (1 + -this.signTimer / 500);
            }
            for (int p = 0; p < this.pathPoints.length; p += 2) {
                int x = finderX;
                // Measures across the seam when a sign is near one edge and the finder near the
                // other.
                if ((this.pathPoints[p] < quarter) && (finderX > threeQuarters))
                    x -= this.roadWidth;
                if ((this.pathPoints[p] > threeQuarters) && (finderX < quarter))
                    x += this.roadWidth;
                // Example with roadWidth 200: quarter is 50 and threeQuarters 150. For a sign at x
                // 0 and the finder at 195, x becomes -5 and the gap is 5 rather than 195.
                int distX = x - this.pathPoints[p];
                if (distX < 0)
                    distX = -distX;
                int distY = finderY - this.pathPoints[(p + 1)];
                if (distY < 0)
                    distY = -distY;
                int dist = distX;
                if (dist < distY)
                    dist = distY;
                // A sign counts only within 15 pixels and when it is closer than every earlier
                // one. Point 0 opens level 1, point 1 level 3 and point 2 level 2.
                if ((dist < nearest) && (dist <= 15)) {
                    switch (p / 2) {
                        case 0:
                            found = 1;
                            name = "Rodney";
                            break;
                        case 1:
                            found = 3;
                            name = "Fender";
                            break;
                        case 2:
                            found = 2;
                            name = "Piper & Crank";
                    }
                }
                if (nearest > dist)
                    nearest = dist;
            }
            // Example: nearest 12 passes the 20 and 15 tests but not the 10 test, giving level 2.
            int level = 0;
            if (nearest < 20)
                level++;
            if (nearest < 15)
                level++;
            if (nearest < 10)
                level++;
            // signTimer restarts at 250 ms when the level drops and at 500 ms when it rises.
            if (level < this.signLevel) {
                this.signLevel = level;
                this.signTimer = 250;
            } else if (level > this.signLevel) {
                this.signLevel = level;
                this.signTimer = 500;
            }
            // The name is shown when a new sign comes in range, and again whenever the message has
            // expired while the finder stays on it.
            if (found != this.hitSign) {
                this.hitSign = found;
                if (found != -1)
                    this.midlet.gameCanvas.showMessage(name, 1);
            } else if ((found != -1) && (!this.midlet.gameCanvas.isMessageShowing()))
                this.midlet.gameCanvas.showMessage(name, 1);
            // Fire on a sign clears the message, plays that sign's sound, resets the board, loads
            // the level and calls showScreen(101). Fire anywhere else calls playMusic(250).
            if (fire != 0)
                if (this.hitSign != -1) {
                    this.midlet.gameCanvas.setMessage(null);
                    switch (this.hitSign) {
                        case 1:
                        case 3:
                            this.midlet.playSound(2, 0);
                            break;
                        case 2:
                            this.midlet.playSound(7, 0);
                    }
                    this.midlet.resetBoard();
                    // level number to play
                    enterLevel(this.hitSign);
                    this.midlet.showScreen(101);
                    // hitSign is cleared, so back on the road the name is shown again on the first
                    // frame the finder is on a sign.
                    this.hitSign = -1;
                } else {
                    this.midlet.playMusic(250);
                }
        }
    }

    public final void paintRoad(Graphics graphics) {
        // cx,cy is where the road image's top-left corner lands so that the scroll point sits at
        // the view centre. A scrollX of 100 pixels with left 0 and viewWidth 176 puts it at -12.
        int cx = (-this.scrollX >> 8) + this.left + this.viewWidth / 2;
        int cy = (-this.scrollY >> 8) + this.top + 30 + this.viewHeight / 2;
        graphics.setClip(this.left, this.top + 30, this.viewWidth, this.viewHeight);
        if (this.roadImages != null) {
            for (int m = 0; m < this.roadImages.length; m++) {
                int n = m << 1;
                int x1 = this.roadOffsets[n] + cx;
                int x2 = x1 + this.roadImages[m].getWidth();
                int y1 = this.roadOffsets[(n + 1)] + cy;
                int y2 = y1 + this.roadImages[m].getHeight();
                if ((y1 > this.bottom) || (y2 < this.top + 30))
                    continue;
                // A copy that starts right of the left edge moves left by whole road widths; one
                // ending left of it moves right. Copies are then drawn every road width until the
                // right edge is passed, so a 217-wide road at -12 is drawn at -12 and 205.
                if (x1 > this.left) {
                    int wrap = this.roadWidth * (1 + x1 / this.roadWidth);
                    x1 -= wrap;
                    x2 -= wrap;
                }
                if (x2 - 1 < this.left) {
                    int wrap = this.roadWidth * (1 + -x2 / this.roadWidth);
                    x1 += wrap;
                    x2 += wrap;
                }
                while (x1 < this.right) {
                    graphics.drawImage(this.roadImages[m], x1, y1, Graphics.TOP | Graphics.LEFT);
                    x1 += this.roadWidth;
                    x2 += this.roadWidth;
                }
            }
        }
        // baseX,baseY is the view centre, so the finder is drawn at the centre plus its offset and
        // sway. Up to rounding, this matches the point updateGame tests against the signs.
        int baseX = (this.scrollX >> 8) + cx;
        int baseY = (this.scrollY >> 8) + cy;
        paintSigns(graphics, cx, cy);
        paintFinder(graphics, baseX + (this.offsetX + this.sinX >> 8), baseY + (this.offsetY + this.sinY >> 8));
    }

    /**
     * Each of the three frame counters advances when its timer runs out. The new delay comes from
     * FRAME_DELAYS in a cycle shared by all three, so the counters drift apart.
     */
    private void advanceSignFrames(int elapsed) {
        // A counter advances at most one frame per call, however long the frame was. Example:
        // counter 0 starts at 203 ms; when it runs out it moves to its next frame and takes
        // FRAME_DELAYS[delayIndex], continuing where the last counter to advance left off.
        for (int i = 0; i < 3; i++) {
            this.frameTimers[i] -= elapsed;
            if (this.frameTimers[i] < 0) {
                // signFrames indexes AnimationTable.frameCycle, which maps a counter value to a
                // frame of the sign strip.
                this.signFrames[i] = ((this.signFrames[i] + 1) % AnimationTable.frameCycle.length);
                this.frameTimers[i] = FRAME_DELAYS[(this.delayIndex++)];
                if (this.delayIndex >= FRAME_DELAYS.length)
                    this.delayIndex = 0;
            }
        }
    }

    private void paintSigns(Graphics graphics, int originX, int originY) {
        if ((this.pathPoints != null) && (this.roadSignImage != null)) {
            int width = this.roadSignImage.getWidth();
            int minX = this.left - width / 2;
            int k = 0;
            for (int m = 0; m < this.pathPoints.length; m += 2) {
                int x1 = this.pathPoints[m] + originX;
                int x2 = x1 + width;
                // Each sign is drawn once per frame, at the copy reached by shifting x1 in whole
                // road widths toward the view's left edge.
                if (x1 > this.left) {
                    int wrap = this.roadWidth * (1 + x1 / this.roadWidth);
                    x1 -= wrap;
                    x2 -= wrap;
                }
                if (x1 < minX) {
                    int wrap = this.roadWidth * (1 + -x2 / this.roadWidth);
                    x1 += wrap;
                }
                int y = this.pathPoints[(m + 1)] + originY;
                // Point k uses frame counter k, so pathPoints must not hold more points than
                // signFrames has entries.
                drawImageFrame(graphics, this.roadSignImage, AnimationTable.frameCycle[this.signFrames[k]], 3, x1, y,
                        Graphics.HCENTER | Graphics.VCENTER);
                k++;
            }
        }
    }

    public void loadFinderImages() {
        this.bushImage = this.midlet.getImage(12, 0);
        this.hedgeImage = this.midlet.getImage(15, 0);
        this.wheelImage = this.midlet.getImage(14, 0);
        this.flagImage = this.midlet.getImage(13, 0);
        this.shoulderImage = this.midlet.getImage(50, 0);
    }

    public void unloadFinderImages() {
        this.bushImage = null;
        this.midlet.unloadImage(1, 12);
        this.hedgeImage = null;
        this.midlet.unloadImage(1, 15);
        this.wheelImage = null;
        this.midlet.unloadImage(1, 14);
        this.flagImage = null;
        this.midlet.unloadImage(1, 13);
        this.shoulderImage = null;
        this.midlet.unloadImage(1, 50);
    }

    public void paintFinder(Graphics graphics, int finderX, int finderY) {
        // The clip is opened to the whole screen, because the finder parts reach below the view
        // down to the screen bottom.
        graphics.setClip(0, 0, HudScreen.screenWidth, HudScreen.screenHeight);
        // groundY is the road's bottom edge on screen, capped at bottom. The hedge line sits
        // halfway from there to the screen bottom.
        int groundY = this.top + 30 + this.roadHeight;
        if (groundY > this.bottom)
            groundY = this.bottom;
        // Parts are drawn back to front: the band, the hedge, the bush frame at the finder point,
        // then the wheels on the hedge line, the shoulder between bush and wheels, and the flags
        // down to the screen bottom. The heights returned by the bush and wheel calls place the
        // shoulder and the flags.
        paintTopBand(graphics, finderX, finderY, groundY);
        int hedgeY = (HudScreen.screenHeight + groundY) / 2;
        paintHedge(graphics, finderX, hedgeY);
        int bushHeight = paintBushes(graphics, finderX, finderY);
        int halfWidth = finderHalfWidth();
        // The two-frame animation alternates every 4 pixels of vertical distance between the finder
        // and the hedge line.
        int frame = (hedgeY - finderY) / 4 % 2;
        int wheelHeight = paintWheels(graphics, finderX, finderY, hedgeY, frame, halfWidth);
        paintShoulder(graphics, finderX, finderY, hedgeY, bushHeight, wheelHeight, halfWidth);
        paintFlags(graphics, finderX, hedgeY, wheelHeight, halfWidth, frame);
    }

    private int finderHalfWidth() {
        int halfWidth = 6;
        if (this.flagImage != null)
            halfWidth = this.flagImage.getWidth() / 2;
        return halfWidth;
    }

    private int paintBushes(Graphics graphics, int x, int y) {
        int height = 10;
        if (this.bushImage != null) {
            height = this.bushImage.getHeight();
            // Four-frame strip: frame 0 away from signs, and the hitSign level number while
            // signLevel is above 0. A hitSign of -1 is clamped to 0.
            int frame = this.signLevel > 0 ? this.hitSign : 0;
            if (frame < 0)
                frame = 0;
            drawImageFrame(graphics, this.bushImage, frame, 4, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Returns the strip height, or 10 when there is no image, for paintShoulder's layout.
        return height;
    }

    private void paintShoulder(Graphics graphics, int x, int topY, int bottomY, int topHeight, int bottomHeight,
            int halfWidth) {
        if (this.shoulderImage != null) {
            // Tiles from the bottom edge of the bush to the top edge of the wheels; nothing is
            // drawn when that gap is empty.
            int start = topY + topHeight / 2;
            int end = bottomY - bottomHeight / 2;
            for (int y = start; y < end; y += this.shoulderImage.getHeight())
                graphics.drawImage(this.shoulderImage, x, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private int paintWheels(Graphics graphics, int x, int topY, int y, int frame, int halfWidth) {
        int height = 10;
        if (this.wheelImage != null) {
            height = this.wheelImage.getHeight();
            // The two wheels use opposite frames, frame and 1 - frame. The left one is
            // right-anchored at x - halfWidth/2 + 4 and the right one left-anchored at x +
            // halfWidth/2 - 4.
            drawImageFrame(graphics, this.wheelImage, (frame + 2) % 2, 2, x - halfWidth / 2 + 4, y,
                    Graphics.VCENTER | Graphics.RIGHT);
            drawImageFrame(graphics, this.wheelImage, 2 - frame - 1, 2, x + halfWidth / 2 - 4, y,
                    Graphics.VCENTER | Graphics.LEFT);
        }
        return height;
    }

    public void paintFlags(Graphics graphics, int x, int y, int height, int halfWidth, int frame) {
        if (this.flagImage != null) {
            // Stacks flag frames from the wheels' top edge to the screen bottom, all using the
            // wheel frame.
            int start = y - height / 2;
            for (int j = start; j < HudScreen.screenHeight; j += this.flagImage.getHeight())
                drawImageFrame(graphics, this.flagImage, frame, 2, x, j, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintHedge(Graphics graphics, int x, int y) {
        if (this.hedgeImage != null) {
            int width = this.hedgeImage.getWidth() / 2;
            // The hedge scrolls with x: drawX is x modulo a frame width, moved to 0 or left of it,
            // and the frame flips every half frame width. Example: frame width 20 and x 35 give
            // frame 1 and a first copy at -5.
            int frame = x * 2 / width % 2;
            int drawX = x % width;
            if (drawX > 0)
                drawX -= width;
            for (; drawX < HudScreen.screenWidth; drawX += width)
                drawImageFrame(graphics, this.hedgeImage, frame, 2, drawX, y, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    private void paintTopBand(Graphics graphics, int x, int y, int groundY) {
        // Covers groundY to the screen bottom. The fallback starts one pixel higher and centres
        // its grid by splitting the width left over when the view is not a multiple of 10.
        if (this.headerImage != null)
            tileImage(graphics, this.headerImage, this.left, groundY, this.right,
                    HudScreen.screenHeight);
        else {
            graphics.setColor(16760577);
            graphics.fillRect(this.left, groundY - 1, this.right - this.left,
                    HudScreen.screenHeight - groundY + 1);
            int stepX = (this.right - this.left) / 10;
            int stepY = stepX;
            int shift = (this.right - this.left - stepX * 10) / 2;
            drawGrid(graphics, 15247360, this.left, groundY - 1, this.right, HudScreen.screenHeight,
                    stepX, stepY, shift + 1, 0);
            drawGrid(graphics, 16764946, this.left, groundY - 1, this.right, HudScreen.screenHeight,
                    stepX, stepY, shift, 1);
        }
    }

    /**
     * Valid only for states 1 to 3, which index entries 0 to 2.
     */
    public String getStatusText() {
        return TextTable.statusTexts[(this.state - 1)];
    }

    /**
     * Builds a new array on each call, and returns null outside states 1 to 3.
     */
    public Image[] getFrontImages() {
        switch (this.state) {
            case 1:
                return new Image[] { this.midlet.getImage(4, 0) };
            case 2:
                return new Image[] { this.midlet.getImage(6, 0), this.midlet.getImage(5, 0) };
            case 3:
                return new Image[] { this.midlet.getImage(7, 0) };
        }
        return null;
    }

    public Image[] getBackImages() {
        switch (this.state) {
            case 1:
                return new Image[] { this.midlet.getImage(75, 0) };
            case 2:
                return new Image[] { this.midlet.getImage(76, 0) };
            case 3:
                return new Image[] { this.midlet.getImage(77, 0) };
        }
        return null;
    }

    public String getTitleText() {
        return TextTable.titleTexts[(this.state - 1)];
    }

    public String getWinText() {
        // This class only ever sets slots to 1, so a sum of 5 means every slot is set and the
        // extra text is added.
        int unlocked = this.midlet.levelUnlocked[0] + this.midlet.levelUnlocked[1] + this.midlet.levelUnlocked[2]
                + this.midlet.levelUnlocked[3] + this.midlet.levelUnlocked[4];
        String str = "Congratulations!\n\n" + TextTable.winTexts[(this.state - 1)];
        if (unlocked == 5)
            str = str + "\n\n" + TextTable.winTexts[3];
        return str;
    }

    public int getRoundTime(int stage) {
        return pickRoundTime(stage, this.state);
    }

    public int getLevelRow(int stage) {
        return pickLevelRow(stage, this.state);
    }

    /**
     * Maps a stage number to a table row; stages past the end cycle through the second half of the table.
     */
    private int pickLevelRow(int stage, int level) {
        // Rows are 1-based: stage n uses row n while n is within the table.
        int row = stage;
        int[] table = null;
        int rowSize = 0;
        switch (level) {
            case 1:
                table = LEVEL_TABLE;
                rowSize = 6;
                break;
            case 2:
                table = BAR_TABLE;
                rowSize = 4;
                break;
            case 3:
                table = SEQUENCE_TABLE;
                rowSize = 2;
                break;
            default:
                return 0;
        }
        int rows = table.length / rowSize;
        if (stage > rows) {
            int last = rows - 1;
            int middle = rows / 2 - 1;
            // Example for LEVEL_TABLE's 11 rows: last is 10 and middle 4, so stage 12 gives 1 + 4
            // + 7 % 7 = 5 and stage 13 gives 6, cycling through rows 5 to 11.
            row = 1 + middle + (stage - 1 - middle) % (last - middle + 1);
        }
        return row;
    }

    /**
     * Round time in ms. Level 1 is always 16000. Level 2 takes the fourth column of its
     * BAR_TABLE row. Level 3 takes 2000 per sequence step from SEQUENCE_TABLE. These match what
     * each setup method uses.
     */
    private int pickRoundTime(int stage, int level) {
        if (level == 1)
            return 16000;
        int row = pickLevelRow(stage, level);
        switch (level) {
            case 2:
                return BAR_TABLE[((row - 1) * 4 + 3)];
            case 3:
                // Example: stage 1 of level 3 reads a sequence length of 4, giving 8000 ms; stage
                // 1 of level 2 reads 10000 ms.
                return SEQUENCE_TABLE[((row - 1) * 2 + 0)] * 2000;
        }
        return 0;
    }

    public final void enterLevel(int level) {
        // Resets the run: score 0, three lives, stage 1.
        this.state = -1;
        this.bonusEarned = false;
        this.currentScore = 0;
        this.lives = 3;
        this.stage = 1;
        // Rounds the first stage's time up to whole seconds for the HUD; startLevel later sets the
        // round time itself.
        this.secondsLeft = ((pickRoundTime(this.stage, level) + 999) / 1000);
        clearTexts();
        // Only images are unloaded, so the road layout and the finder position survive for
        // restart.
        unloadRoadImages();
        // Sign level 2 runs the post-and-bar game and level 3 the sequence game, matching the
        // tables that pickLevelRow and pickRoundTime choose for each state.
        switch (level) {
            case 1: // Rodney
                initLevelOne();
                break;
            case 2: // Piper & Crank
                initLevelThree();
                break;
            case 3: // Fender
                initLevelTwo();
        }
        this.state = level;
        this.fireHeld = false;
    }

    /**
     * Starts a stage of the current minigame. The setup is chosen by state, so enterLevel must
     * have set it first.
     */
    public void startLevel(int stage) {
        this.bonusEarned = false;
        this.stage = stage;
        this.bonusScore = 0;
        switch (this.state) {
            case 1: // Rodney
                setupLevelOne(stage);
                break;
            case 2: // Piper & Crank
                setupLevelThree(stage);
                break;
            case 3: // Fender
                setupLevelTwo(stage);
        }
        // Every setup sets timeLeft to a whole number of thousands, so this division is exact.
        this.secondsLeft = (this.timeLeft / 1000);
        clearTexts();
    }

    public int getTotalScore() {
        return this.bestScore1 + this.bestScore3 + this.bestScore2;
    }

    /**
     * Keeps the higher of the stored best and currentScore for the current state.
     */
    public void clampBestScore() {
        switch (this.state) {
            case 1: // Rodney
                if (this.bestScore1 < this.currentScore)
                    this.bestScore1 = this.currentScore;
                break;
            case 2: // Piper & Crank
                if (this.bestScore2 < this.currentScore)
                    this.bestScore2 = this.currentScore;
                break;
            case 3: // Fender
                if (this.bestScore3 < this.currentScore)
                    this.bestScore3 = this.currentScore;
        }
    }

    public void initLevelOne() {
        this.phase = 1;
        this.ringRead = 0;
        this.ringWrite = 0;
        // The track is the whole view in 1/256 pixel, and the catcher starts at its centre.
        int width = this.right - this.left << 8;
        this.playerX = (this.spawnX = width / 2);
        this.aimOffset = 0;
        this.aimBias = 0;
        this.trackWidthFixed = width;
        this.trackHeightFixed = this.bottom - this.top;
        this.trackHeightFixed <<= 8;
        // Sizes are fixed fractions of the track. A 176 by 200 view gives a drop of 5120 by 9142,
        // about 20 by 35 pixels, and a catcher of 13994 by 7923, about 54 by 30.
        this.dropWidthFixed = (this.trackWidthFixed * 15 / 132);
        this.dropHeightFixed = (this.trackHeightFixed * 15 / 84);
        this.playerWidth = (this.trackWidthFixed * 41 / 132);
        this.playerHeight = (this.trackHeightFixed * 13 / 84);
        loadLevelOneImages();
        // Bit 4 shows only the left icon, the one key this level reads.
        setKeyIcons(4);
    }

    public void loadLevelOneImages() {
        this.dropImage = this.midlet.getImage(24, 0);
        this.carImage = this.midlet.getImage(25, 0);
        this.treeImage = this.midlet.getImage(26, 0);
        this.cloudsImage = this.midlet.getImage(27, 0);
        this.groundImage = this.midlet.getImage(28, 0);
        this.catcherImage = this.midlet.getImage(29, 0);
    }

    public void setupLevelOne(int stage) {
        this.timeLeft = 16000;
        this.playerX = (this.spawnX = this.trackWidthFixed / 2);
        // Offset of the stage's row in LEVEL_TABLE.
        int row = (getLevelRow(stage) - 1) * 6;
        this.dropInterval = LEVEL_TABLE[(row + 2)];
        this.reverseRange = LEVEL_TABLE[(row + 1)];
        this.dropTimer = 0;
        this.reverseTimer = RandomUtil.nextInt(this.reverseRange);
        // Column 0 is in 256ths of the track width per second: 64 sweeps a quarter of the track
        // each second.
        this.sweepSpeed = (this.trackWidthFixed * LEVEL_TABLE[(row + 0)] >> 8);
        int fallTime = LEVEL_TABLE[(row + 3)];
        // The total fall time is 2.45 times the table value, so row 1's 1000 gives 2450 ms for a
        // drop to cross the track height.
        int totalTime = fallTime + fallTime * 29 / 20;
        this.fallSpeed = (this.trackHeightFixed * 1000 / totalTime);
        this.direction = 1;
        // The catcher moves at twice the sweep speed.
        this.playerSpeed = 2 * this.sweepSpeed;
        this.ringRead = 0;
        this.ringWrite = 0;
        // Every slot is marked -1; read and write both at 0 leave the ring empty.
        for (int i = 0; i < this.ringSize; i++) {
            int slot = 2 * i;
            this.ringData[(slot + 1)] = (this.ringData[slot] = -1);
        }
        this.spawnTimer = 0;
        this.hitFlash = 0;
        this.playerFrame = 0;
        this.phase = 1;
    }

    public void releaseLevelOneImages() {
        unloadLevelOneImages();
    }

    public void unloadLevelOneImages() {
        this.dropImage = null;
        this.carImage = null;
        this.treeImage = null;
        this.cloudsImage = null;
        this.groundImage = null;
        this.catcherImage = null;
        this.midlet.unloadImage(1, 24);
        this.midlet.unloadImage(1, 25);
        this.midlet.unloadImage(1, 26);
        this.midlet.unloadImage(1, 27);
        this.midlet.unloadImage(1, 28);
        this.midlet.unloadImage(1, 29);
    }

    public void updateLevelOne(int elapsed) {
        // The catcher is always moving: it goes right unless the keys read this frame include
        // left.
        int steer = 1;
        long keys = this.midlet.gameCanvas.getPressedKeys();
        // The left-key sound is checked only against the pressed keys, before the fallback to held
        // keys.
        if ((keys & HudScreen.KEY_MASKS[2]) != 0L)
            this.midlet.playSound(3, 0);
        if (keys == 0L)
            keys = this.midlet.gameCanvas.heldKeys;
        if (keys != 0L) {
            if ((keys & HudScreen.KEY_MASKS[2]) != 0L) {
                steer = -1;
            }
        }
        switch (this.phase) {
            case 1:
                // spawnX is where new drops appear. It sweeps across the track and bounces at
                // both edges.
                this.spawnX += this.direction * this.sweepSpeed * elapsed / 1000;
                if (this.spawnX < 0) {
                    this.spawnX = 0;
                    this.direction = 1;
                }
                if (this.spawnX > this.trackWidthFixed) {
                    this.spawnX = this.trackWidthFixed;
                    this.direction = -1;
                }
                this.reverseTimer -= elapsed;
                // Besides bouncing, the sweep reverses at random intervals below reverseRange ms.
                if (this.reverseTimer < 0) {
                    this.direction = (-this.direction);
                    this.reverseTimer += RandomUtil.nextInt(this.reverseRange);
                }
                this.spawnTimer -= elapsed;
                if (this.spawnTimer < 0)
                    this.spawnTimer += 750 * (1 + -this.spawnTimer / 750);
                // previousX and the new playerX give the catcher's box for this frame.
                int previousX = this.playerX;
                this.playerFrame = 0;
                // While a catch flash runs, playerFrame stays 0. Otherwise it shows 2 for rightward
                // movement and 1 for leftward.
                if (this.hitFlash > 0) {
                    this.hitFlash -= elapsed;
                    if (this.hitFlash < 0)
                        this.hitFlash = 0;
                } else {
                    if (steer > 0)
                        this.playerFrame = 2;
                    if (steer < 0) {
                        this.playerFrame = 1;
                    }
                }
                this.playerX += steer * this.playerSpeed * elapsed / 1000;
                if (this.playerX < 0)
                    this.playerX = 0;
                if (this.playerX > this.trackWidthFixed)
                    this.playerX = this.trackWidthFixed;
                int index = this.ringRead;
                int[] dropBox = new int[6];
                int[] playerBox = new int[6];
                int[] unusedBox = null;
                dropBox[4] = this.dropWidthFixed;
                dropBox[5] = this.dropHeightFixed;
                playerBox[4] = this.playerWidth;
                playerBox[5] = this.playerHeight;
                // The catcher box is centred half its height above the track bottom.
                playerBox[1] = (playerBox[3] = this.trackHeightFixed - this.playerHeight / 2);
                playerBox[0] = previousX;
                playerBox[2] = this.playerX;
                int done = 0;
                // Moves every drop down by fallSpeed. Only the oldest unresolved drop is
                // tested, because drops leave the ring in order; done stops testing once a drop is
                // still above the player or one has been missed.
                for (; index != this.ringWrite; index = (index + 1) % this.ringSize) {
                    int slot = 2 * index;
                    int oldY = this.ringData[(slot + 1)];
                    int newY = oldY + this.fallSpeed * elapsed / 1000;
                    this.ringData[(slot + 1)] = newY;
                    if (done == 0) {
                        dropBox[2] = (dropBox[0] = this.ringData[slot]); // set X
                        dropBox[1] = oldY;
                        dropBox[3] = newY;
                        // Once the oldest unresolved drop is more than the two half-heights above
                        // the catcher, every later drop is higher still, so testing stops.
                        if (playerBox[3] - dropBox[3] > (dropBox[5] + playerBox[5]) / 2) {
                            done = 1;
                        }
                        if ((done == 0) && (overlaps(dropBox, playerBox, unusedBox))) {
                            // remove the caught drop by shifting the older entries up
                            int prev;
                            // Example: with ringRead 2 and a catch at index 4, slot 4 takes slot
                            // 3, slot 3 takes slot 2, and ringRead becomes 3; the other drops keep
                            // their order.
                            for (int k = index; k != this.ringRead; k = prev) {
                                prev = (k + this.ringSize - 1) % this.ringSize;
                                int from = 2 * prev;
                                int to = 2 * k;
                                this.ringData[to] = this.ringData[from];
                                this.ringData[(to + 1)] = this.ringData[(from + 1)];
                            }
                            this.ringRead = ((this.ringRead + 1) % this.ringSize);
                            // Each catch adds 10 to bonusScore, which the tally pays into
                            // currentScore.
                            this.bonusScore += 10;
                            this.hitFlash = 100;
                            this.playerFrame = 0;
                        } else if (newY > this.trackHeightFixed + this.dropHeightFixed) {
                            done = 1;
                            this.phase = 3;
                            this.crashTimer = 0;
                            if (this.midlet.options[1] != 0)
                                this.midlet.playMusic(250);
                            else
                                this.midlet.playSound(5, 0);
                        }
                    }
                }
                // Drops keep spawning only while time remains. After that the stage ends once the
                // ring is empty, meaning every drop was caught.
                if (this.timeLeft > 0) {
                    this.timeLeft -= elapsed;
                    if (this.timeLeft < 1)
                        this.timeLeft = 0;
                    if (this.secondsLeft != (this.timeLeft + 999) / 1000) {
                        this.secondsLeft = ((this.timeLeft + 999) / 1000);
                        clearTexts();
                    }
                    this.dropTimer -= elapsed;
                    // While time remains, a new drop starts at the top at the current spawnX
                    // every dropInterval ms.
                    if (this.dropTimer < 0) {
                        int slot = 2 * this.ringWrite;
                        this.ringWrite = ((this.ringWrite + 1) % this.ringSize);
                        this.ringData[slot] = this.spawnX;
                        this.ringData[(slot + 1)] = 0;
                        this.dropTimer += this.dropInterval;
                    }
                } else if (this.ringWrite == this.ringRead) {
                    this.phase = 4;
                    this.pauseTimer = 1000;
                    this.scoreBase = this.currentScore;
                }
                break;
            case 3:
                // Example: crashTimer must pass 512 before the first drop goes. Each removal
                // subtracts 128, so the next one follows about 128 ms later.
                this.crashTimer += elapsed;
                while ((this.ringWrite != this.ringRead) && (this.crashTimer > crashThreshold)) {
                    this.ringRead = ((this.ringRead + 1) % this.ringSize);
                    this.crashTimer -= crashStep;
                }
                // Once the ring is empty a life is lost and the stage drops by one, not below 1.
                // With no lives left showScreen(28) follows, otherwise showScreen(27).
                if (this.ringWrite == this.ringRead) {
                    this.lives -= 1;
                    this.stage = (this.stage > 1 ? this.stage - 1 : 1);
                    if (this.lives < 1)
                        this.midlet.showScreen(28);
                    else {
                        this.playerX = ((this.right - this.left << 8) / 2);
                        clearTexts();
                        this.midlet.showScreen(27);
                    }
                }
                break;
            case 4:
                this.pauseTimer -= elapsed;
                if (this.pauseTimer < 0) {
                    // Unlock check: slot 0 on its bonus stage, and slot 4 once slots 0 to 3 add up
                    // to 4.
                    this.currentScore = (this.scoreBase + this.bonusScore);
                    // Finishing stage BONUS_STAGES[0] sets slot 0 the first time; slot 4 follows
                    // once slots 0 to 3 are all set.
                    if (this.stage == BONUS_STAGES[0]) {
                        if (this.midlet.levelUnlocked[0] == 0) {
                            this.bonusEarned = true;
                            this.midlet.levelUnlocked[0] = 1;
                            if (this.midlet.levelUnlocked[0] + this.midlet.levelUnlocked[1]
                                    + this.midlet.levelUnlocked[2] + this.midlet.levelUnlocked[3] > 3)
                                this.midlet.levelUnlocked[4] = 1;
                        }
                    }
                    this.stage += 1;
                    this.playerX = ((this.right - this.left << 8) / 2);
                    clearTexts();
                    this.midlet.showScreen(102);
                } else {
                    int gained = this.bonusScore * (1000 - this.pauseTimer) / 1000;
                    this.currentScore = (this.scoreBase + gained);
                    clearTexts();
                }
        }
    }

    public void paintLevelOne(Graphics graphics) {
        graphics.setClip(this.left, this.top, this.right - this.left, this.bottom - this.top);
        int y = this.top;
        // The sky fills the top 3/8 of the track height and the ground the rest.
        int skyHeight = (this.trackHeightFixed >> 8) * 3 / 8;
        graphics.setColor(956573);
        graphics.fillRect(this.left, y, this.right - this.left, skyHeight);
        int groundY = y + skyHeight;
        if (this.groundImage != null)
            tileImage(graphics, this.groundImage, this.left, groundY, this.right, this.bottom);
        else {
            graphics.setColor(8064256);
            graphics.fillRect(this.left, groundY, this.right - this.left, this.bottom - groundY);
            int stepX = (this.right - this.left) / 12;
            int stepY = 2 * stepX;
            int shift = (this.right - this.left - stepX * 12) / 2;
            drawGrid(graphics, 6556416, this.left, groundY, this.right, this.bottom, stepX, stepY, shift - 1, -1);
            drawGrid(graphics, 9438976, this.left, groundY, this.right, this.bottom, stepX, stepY, shift, 0);
        }
        // The catcher is bottom-anchored on the view's bottom edge at playerX.
        int playerScreenX = (this.playerX >> 8) + this.left;
        int playerScreenY = this.bottom;
        if (this.catcherImage != null)
            drawImageFrame(graphics, this.catcherImage, this.playerFrame, 3, playerScreenX, playerScreenY,
                    Graphics.BOTTOM | Graphics.HCENTER);
        else
            graphics.drawRect(playerScreenX - (this.playerWidth >> 9), playerScreenY - (this.playerHeight >> 8),
                    this.playerWidth >> 8, this.playerHeight >> 8);
        // Drops are drawn newest first. During play fade is -1, so every level is 0 and frame 2 is
        // used. After a miss the oldest drop gets crashTimer and each newer one 128 less, and any
        // above 0 use frame 3; crashTimer 200 with three drops gives 200, 72 and -56.
        int count = this.ringWrite - this.ringRead;
        int fade = this.phase == 1 ? -1 : this.crashTimer;
        if (count < 0)
            count += this.ringSize;
        int shade = fade - (count - 1) * crashStep;
        int index = this.ringWrite;
        int strokeStyle = graphics.getStrokeStyle();
        graphics.setColor(0);
        while (index != this.ringRead) {
            index = (index + this.ringSize - 1) % this.ringSize;
            int slot = 2 * index;
            int dropX = this.ringData[slot];
            int dropY = this.ringData[(slot + 1)];
            int level = shade;
            if (level < 0)
                level = 0;
            int frame = 2;
            if (level > 0) {
                frame = 3;
            }
            int x = (dropX >> 8) + this.left;
            int y1 = (dropY >> 8) + this.top;
            if (this.dropImage != null)
                drawImageFrame(graphics, this.dropImage, frame, 4, x, y1, Graphics.HCENTER | Graphics.VCENTER);
            else {
                // Fallback ellipses switch to dotted strokes for fading drops and grow with level.
                // The stroke style is set back to solid at the end.
                if ((level > 0) && (strokeStyle != Graphics.DOTTED)) {
                    strokeStyle = Graphics.DOTTED;
                    graphics.setStrokeStyle(strokeStyle);
                }
                graphics.setColor(level + (level << 8) + (level << 16));
                graphics.drawArc(x - 5 - (level >> 5), y1 - 3 - (level >> 6), 10 + (level >> 4),
                        6 + (level >> 5), 0, 360);
            }
            shade += crashStep;
        }
        if (strokeStyle != Graphics.SOLID)
            graphics.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * Boxes hold previous x, previous y, x, y, width, height; tests the current positions.
     */
    public static boolean overlaps(int[] first, int[] second, int[] unused) {
        // Compares the centre gaps with half the summed widths and heights, so boxes that only
        // touch edges do not overlap. Widths 20 and 54 overlap while the centres are under 37
        // apart.
        int dx = first[2] - second[2];
        int dy = first[3] - second[3];
        if (dx < 0)
            dx = -dx;
        if (dy < 0)
            dy = -dy;
        return dx < (first[4] + second[4]) / 2 && dy < (first[5] + second[5]) / 2;
    }

    public void initLevelTwo() {
        this.phase2 = 1;
        this.animTime = 0;
        loadLevelTwoImages();
        // Bits 1, 2, 4 and 8 show the up, down, left and right icons.
        setKeyIcons(15);
        this.sequenceIndex = 0;
        this.shownIndex = 0;
        this.wrongPick = false;
        this.shownTimer = 0;
        // Disc centre at half the width and 7/8 of the height, with radii of 7/16 of the width and
        // 3/32 of the height, all in pixels.
        this.discPos[0] = (this.xUnit / 2 * 16 >> 8);
        this.discPos[1] = (this.yUnit * 32 * 7 / 8 >> 8);
        this.discRadius[0] = (this.xUnit * 16 * 7 / 16 >> 8);
        this.discRadius[1] = (this.yUnit * 32 * 3 / 32 >> 8);
    }

    public void loadLevelTwoImages() {
        this.animImage = this.midlet.getImage(31, 0);
        this.skyImage = this.midlet.getImage(32, 0);
        this.horizonImage = this.midlet.getImage(33, 0);
        this.meadowImage = this.midlet.getImage(34, 0);
        this.poseTorso = this.midlet.getImage(39, 0);
        this.poseHead = this.midlet.getImage(38, 0);
        this.poseArmA = this.midlet.getImage(40, 0);
        this.poseArmB = this.midlet.getImage(41, 0);
        this.poseLegA = this.midlet.getImage(36, 0);
        this.poseLegB = this.midlet.getImage(37, 0);
    }

    public void releaseLevelTwoImages() {
        unloadLevelTwoImages();
    }

    public void unloadLevelTwoImages() {
        this.animImage = null;
        this.skyImage = null;
        this.horizonImage = null;
        this.meadowImage = null;
        this.midlet.unloadImage(1, 31);
        this.midlet.unloadImage(1, 32);
        this.midlet.unloadImage(1, 33);
        this.midlet.unloadImage(1, 34);
        this.poseTorso = null;
        this.poseHead = null;
        this.poseArmA = null;
        this.poseArmB = null;
        this.poseLegA = null;
        this.poseLegB = null;
        this.midlet.unloadImage(1, 39);
        this.midlet.unloadImage(1, 38);
        this.midlet.unloadImage(1, 40);
        this.midlet.unloadImage(1, 41);
        this.midlet.unloadImage(1, 36);
        this.midlet.unloadImage(1, 37);
    }

    public void setupLevelTwo(int stage) {
        int row = (getLevelRow(stage) - 1) * 2;
        this.sequenceLength = SEQUENCE_TABLE[row];
        int changeChance = SEQUENCE_TABLE[(row + 1)];
        this.pickCount = 0;
        // When the stage needs more steps than fit, the array is replaced by one twice the length.
        if (this.choiceSeq.length < this.sequenceLength)
            this.choiceSeq = new int[this.sequenceLength * 2];
        this.choiceSeq[0] = RandomUtil.nextInt(4);
        for (int i = 1; i < this.sequenceLength; i++) {
            this.choiceSeq[i] = this.choiceSeq[(i - 1)];
            // With changeChance percent probability the step changes. A draw from nextInt(3) below
            // the previous value is kept, and one at or above it is raised by 1, so the new step
            // never equals the old. With a previous step of 2, draws 0, 1 and 2 become 0, 1 and 3.
            if (RandomUtil.nextInt(100) < changeChance) {
                // pick a direction different from the previous one
                this.choiceSeq[i] = RandomUtil.nextInt(3);
                if (this.choiceSeq[i] >= this.choiceSeq[(i - 1)])
                    this.choiceSeq[i] += 1;
            }
        }
        // Two seconds per step. The lead-in of -1000 gives one silent second before the first step
        // plays.
        this.timeLeft = (this.sequenceLength * 2000);
        this.introTime = -1000;
        this.phase2 = 1;
        this.sequenceIndex = 0;
        this.shownIndex = 0;
        this.wrongPick = false;
        this.shownTimer = 0;
    }

    public void updateLevelTwo(int elapsed) {
        int dx = 0;
        int dy = 0;
        // heldKeys is not used as a fallback here, unlike the road and the drop game.
        long keys = this.midlet.gameCanvas.getPressedKeys();
        if (keys != 0L) {
            if ((keys & HudScreen.KEY_MASKS[2]) != 0L)
                dx--;
            if ((keys & HudScreen.KEY_MASKS[3]) != 0L)
                dx++;
            if ((keys & HudScreen.KEY_MASKS[0]) != 0L)
                dy--;
            if ((keys & HudScreen.KEY_MASKS[1]) != 0L)
                dy++;
        }
        // animTime cycles down through 3000 ms.
        this.animTime -= elapsed;
        if (this.animTime < 0)
            this.animTime += 3000 * (1 + -this.animTime / 3000);
        switch (this.phase2) {
            case 1:
                // Playback ends once introTime has passed the last step's second.
                if (this.introTime > 1000 * this.sequenceLength) {
                    this.phase2 = 2;
                    break;
                }
                int previousTime = this.introTime;
                this.introTime += elapsed;
                // A step's sound plays on the frame where introTime enters that step's whole
                // second; -1 stands for the lead-in. Choices 0 to 3 play sounds 8, 10, 9 and 11.
                int previousSlot = previousTime < 0 ? -1 : previousTime / 1000;
                int slot = this.introTime < 0 ? -1 : this.introTime / 1000;
                if ((slot != previousSlot) && (slot < this.sequenceLength)) {
                    switch (this.choiceSeq[slot]) {
                        case 0:
                            this.midlet.playSound(8, 0);
                            break;
                        case 1:
                            this.midlet.playSound(10, 0);
                            break;
                        case 2:
                            this.midlet.playSound(9, 0);
                            break;
                        case 3:
                            this.midlet.playSound(11, 0);
                    }
                }
                break;
            case 2:
                // Echo: after an input shownIndex trails by one, so when shownTimer runs out it
                // advances and plays the step just entered for 1000 ms. Quick inputs queue up and
                // play in turn, and the echo stops once shownIndex reaches sequenceIndex.
                if (this.sequenceIndex != this.shownIndex) {
                    this.shownTimer -= elapsed;
                    if (this.shownTimer < 0) {
                        while (this.shownTimer < 0) {
                            this.shownTimer += 1000;
                            this.shownIndex += 1;
                        }
                        if (this.sequenceIndex != this.shownIndex) {
                            switch (this.choiceSeq[this.shownIndex]) {
                                case 0:
                                    this.midlet.playSound(8, 0);
                                    break;
                                case 1:
                                    this.midlet.playSound(10, 0);
                                    break;
                                case 2:
                                    this.midlet.playSound(9, 0);
                                    break;
                                case 3:
                                    this.midlet.playSound(11, 0);
                            }
                        } else
                            this.shownTimer = 0;
                    }
                }
                // Once time is gone with steps still unentered, the round counts as failed.
                if (this.timeLeft < 1)
                    this.wrongPick |= this.sequenceIndex < this.sequenceLength;
                else {
                    this.timeLeft -= elapsed;
                    if (this.timeLeft < 1)
                        this.timeLeft = 0;
                    if (this.secondsLeft != (this.timeLeft + 999) / 1000) {
                        this.secondsLeft = ((this.timeLeft + 999) / 1000);
                        clearTexts();
                    }
                    if ((!this.wrongPick) && (this.sequenceIndex < this.sequenceLength)
                            && (((dx != 0) || (dy != 0)))) {
                        boolean wrong = true;
                        // Choices 0 to 3 need up, left, down and right. Only the axis of the
                        // expected direction is checked.
                        switch (this.choiceSeq[this.sequenceIndex]) {
                            case 0:
                                if (dy == -1)
                                    wrong = false;
                                break;
                            case 1:
                                if (dx == -1)
                                    wrong = false;
                                break;
                            case 2:
                                if (dy == 1)
                                    wrong = false;
                                break;
                            case 3:
                                if (dx == 1) {
                                    wrong = false;
                                }
                                break;
                        }
                        this.wrongPick |= wrong;
                        // When the echo is idle, shownIndex steps back one so the echo starts.
                        // With both at 0, a correct key leaves shownIndex -1 and sequenceIndex 1,
                        // and the next frame plays step 0.
                        if (this.sequenceIndex == this.shownIndex) {
                            this.shownIndex -= 1;
                            this.shownTimer = 0;
                        }
                        // After a wrong key sequenceIndex stays put, so shownIndex catches up a
                        // frame later without a sound.
                        if (!this.wrongPick)
                            this.sequenceIndex += 1;
                    }
                }
                // Phase changes wait until the echo has caught up, so the last entered step is
                // heard first.
                if ((this.shownIndex == this.sequenceIndex)) {
                    if (this.wrongPick) {
                        this.crashTime = 0;
                        this.phase2 = 3;
                        this.shownTimer = 0;
                        if (this.midlet.options[1] != 0)
                            this.midlet.playMusic(250);
                    } else if (this.shownIndex == this.sequenceLength) {
                        this.scoreBase = this.currentScore;
                        // The bonus is 10 per step.
                        this.bonusScore = (this.sequenceLength * 10);
                        this.pauseTimer = 1000;
                        this.phase2 = 4;
                    }
                }
                break;
            case 3:
                // Checked before elapsed is added, so the life is lost on the first frame after
                // 500 ms.
                if (this.crashTime > 500) {
                    this.lives -= 1;
                    this.stage = (this.stage > 1 ? this.stage - 1 : 1);
                    if (this.lives < 1)
                        this.midlet.showScreen(28);
                    else {
                        clearTexts();
                        this.midlet.showScreen(27);
                    }
                }
                this.crashTime += elapsed;
                break;
            case 4:
                this.pauseTimer -= elapsed;
                if (this.pauseTimer < 0) {
                    this.currentScore = (this.scoreBase + this.bonusScore);
                    if (this.stage == BONUS_STAGES[1]) {
                        if (this.midlet.levelUnlocked[1] == 0) {
                            this.bonusEarned = true;
                            this.midlet.levelUnlocked[1] = 1;
                            if (this.midlet.levelUnlocked[0] + this.midlet.levelUnlocked[1]
                                    + this.midlet.levelUnlocked[2] + this.midlet.levelUnlocked[3] > 3)
                                this.midlet.levelUnlocked[4] = 1;
                        }
                    }
                    this.stage += 1;
                    clearTexts();
                    this.midlet.showScreen(102);
                } else {
                    int gained = this.bonusScore * (1000 - this.pauseTimer) / 1000;
                    this.currentScore = (this.scoreBase + gained);
                    clearTexts();
                }
        }
    }

    public void paintLevelTwo(Graphics graphics) {
        graphics.setClip(this.left, this.top, this.right - this.left, this.bottom - this.top);
        int height = this.bottom - this.top;
        int width = this.right - this.left;
        int y = this.top;
        paintLevelTwoSky(graphics, y, height, width);
        // The horizon starts at the view's mid-height; paintGround returns the y where the meadow
        // begins.
        int groundY = paintGround(graphics, y + height / 2, height);
        if (this.meadowImage != null)
            tileImage(graphics, this.meadowImage, this.left, groundY, this.right, this.bottom);
        else {
            graphics.setColor(2571847);
            graphics.fillRect(this.left, groundY, width, this.bottom - groundY);
        }
        int choice = paintDiscAndPick(graphics);
        int cx = (this.right + this.left) / 2;
        // Without animImage the block size is an eighth of bottom + top; with it, half the image
        // height. paintParticles also takes this value as its cy.
        int size = (this.bottom + this.top) / 8;
        if (this.animImage != null) {
            size = this.animImage.getHeight() / 2;
        }
        paintParticles(graphics, cx, size);
        if (this.animImage != null)
            drawImageFrame(graphics, this.animImage, this.animTime / 375 % 2, 2, cx, this.top
                    + size, Graphics.HCENTER | Graphics.VCENTER);
        else {
            graphics.setColor(16777215);
            graphics.fillRect(cx - size / 2, this.top, size, size);
        }
        paintPose(graphics, choice);
    }

    private void paintLevelTwoSky(Graphics graphics, int y, int height, int width) {
        if (this.skyImage != null)
            tileImage(graphics, this.skyImage, this.left, y, this.right, y + height / 2);
        else {
            graphics.setColor(142648);
            graphics.fillRect(this.left, this.top, width, height / 2);
            int stepX = (this.right - this.left) / 12;
            int stepY = stepX;
            int shift = (this.right - this.left - stepX * 12) / 2;
            drawGrid(graphics, 71196, this.left, this.top, this.right, this.top + height / 2, stepX, stepY,
                    shift - 1, -1);
            drawGrid(graphics, 1788001, this.left, this.top, this.right, this.top + height / 2, stepX, stepY, shift,
                    0);
            // Fallback pillars every quarter width, starting an eighth in. Each is a 32nd of the
            // width, rounded up, with a 64th-wide dark strip on its left.
            int barWidth = (width + 31) / 32;
            int shadowWidth = (width + 63) / 64;
            for (int x = width / 8; x < width; x += width / 4) {
                graphics.setColor(11110692);
                graphics.fillRect(x, y, barWidth, height / 2);
                graphics.setColor(0);
                graphics.fillRect(x - shadowWidth, y, shadowWidth, height / 2);
            }
        }
    }

    private int paintGround(Graphics graphics, int y, int height) {
        int groundY;
        if (this.horizonImage != null) {
            groundY = y + this.horizonImage.getHeight();
            tileImage(graphics, this.horizonImage, this.left, y, this.right, groundY);
        } else {
            groundY = paintStripes(graphics, y, height);
        }
        return groundY;
    }

    private int paintStripes(Graphics graphics, int y, int height) {
        // One line for every four pixels of height, rounded up, blended from top to bottom. Height
        // 160 gives 40 lines, and the meadow starts 40 pixels down.
        int lines = (height + 3) / 4;
        for (int j = 0; j < lines; j++) {
            graphics.setColor(lerpColor(597035, 2571847, j, lines));
            graphics.drawLine(this.left, y + j, this.right, y + j);
        }
        return y + lines;
    }

    private int paintDiscAndPick(Graphics graphics) {
        int choice = -1;
        int x = this.left + this.discPos[0] - this.discRadius[0];
        int y = this.top + this.discPos[1] - this.discRadius[1];
        int width = 2 * this.discRadius[0];
        int height = 2 * this.discRadius[1];
        // During input the outlined disc shows each echoed step for the first 750 ms of its 1000,
        // while shownTimer is above 250.
        if (this.phase2 == 2) {
            paintDisc(graphics, x, y, width, height, true);
            if ((this.shownIndex != this.sequenceIndex) && (this.shownTimer > 250))
                choice = this.choiceSeq[this.shownIndex];
        } else {
            graphics.setColor(5075583);
            graphics.fillArc(x, y, width, height, 0, 360);
            // During playback the step for the current second shows for that second's first 750
            // ms.
            if (this.introTime > 0) {
                int slot = this.introTime / 1000;
                int visible = 1;
                if (this.phase2 != 2)
                    visible = this.introTime % 1000 < 750 ? 1 : 0;
                if ((slot < this.sequenceLength) && (visible != 0))
                    choice = this.choiceSeq[slot];
            }
        }
        if (choice != -1) {
            // Quarters are centred at 90 + 90 * choice degrees counter-clockwise from three
            // o'clock: choice 0 top, 1 left, 2 bottom and 3 right, matching the keys.
            int startAngle = 45 + 90 * choice;
            int arcAngle = 90;
            graphics.setColor(CHOICE_COLORS[choice]);
            graphics.fillArc(x, y, width, height, startAngle, arcAngle);
        }
        return choice;
    }

    private void paintDisc(Graphics graphics, int x, int y, int width, int height, boolean outlined) {
        if (outlined) {
            graphics.setColor(12186879);
            graphics.fillArc(x, y, width, height, 0, 360);
        }
        // The inner disc is inset by 2 pixels, leaving a 2-pixel rim when outlined.
        graphics.setColor(5075583);
        graphics.fillArc(x + 2, y + 2, width - 4, height - 4, 0, 360);
    }

    private void paintKeyIcon(Graphics graphics, int mask, int x, int y, int anchor, int frame) {
        // Draws nothing when the bit is clear or no icon image is loaded.
        if ((this.keyIcons & mask) != 0) {
            Image image = this.keyIconImage;
            if (image != null) {
                drawImageFrame(graphics, image, frame, 5, x, y, anchor);
            }
        }
    }

    private void paintParticles(Graphics graphics, int cx, int cy) {
        // A fixed dot pattern: the cell at row r, column c is lit when (r + 17) * (c + 31) * 643 %
        // 223 is under 13, and the same value picks its colour. Only the top 21 of the 29 rows are
        // used.
        int rows = 29;
        int columns = 13;
        int scale = (this.right - this.left) * (this.bottom - this.top);
        int[] colors = { 3722494, 5887482, 11467775 };
        for (int row = 0; row < rows * 3 / 4; row++) {
            int rowY = row * (this.bottom - this.top) / rows;
            for (int column = 0; column < columns; column++) {
                int hash = (row + 17) * (column + 31) * 643;
                if (hash % 223 < 13) {
                    // x drifts one full width every 3000 ms as animTime falls, wrapping at the
                    // right edge.
                    int x = ((this.right - this.left) * column / columns
                            + (this.right - this.left) * this.animTime / 3000) % (this.right - this.left);
                    int dx = x - cx;
                    // y moves away from cy by the squared horizontal distance from cx over the
                    // view area, so rows bend more the farther they are from cx.
                    int y = (rowY - cy) * (dx * dx) / scale + rowY;
                    graphics.setColor(colors[(hash % colors.length)]);
                    graphics.fillRect(x, y, 2, 2);
                }
            }
        }
    }

    /**
     * POSE_FRAMES holds six frame numbers per pose and POSE_OFFSETS six x,y offset pairs per pose, both in
     * the part order torso, head, arm A, arm B, leg A, leg B. Parts are drawn head, torso, legs,
     * then arms, so the arms overlap the rest.
     */
    private void paintPose(Graphics graphics, int choice) {
        int pose = mapPose(choice);
        int frameBase = pose * 6;
        int pointBase = pose * 6 * 2;
        // The origin is the view centre less 15 and 19 pixels; POSE_OFFSETS are added to it.
        int originX = (this.right + this.left) / 2 - 15;
        int originY = (this.bottom + this.top) / 2 - 19;

        int headFrame = POSE_FRAMES[frameBase + 1];
        int headX = POSE_OFFSETS[pointBase + 2] + originX;
        int headY = POSE_OFFSETS[pointBase + 2 + 1] + originY;
        if (this.poseHead != null)
            drawImageFrame(graphics, this.poseHead, headFrame, 2, headX, headY, Graphics.TOP | Graphics.LEFT);
        else {
            graphics.setColor(16711680);
            graphics.drawRect(headX, headY, 10, 10);
        }

        int torsoFrame = POSE_FRAMES[frameBase + 0];
        int torsoX = POSE_OFFSETS[pointBase + 0] + originX;
        int torsoY = POSE_OFFSETS[pointBase + 0 + 1] + originY;
        if (this.poseTorso != null)
            drawImageFrame(graphics, this.poseTorso, torsoFrame, 3, torsoX, torsoY, Graphics.TOP | Graphics.LEFT);
        else {
            graphics.setColor(16777215);
            graphics.drawRect(torsoX, torsoY, 5, 10);
        }

        int legAFrame = POSE_FRAMES[frameBase + 4];
        int legAX = POSE_OFFSETS[pointBase + 8] + originX;
        int legAY = POSE_OFFSETS[pointBase + 8 + 1] + originY;
        if (this.poseLegA != null)
            drawImageFrame(graphics, this.poseLegA, legAFrame, 2, legAX, legAY, Graphics.TOP | Graphics.LEFT);
        else {
            graphics.setColor(0);
            graphics.drawRect(legAX, legAY, 5, 15);
        }

        int legBFrame = POSE_FRAMES[frameBase + 5];
        int legBX = POSE_OFFSETS[pointBase + 10] + originX;
        int legBY = POSE_OFFSETS[pointBase + 10 + 1] + originY;
        if (this.poseLegB != null)
            drawImageFrame(graphics, this.poseLegB, legBFrame, 2, legBX, legBY, Graphics.TOP | Graphics.LEFT);
        else {
            graphics.setColor(0);
            graphics.drawRect(legBX, legBY, 5, 15);
        }

        int armAFrame = POSE_FRAMES[frameBase + 2];
        int armAX = POSE_OFFSETS[pointBase + 4] + originX;
        int armAY = POSE_OFFSETS[pointBase + 4 + 1] + originY;
        if (this.poseArmA != null)
            drawImageFrame(graphics, this.poseArmA, armAFrame, 3, armAX, armAY, Graphics.TOP | Graphics.LEFT);
        else {
            graphics.setColor(16776960);
            graphics.drawRect(armAX, armAY, 5, 10);
        }

        int armBFrame = POSE_FRAMES[frameBase + 3];
        int armBX = POSE_OFFSETS[pointBase + 6] + originX;
        int armBY = POSE_OFFSETS[pointBase + 6 + 1] + originY;
        if (this.poseArmB != null)
            drawImageFrame(graphics, this.poseArmB, armBFrame, 3, armBX, armBY, Graphics.TOP | Graphics.LEFT);
        else {
            graphics.setColor(16776960);
            graphics.drawRect(armBX, armBY, 5, 10);
        }
    }

    /**
     * Maps the shown choice to a pose: 0 to 4, 1 to 1, 2 to 3, 3 to 2, and no choice to 0. Phase 3
     * overrides this with pose 5.
     */
    private int mapPose(int choice) {
        int pose = 0;
        switch (choice) {
            case 0:
                pose = 4;
                break;
            case 1:
                pose = 1;
                break;
            case 2:
                pose = 3;
                break;
            case 3:
                pose = 2;
                break;
            default:
                pose = 0;
        }
        if (this.phase2 == 3)
            pose = 5;
        return pose;
    }

    public void initLevelThree() {
        this.phase3 = 1;
        this.cursor = 3;
        this.selected = 0;
        // Starting depths of 0, 5/3 and 10/3 units (0, 426 and 853), in place until
        // setupLevelThree draws random ones.
        for (int i = 0; i < this.barDepth.length; i++)
            this.barDepth[i] = ((5 * i << 8) / 3);
        this.minDepth = 0;
        // 1280 is 5 units, the range the bars bounce in.
        this.maxDepth = 1280;
        // The ball moves 16 grid units per second, both down and sideways.
        this.ballSpeed = (this.yUnit * 16);
        // dotRadius is the smaller of half an x unit and two y units, in pixels. Example: xUnit
        // 2816 gives 5 and yUnit 1600 gives 12, so it is 5.
        this.dotRadius = (this.xUnit >> 9);
        int limit = this.yUnit >> 7;
        if (limit < this.dotRadius)
            this.dotRadius = limit;
        this.blinkTimer = 0;
        this.flashTimer = 0;
        loadLevelThreeImages();
        // Bit mask for paintKeyIcon: 28 = 4 | 8 | 16 shows the left, right and centre icons, the
        // controls this level reads.
        setKeyIcons(28);
    }

    public void loadLevelThreeImages() {
        this.playerImage = this.midlet.getImage(42, 0);
        this.targetImage = this.midlet.getImage(43, 0);
    }

    public void setupLevelThree(int stage) {
        this.selected = RandomUtil.nextInt(4);
        this.cursor = RandomUtil.nextInt(4);
        int row = getLevelRow(stage);
        // Rows 5, 6 and those above 9 walk the start post: starting on post 3 it walks left,
        // otherwise right.
        if ((row == 5) || (row == 6) || (row > 9)) {
            this.walkSelected = true;
            this.walkDirection = (this.selected == 3 ? -1 : 1);
            this.walkTimer = 0;
        } else {
            this.walkSelected = false;
        }
        int base = (row - 1) * 4;
        for (int k = 0; k < this.barDepth.length; k++) {
            int duplicate = 0;
            do {
                duplicate = 0;
                // Whole-unit depths from nextInt(5) are redrawn until each differs from the
                // earlier bars, so no two bars start level.
                this.barDepth[k] = (RandomUtil.nextInt(5) << 8);
                for (int n = 0; n < k; n++)
                    if (this.barDepth[k] == this.barDepth[n])
                        duplicate = 1;
            } while (duplicate != 0);
            // The first three columns of the BAR_TABLE row mark which bars move. The fourth is
            // the round time in ms.
            if (BAR_TABLE[base + k] == 0)
                this.barSpeed[k] = 0;
            else {
                this.barSpeed[k] = (RandomUtil.nextInt(2) == 0 ? -1 : 1);
                // Speed has a random sign. Its size is a multiple of 128, half a grid unit per
                // second per step, in the same 1/256 units as barDepth.
                this.barSpeed[k] *= (RandomUtil.nextInRange(1, 11) * 5 << 8) / 10;
            }
        }
        // Column 3 of the row is the round time in ms.
        this.timeLeft = BAR_TABLE[(base + 3)];
        this.blinkTimer = 0;
        this.flashTimer = 0;
        this.phase3 = 1;
    }

    public void releaseLevelThreeImages() {
        unloadLevelThreeImages();
    }

    public void unloadLevelThreeImages() {
        this.playerImage = null;
        this.targetImage = null;
        this.midlet.unloadImage(1, 42);
        this.midlet.unloadImage(1, 43);
    }

    public void updateLevelThree(int elapsed) {
        int dx = 0;
        int fire = 0;
        // Only pressed keys are read, so the cursor moves one post per press.
        long keys = this.midlet.gameCanvas.getPressedKeys();
        if (keys != 0L) {
            if ((keys & HudScreen.KEY_MASKS[2]) != 0L)
                dx--;
            if ((keys & HudScreen.KEY_MASKS[3]) != 0L)
                dx++;
            if ((keys & HudScreen.KEY_MASKS[4]) != 0L)
                fire = 1;
        }
        if (this.fireHeld) {
            fire = 1;
            this.fireHeld = false;
        }
        switch (this.phase3) {
            case 1:
                if (dx != 0) {
                    // cursor is held to posts 0 to 3.
                    this.cursor += dx;
                    if (this.cursor < 0)
                        this.cursor = 0;
                    if (this.cursor > 3)
                        this.cursor = 3;
                }
                for (int m = 0; m < this.barSpeed.length; m++)
                    if (this.barSpeed[m] != 0) {
                        // Moving bars bounce between minDepth and maxDepth, reversing at each end.
                        this.barDepth[m] += this.barSpeed[m] * elapsed / 1000;
                        if (this.barDepth[m] < this.minDepth) {
                            this.barDepth[m] = this.minDepth;
                            this.barSpeed[m] = (-this.barSpeed[m]);
                        }
                        if (this.barDepth[m] > this.maxDepth) {
                            this.barDepth[m] = this.maxDepth;
                            this.barSpeed[m] = (-this.barSpeed[m]);
                        }
                    }
                // Rounds with walkSelected set walk the selected post one step every 2000 ms, bouncing
                // between posts 0 and 3; the modulo keeps the leftover time.
                if (this.walkSelected) {
                    this.walkTimer += elapsed;
                    if (this.walkTimer > 2000) {
                        this.selected += this.walkDirection;
                        if (this.selected == 0)
                            this.walkDirection = 1;
                        if (this.selected == 3)
                            this.walkDirection = -1;
                        this.walkTimer %= 2000;
                    }
                }
                // When time is gone fire is forced, dropping the ball from the current start post.
                if (this.timeLeft < 1)
                    fire = 1;
                else {
                    this.timeLeft -= elapsed;
                    if (this.timeLeft < 1)
                        this.timeLeft = 0;
                }
                if (this.secondsLeft != (this.timeLeft + 999) / 1000) {
                    this.secondsLeft = ((this.timeLeft + 999) / 1000);
                    clearTexts();
                }
                if (fire != 0) {
                    // A bar level with the bar on its left moves one more frame's worth of its own
                    // speed, clamped to the range, before the ball starts.
                    for (int m = 1; m < this.barSpeed.length; m++)
                        if (this.barDepth[m] == this.barDepth[(m - 1)]) {
                            this.barDepth[m] += this.barSpeed[m] * elapsed / 1000;
                            if (this.barDepth[m] < this.minDepth)
                                this.barDepth[m] = this.minDepth;
                            if (this.barDepth[m] > this.maxDepth)
                                this.barDepth[m] = this.maxDepth;
                        }
                    this.currentPost = this.selected;
                    this.targetPost = this.currentPost;
                    // The ball starts at the selected post's x and at grid row 12, the post tops;
                    // nextBar is the first bar it meets from there.
                    this.ballPos[0] = ((2 + 4 * this.currentPost) * this.xUnit);
                    this.ballPos[1] = (this.yUnit * 12);
                    this.nextBar = findNextBar(this.currentPost, 0);
                    // flashTimer 500 shows playerImage's flash frame for half a second.
                    this.midlet.playSound(6, 0);
                    this.flashTimer = 500;
                    this.phase3 = 6;
                    this.stateTime = 0;
                }
                break;
            case 4:
                // Checked before the add, as in the other games, so the life is lost on the first
                // frame past 500 ms.
                if (this.failTimer > 500) {
                    this.lives -= 1;
                    this.stage = (this.stage > 1 ? this.stage - 1 : 1);
                    if (this.lives < 1)
                        this.midlet.showScreen(28);
                    else {
                        clearTexts();
                        this.midlet.showScreen(27);
                    }
                }
                this.failTimer += elapsed;
                break;
            case 5:
                // Tally phase. blinkTimer cycles through 500 ms for the target blink.
                this.pauseTimer -= elapsed;
                this.blinkTimer -= elapsed;
                if (this.blinkTimer < 0)
                    this.blinkTimer += (1 + -this.blinkTimer / 500) * 500;
                if (this.pauseTimer < 0) {
                    this.currentScore = (this.scoreBase + this.bonusScore);
                    if (this.stage == BONUS_STAGES[2]) {
                        if (this.midlet.levelUnlocked[2] == 0) {
                            this.bonusEarned = true;
                            // Finishing this game's bonus stage sets slots 2 and 3 together.
                            this.midlet.levelUnlocked[2] = (this.midlet.levelUnlocked[3] = 1);
                            if (this.midlet.levelUnlocked[0] + this.midlet.levelUnlocked[1] + this.midlet.levelUnlocked[2]
                                    + this.midlet.levelUnlocked[3] > 3)
                                this.midlet.levelUnlocked[4] = 1;
                        }
                    }
                    this.stage += 1;
                    clearTexts();
                    this.midlet.showScreen(102);
                } else {
                    int gained = this.bonusScore * (1000 - this.pauseTimer) / 1000;
                    this.currentScore = (this.scoreBase + gained);
                    clearTexts();
                }
                break;
            case 6:
                // The same step is used for sideways and downward travel.
                int step = this.ballSpeed * elapsed / 1000;
                if (this.flashTimer > 0) {
                    this.flashTimer -= elapsed;
                }
                this.stateTime += elapsed;
                if (this.currentPost != this.targetPost) {
                    if (this.currentPost > this.targetPost) {
                        step = -step;
                    }
                    this.ballPos[0] += step;
                    // Converts the fixed-point x back to a post index; posts sit at 2 + 4 * post x
                    // units. Flooring means a rightward move arrives once x reaches its post.
                    // Adding one when moving left makes a leftward move arrive only once x drops
                    // below the post. Example, leaving post 2 for post 1: x = 9.5 units gives
                    // column 7 and post 1 + 1 = 2, still travelling; x = 5.9 gives column 3 and
                    // post 0 + 1 = 1, arrived.
                    int column = this.ballPos[0] / this.xUnit - 2;
                    int post = column < 0 ? -1 : column / 4;
                    if (step < 0)
                        post++;
                    // On arrival x snaps to the post, and the search continues below the bar just
                    // crossed, so the ball never takes that bar back.
                    if (post == this.targetPost) {
                        this.currentPost = this.targetPost;
                        this.ballPos[0] = ((2 + 4 * this.currentPost) * this.xUnit);
                        this.nextBar = (this.nextBar < 0 ? -1 : findNextBar(this.currentPost,
                                512 + this.barDepth[this.nextBar]));
                    }
                } else {
                    this.ballPos[1] += step;
                    // The stop depth is 14 y units plus the bar's barDepth offset, the same depth
                    // paintLevelThree draws the bar at. With no bar ahead there is no stop and the
                    // ball falls straight down.
                    int stopY = 14 * this.yUnit;
                    if (this.nextBar > -1)
                        stopY += this.barDepth[this.nextBar] * this.yUnit >> 8;
                    if ((this.nextBar > -1) && (this.ballPos[1] > stopY)) {
                        this.ballPos[1] = stopY;
                        // Reaching a bar starts a sideways move. The bar with the post's own index
                        // leads right; the other one leads left to post nextBar.
                        this.targetPost = (this.nextBar == this.currentPost ? this.currentPost + 1 : this.nextBar);
                    }
                    // Past 20 units the ball has left the posts: ending on cursor starts the
                    // tally, and any other post the fail phase.
                    if (this.ballPos[1] > this.yUnit * 20)
                        if (this.currentPost == this.cursor) {
                            this.flashTimer = 0;
                            this.blinkTimer = 500;
                            this.phase3 = 5;
                            this.pauseTimer = 1000;
                            this.scoreBase = this.currentScore;
                            // The bonus is 10 per whole second left, at least 10; 3400 ms left
                            // gives 40.
                            this.bonusScore = ((this.timeLeft + 999) / 1000);
                            if (this.bonusScore < 1)
                                this.bonusScore = 1;
                            this.bonusScore *= 10;
                            this.midlet.playSound(4, 0);
                        } else {
                            if (this.midlet.options[1] != 0)
                                this.midlet.playMusic(250);
                            else
                                this.midlet.playSound(4, 0);
                            this.phase3 = 4;
                            this.failTimer = 0;
                        }
                }
        }
    }

    /**
     * Finds the first bar below depth that touches the given post. Bar post lies to its right and bar
     * post - 1 to its left. Depths are in 1/256 grid units measured from the post tops, and bar k
     * sits at 512 + barDepth[k], two units below them. The starting best of 2304 is nine units, the
     * post height, so bars below the post bottom are ignored. Both tests are strict, so a bar at
     * exactly depth is skipped, and on a tie the right bar wins. Returns -1 when no bar qualifies.
     */
    private int findNextBar(int post, int depth) {
        int best = 2304;
        int found = -1;
        // Example: post 1 at depth 0 with barDepth 256 and 768 for bars 0 and 1. Right bar 1 sits
        // at 1280 and left bar 0 at 768, so bar 0 is found and the ball turns left.
        if ((post < 3) && (depth < 512 + this.barDepth[post])) {
            found = post;
            best = 512 + this.barDepth[found];
        }
        if (post > 0) {
            int leftDepth = 512 + this.barDepth[(post - 1)];
            if ((leftDepth < best) && (depth < leftDepth))
                found = post - 1;
        }
        return found;
    }

    public void paintLevelThree(Graphics graphics) {
        graphics.setClip(this.left, this.top, this.right - this.left, this.bottom - this.top);
        int y = this.top;
        // Bands: 8 units of sky, 20 units with a grid, and the rest down to the bottom.
        int bandHeight = 8 * this.yUnit >> 8;
        graphics.setColor(5383796);
        graphics.fillRect(this.left, y, this.right - this.left, bandHeight);
        y += bandHeight;
        int height = 20 * this.yUnit >> 8;
        graphics.setColor(6623082);
        graphics.fillRect(this.left, y, this.right - this.left, height);
        int stepX = (this.right - this.left) / 12;
        int stepY = stepX;
        int shift = (this.right - this.left - stepX * 12) / 2;
        drawGrid(graphics, 4524616, this.left, y, this.right, y + height, stepX, stepY, shift - 1, -1);
        drawGrid(graphics, 8454281, this.left, y, this.right, y + height, stepX, stepY, shift, 0);
        y += height;
        height = this.bottom - y;
        graphics.setColor(12956626);
        graphics.fillRect(this.left, y, this.right - this.left, height);
        int postX = 2 * this.xUnit;
        int postY = this.top + (12 * this.yUnit >> 8);
        // Posts start at row 12 and run 9 rows, the range findNextBar searches.
        int postHeight = 9 * this.yUnit >> 8;
        // Each post is three nested fills that narrow in steps; with dotRadius 5 the widths are
        // 11, 7 and 3 pixels.
        for (int post = 0; post < 4; post++) {
            int x = this.left + (postX >> 8);
            int radius = this.dotRadius;
            if (radius > 0) {
                graphics.setColor(6507282);
                graphics.fillRect(x - radius, postY, 2 * radius + 1, postHeight);
                radius -= (radius + 3) / 4;
            }
            if (radius > 0) {
                graphics.setColor(10520100);
                graphics.fillRect(x - radius, postY, 2 * radius + 1, postHeight);
                radius -= (radius + 1) / 2;
            }
            if (radius < 0) {
                radius = 0;
            }
            graphics.setColor(15450727);
            graphics.fillRect(x - radius, postY, 2 * radius + 1, postHeight);
            postX += 4 * this.xUnit;
        }
        int barX = 2 * this.xUnit;
        int barWidth = 4 * this.xUnit >> 8;
        for (int bar = 0; bar < this.barDepth.length; bar++) {
            // Bar depth is row 14 plus barDepth, matching the stop depth in updateLevelThree. Bar k
            // spans the 4 units from post k to post k + 1.
            int barY = this.top + (14 * this.yUnit + (this.barDepth[bar] * this.yUnit >> 8) >> 8);
            // Bars are inset by radius at both ends and narrow the same way as the posts.
            int x = this.left + (barX >> 8);
            int radius = this.dotRadius;
            if (radius > 0) {
                graphics.setColor(6507282);
                graphics.fillRect(x + radius, barY - radius, barWidth - 2 * radius + 1, 2 * radius + 1);
                radius -= (radius + 3) / 4;
            }
            if (radius > 0) {
                graphics.setColor(10520100);
                graphics.fillRect(x + radius, barY - radius, barWidth - 2 * radius + 1, 2 * radius + 1);
                radius -= (radius + 1) / 2;
            }
            if (radius < 0) {
                radius = 0;
            }
            graphics.setColor(15450727);
            graphics.fillRect(x + radius, barY - radius, barWidth - 2 * radius + 1, 2 * radius + 1);
            barX += 4 * this.xUnit;
        }
        int selectedX = this.left + ((2 + 4 * this.selected) * this.xUnit >> 8);
        if (this.playerImage != null) {
            int frame = this.flashTimer > 0 ? 1 : 0;
            // The player image sits above the selected post, bottom-right anchored at the post
            // top.
            drawImageFrame(graphics, this.playerImage, frame, 2, selectedX, postY, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            int boxY = this.top + (4 * this.yUnit >> 8);
            graphics.setColor(0);
            graphics.fillRect(selectedX - 10, boxY - 5, 20, 10);
        }
        if (this.phase3 == 6) {
            int radius = this.dotRadius;
            graphics.setColor(0);
            graphics.fillArc(this.left + (this.ballPos[0] >> 8) - radius, this.top + (this.ballPos[1] >> 8) - radius,
                    2 * radius + 1, 2 * radius + 1, 0, 360);
            int inner = radius - (radius + 1) / 2;
            if (inner > -1) {
                graphics.setColor(8355711);
                graphics.fillArc(this.left + (this.ballPos[0] >> 8) - inner, this.top + (this.ballPos[1] >> 8) - inner,
                        2 * inner + 1, 2 * inner + 1, 0, 360);
                inner -= (inner + 1) / 2;
            }
            if (inner > -1) {
                graphics.setColor(16777215);
                graphics.fillArc(this.left + (this.ballPos[0] >> 8) - inner, this.top + (this.ballPos[1] >> 8) - inner,
                        2 * inner + 1, 2 * inner + 1, 0, 360);
            }
        }
        int cursorX = this.left + ((2 + 4 * this.cursor) * this.xUnit >> 8);
        if (this.targetImage != null) {
            // The target sits under the cursor post's bottom end and blinks with blinkTimer during
            // the tally.
            int frame = this.blinkTimer < 250 ? 0 : 1;
            drawImageFrame(graphics, this.targetImage, frame, 2, cursorX, postY + postHeight,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            int boxY = this.top + (28 * this.yUnit >> 8);
            graphics.setColor(65280);
            graphics.fillRect(cursorX - 10, boxY - 5, 20, 10);
        }
        if (this.phase3 == 4) {
            graphics.setColor(0);
            // Fail effect: a black ellipse grows from the ball, reaching radii equal to the view's
            // width and height after 500 ms.
            int radiusX = (this.right - this.left) * this.failTimer / 500;
            int radiusY = (this.bottom - this.top) * this.failTimer / 500;
            graphics.fillArc(this.left + (this.ballPos[0] >> 8) - radiusX, this.top + (this.ballPos[1] >> 8) - radiusY, 2
                    * radiusX + 1, 2 * radiusY + 1, 0, 360);
        }
    }

    /**
     * True on the road and in Piper & Crank's level, the states whose update reads fireHeld.
     */
    public boolean usesFire() {
        return this.state == 0 || this.state == 2;
    }
}
