/*
 * Runs a two-character side-scrolling platform game on a 132 by 176 canvas. run requests repaints,
 * and paint both advances and draws the game: it first steps through resource loading, then runs
 * either a menu screen state machine or, when screen is 0, the level loop. Key callbacks turn
 * device keys into a bit mask and queue events in two 16-slot rings that menus replay one slot per
 * frame, while gameplay reads the live mask. Level state lives in eight-byte records per object
 * and per spawn, which collision, switch and block methods change in place through shared scratch
 * fields such as objIdx. init must run before the first paint.
 */
package app.game;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

public class GameView extends GameCanvas implements Runnable {

    /**
     * Minimum milliseconds per frame that run waits for, counted from when the frame was
     * requested. paint sets it to 0 while loading resources, 40 on menu screens and 100 during
     * level play.
     */
    public long frameDelay;
    public long frameStartTime;
    /**
     * Volatile because hideNotify and showNotify change it on the UI thread while the run loop
     * reads it. While it is true, paint and both key handlers return without doing anything.
     */
    public volatile boolean paused = false;
    /**
     * Handshake between run and paint: run clears it before each repaint request and spins until
     * paint sets it as its last step, so at most one frame is in flight.
     */
    public static boolean frameDrawn = false;
    /**
     * Status bar texts, drawn right- and left-aligned in the bottom 20 pixels on a screen's first
     * tick. While either is non-null, the menu clip window stops at y 156 instead of 176.
     */
    public StringBuffer rightLabel = null;
    public StringBuffer leftLabel = null;
    /**
     * Frames since the current screen or loading stage began. Code sets it to -1 so that the
     * increment at the start of the next paint makes it 0, the value the first-frame checks look
     * for. resetInput also uses it as its loop counter and leaves it at 16.
     */
    public int tickCount = 0;
    /**
     * Both hold the Graphics of the paint in progress and are set to the same object. paint nulls
     * them before returning, so drawLevel, drawItem and the other helpers that draw through them
     * work only from inside paint.
     */
    public static Graphics g2;
    public static Graphics g1;
    /**
     * Bit mask of finished loading stages: 1 sound pieces, 2 sprite banks, 4 text sets. At 7,
     * paint switches from the loading bar to the screens and play.
     */
    public int phase = 0;
    /**
     * Progress bar position during loading. It advances once per loading frame and is set to the
     * total when all stages finish; hideNotify resets it to 0.
     */
    public int loadStep = 0;
    public SoundPlayer soundPlayer;
    public Thread sndThread;
    /**
     * Sound setting passed to playSound. It is stored in byte 5 of the settings record and set
     * from the sound menu's cursor; it defaults to 1 when no valid settings record exists.
     */
    public int soundLevel = 1;
    public int spareCount = 0;
    /**
     * Font chosen by the last drawText, updatePopup or status bar draw. Name entry measures its
     * cursor box with it, so it must still be the menu font when that code runs.
     */
    public static Font currentFont;
    /**
     * Widest line drawn or measured by the most recent drawText call; buildItem reads it right
     * after measuring to size an item image.
     */
    public static int maxLineWidth;
    /**
     * Texts substituted for "&n" placeholders in drawText, where n counts from 1. Screens fill
     * slots 0 to 4 before building items that use them.
     */
    public static StringBuffer[] stringArgs;
    /**
     * Size of the image most recently returned by loadImage; a failed load leaves the previous
     * values.
     */
    public static int imgWidth;
    public static int imgHeight;
    /**
     * Read and write positions in the 16-slot keyDown and keyUp rings. pressKey and releaseKey
     * write at keyTail and advance it; pollKeys consumes keyHead and advances it only while it is
     * behind keyTail.
     */
    public int keyHead;
    public int keyTail;
    /**
     * Live bit mask of held keys, changed directly by pressKey and releaseKey. Bits: 1 left, 2
     * right, 4 up, 8 down, 16 fire. 32 and 64 come from the 0 key, star and fire. 128 is back in
     * menus and pause in play.
     */
    public int keyState;
    /**
     * Key mask rebuilt by pollKeys from the queued events, so a press and a release that both
     * happen between two frames still show for one frame.
     */
    public int keyAcc;
    public int[] keyDown;
    public int[] keyUp;
    /**
     * keysNow is this frame's mask, prevKeys the previous frame's, and keysPressed the bits that
     * went from up to down between them.
     */
    public int keysNow;
    public int prevKeys;
    public int keysPressed;
    /**
     * Raw code, paint tick and same-key repeat count of the latest keyPressed; name entry uses
     * them for phone-style multi-tap letters.
     */
    public int lastKey;
    public int lastKeyTicks;
    public int lastKeyRepeat;
    public int spareKeyValue = 0;
    /**
     * Drives item shake, the random menu fill colour and the random slide direction of each new
     * screen.
     */
    public Random gameRandom;
    public Random auxRandom;
    /**
     * Size of the parallax background image, used to wrap scrollX and to find where the ground
     * fill starts.
     */
    public int bgWidth;
    public int bgHeight;
    /**
     * Background scroll offsets derived from the map view by setScrollOffset; a negative scrollY
     * exposes sky above the image.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Fill colours used above the background image and below its bottom edge; loadBackground sets
     * both.
     */
    public int skyColor;
    public int groundColor;
    /**
     * Vertical reference subtracted from mapY before the background scroll is derived;
     * loadBackground sets it to 0.
     */
    public int baseY;
    public Image bgImage;
    /**
     * Top-left corner, in map pixels, of the 132 by 176 view. moveCamera changes it by at most 8
     * per axis per call.
     */
    public int mapX;
    public int mapY;
    /**
     * Cells and pixel size of the TiledLayer used as a wrapping ring buffer of map tiles: 18 by 23
     * cells of 8 pixels, one more each way than the view needs.
     */
    public int layerColumns;
    public int layerRows;
    public int layerWidth;
    public int layerHeight;
    /**
     * Map size in 32-pixel blocks of 4 by 4 tiles, the map size in pixels derived from it, and the
     * block count.
     */
    public int mapBlockColumns;
    public int mapBlockRows;
    public int mapWidth;
    public int mapHeight;
    public int mapBlockCount;
    /**
     * View rectangle widened by 24 pixels on each side, recomputed by moveCamera.
     */
    public int viewLeft;
    public int viewRight;
    public int viewTop;
    public int viewBottom;
    /**
     * Tile numbers of every block, 16 per block in rows of 4, so a tile's entry is block * 16 +
     * subRow * 4 + subCol.
     */
    public byte[] mapBlockCells;
    /**
     * Block number for each cell of the block grid, stored row by row.
     */
    public byte[] mapBlocks;
    /**
     * Per-tile attributes indexed by unsigned tile number. tileAt keeps the low four bits as the
     * collision class: 1, 4 and 6 hold the player, 2 and 5 the companion.
     */
    public byte[] tileAttributes;
    /**
     * Screen offset of the map layer. Loading sets both to 0, and drawMapLayer and drawBackground
     * add them in.
     */
    public int layerX;
    public int layerY;
    public TiledLayer mapLayer;
    public Image mapImage;
    /**
     * Stage of loadLevelStep. 100 starts a new load and is returned again when the load completes;
     * 20, 40, 60 and 80 are intermediate stages.
     */
    public int loadState = 100;
    /**
     * Indexes 0 and 1 hold the player's x and foot y, 2 and 3 the companion's, and 4 and 5 their
     * minimap marker offsets computed by drawHud.
     */
    public int[] actorPos;
    /**
     * Per-frame contact results: 0 is the tile under the player, 3 and 4 the tiles to its left and
     * right, 6 and 7 the player's object contacts, 8 the tile under the companion, 10 the
     * companion's object contact. A value of 16 in slot 0 or 17 in slot 8 marks a lost life.
     */
    public byte[] hits;
    /**
     * Animation frame offsets added to the sprite base chosen by playerAnim and companionAnim.
     */
    public byte playerFrame;
    public byte companionFrame;
    /**
     * Set when a life is lost with none left; screen 18 then shows the game-over popup instead of
     * the pause menu.
     */
    public byte gameOver;
    /**
     * Number of the level message to show on screen 18, or 0 for none.
     */
    public byte pendingMessage;
    public byte lives;
    /**
     * Coins in the current level; drawHud exchanges every 50 for a life.
     */
    public byte coins;
    /**
     * Set when this level's special item is collected. Level completion then unlocks the next
     * level once all five specials are held.
     */
    public byte specialFound;
    public short objCount;
    public short spawnCount;
    /**
     * Eight bytes per object. Byte 2 is the type and byte 3 the flags: 1 hidden, 2 companion's
     * lane, 8 and 0x40 flag passed by player and companion, 0x10 switch used. Byte 6 is the hitbox
     * shape. Bytes 0 and 5 hold frame or x and y offsets, and bytes 1 and 7 per-type state such as
     * a linked object index.
     */
    public byte[] objData;
    /**
     * Eight bytes per spawn. Bytes 0-1 are x and 2-3 y, little-endian. Byte 4 is added to y for
     * start points and is the trigger width for messages. Byte 6 is the kind (0 and 1 level
     * starts, checkpoint numbers, 14 messages) and byte 7 a message number.
     */
    public byte[] spawnData;
    /**
     * Indexes of objects near the player and the companion, 30 entries each, rebuilt each frame by
     * collectNearby and again by drawVisibleObjects.
     */
    public byte[] playerNearby;
    public byte[] companionNearby;
    public byte playerNearbyCount;
    public byte companionNearbyCount;
    /**
     * Double-jump stage: 1 jump started, 2 up released in the air so a second jump is allowed, 3
     * second jump playing its flip frames, 0 none.
     */
    public byte jumpStage;
    /**
     * Spawn kind used for respawning: 0 at level start, otherwise 2, 4, 6 or 8 from the total
     * flags passed. The companion uses the kind one higher.
     */
    public byte checkpoint;
    /**
     * Flags passed by the player and by the companion. Passing a flag whose sorted entry is marked
     * final sets that count to 5, and the level ends when the two counts sum to 10.
     */
    public byte playerFlags;
    public byte companionFlags;
    public byte spareFlag = 0;
    /**
     * Six triples of (object index, x, final marker) for the level's type-25 flag objects:
     * flagList as found, sortedFlags ordered by x. Unused triples hold -1, -1, 0.
     */
    public short[] sortedFlags;
    public short[] flagList;
    /**
     * Object positions in map pixels, read from the level file.
     */
    public short[] objX;
    public short[] objY;
    /**
     * Pixels the companion moves per frame. paint alternates 1 and 2, and it is 0 once the
     * companion has passed the final flag.
     */
    public int companionSpeed = 1;
    /**
     * Four entries per hitbox shape, read at shape << 2: x offset, y offset, width and height,
     * added to an object's position by checkHitBox and checkSolidBox. Every pickup test uses
     * entries 10 and 11, the width and height of shape 2.
     */
    public byte[] hitBoxes = {2, 6, 12, 8, 8, 10, 16, 10, 0, 0, 10, 10, 1, 0, 16, 36, 3, 6, 16, 40, 4, 8, 7, 8, 2, 8, 9, 8,
            6, 7, 13, 6, -5, 13, 12, 10, 8, 7, 14, 10};
    /**
     * Results of the last tileAt call: block coordinates, tile offsets inside the block, grid
     * index and collision class.
     */
    public int tileX;
    public int tileY;
    public int subX;
    public int subY;
    public int tileIndex;
    public int tileAttr;
    /**
     * -1 means no bridge is being built; otherwise this is the object index of the next bridge
     * piece to show.
     */
    public byte bridgeIndex = -1;
    public byte spareIndex = -1;
    /**
     * Three slots of crumbling blocks (object index, -1 when empty) and their step timers. Slot 0
     * spreads to lower object indexes, slot 1 to higher ones and slot 2 to a block at the same x.
     */
    public byte[] activeBlocks;
    public byte[] blockTimers;
    /**
     * Two slots of type-27 platforms being moved by movePlatforms, -1 when free. initLevel borrows
     * slot 0 as a counter while gathering flags.
     */
    public byte[] movingPlatforms;
    /**
     * Object index of a type-4 object reached by a chain of crumbling blocks, recorded by
     * updateBlocks.
     */
    public byte landedTrap = -1;
    /**
     * Object index of the type-27 platform the player last stood on, -1 when none.
     */
    public byte ridingPlatform = -1;
    /**
     * Two slots for objects just bounced on, with their tick counts. After two ticks updateBlocks
     * changes the object's frame or hides it, and frees the slot.
     */
    public byte[] bouncers;
    public byte[] bouncerTimers;
    /**
     * Frames spent falling without ground; above 2 the falling bit 0x10 is set. -1 means not
     * falling. The companion keeps its own count.
     */
    public byte fallTicks = -1;
    public byte companionFallTicks = -1;
    /**
     * Keeps horizontal motion going after an up-plus-direction press: 3 moves right, 1 moves left,
     * 0 none. It is cleared on landing, on a bounce, or after four airborne frames without up.
     */
    public byte autoRun = 0;
    /**
     * Airborne frames with up released since the last up-plus-direction press; at 4, autoRun
     * stops.
     */
    public byte jumpHoldTicks = 0;
    /**
     * Loop index shared by many methods instead of locals, including collectNearby,
     * drawVisibleObjects, checkCollisions, markPassedFlags, checkMessages, triggerTrap,
     * handleContact and respawn.
     */
    public byte objIdx;
    public byte platformSlot;
    public byte playerOnSwitch;
    public byte companionOnSwitch;
    /**
     * Scratch values shared between methods. objBase is index * 8, and objX0 and objY0 are an
     * object's effective box corner, left there for calculateNewPosition. The others are
     * temporaries of updateBlocks, handleContact and the switch chains.
     */
    public int objBase;
    public int objX0;
    public int objY0;
    public int temp;
    public int refY;
    public int chainIndex;
    public int otherY;
    /**
     * Player state bits: 1 airborne after a jump or bounce, 2 attacking, 4 second jump used, 8
     * facing left, 0x10 falling, 0x20 play started after the countdown.
     */
    public byte playerState;
    /**
     * Companion state; bit 0x10 marks it falling.
     */
    public byte companionState;
    /**
     * Countdown frames before play starts (0 to 14 show the three numbers). While a character is
     * dying, it is set to 1 to freeze the camera's y.
     */
    public int stateTimer;
    /**
     * Frames of the current attack; the attack ends after 2.
     */
    public byte attackTicks;
    /**
     * Player animation: 0 and 1 walk facing left and right, 2 and 3 jump facing left and right, 5
     * attack, 6 dying. drawPlayer picks a sprite base for each.
     */
    public byte playerAnim;
    /**
     * Companion animation: 0 walking, 1 dying.
     */
    public byte companionAnim;
    /**
     * 1 while the companion's physics runs. It is cleared when the companion dies and set again by
     * respawn and initLevel.
     */
    public byte companionActive;
    /**
     * 1 when the player stands on a ground tile or an object this frame.
     */
    public byte onGround;
    public byte deltaY;
    /**
     * Position in the player's nearby list of the object that gave the first contact;
     * checkCollisions skips it when looking for a second one.
     */
    public byte lastHitIndex;
    /**
     * Vertical landing tolerance in checkHitBox: the player's velocity, or 4 for the companion.
     */
    public byte reach;
    /**
     * Player's vertical speed in pixels per frame. Gravity adds 2 per frame up to 4; a jump starts
     * at -9, a second jump at -7 and a bounce at -5.
     */
    public int velocityY;
    /**
     * Top-left map pixel of the tile last probed by tileAt, used to place actors on slopes.
     */
    public int tileLeft;
    public int tileTop;
    /**
     * 1 once the current level has finished loading; 0 sends screen 0 through the loading steps.
     */
    public int levelLoaded = 0;
    /**
     * Point the view eases toward each frame through followTarget in drawLevel, usually the
     * player.
     */
    public int cameraX = 64;
    public int cameraY = 150;
    /**
     * Selected level 1 to 6, one more than levelIndex; it picks the level files and per-level
     * rules.
     */
    public byte selLevel = 1;
    /**
     * When non-zero, gameplay skips updates and only listens for the pause key; the loading stage
     * clears it.
     */
    public byte inputLocked;
    /**
     * For each of the four sprite sets, the slot holding its frames and image, or -1 when not
     * loaded.
     */
    public byte[] bankOfSet;
    /**
     * Frame tables per slot: source x and y in the bank image, width (bit 15 means mirrored) and
     * height, and the anchor offsets subtracted from the draw position.
     */
    public short[][] frameSrcX;
    public short[][] frameSrcY;
    public short[][] frameWidth;
    public short[][] frameHeight;
    public short[][] frameOffsetX;
    public short[][] frameOffsetY;
    public Image[] bankImages;
    /**
     * Window that drawSprite clips against, independent of the Graphics clip.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Next sprite set that loadSpriteStep handles during startup.
     */
    public int bankLoadIndex = 0;
    /**
     * Language whose texts are loaded; setLanguage reloads all loaded sets when it changes.
     */
    public byte language;
    /**
     * For each of the four text sets, the slot of texts holding it, or -1 when not loaded.
     */
    public byte[] textSlotOf;
    /**
     * Loaded strings per slot, indexed by the low 16 bits of a text id.
     */
    public StringBuffer[][] texts;
    public int textLoadIndex = 0;
    /**
     * Thirteen lists of text ids, read once from the resource file; screens pass them to
     * updateMenu and updatePopup.
     */
    public int[][] menus;
    /**
     * Counts frames on the shared menu backdrop; its low two bits make the selection arrows bob by
     * up to 3 pixels.
     */
    public int animTicks = 0;
    /**
     * Which of the three splash frames screen 1 shows.
     */
    public byte splashIndex = 0;
    public int[] splashFrames = {131072, 131073, 131074};
    /**
     * Set for one frame after returning from hidden on a menu screen, so the title does not
     * restart its music and level completion does not save twice.
     */
    public int resumed = 0;
    /**
     * Selects the menu list shown by dialog screens 16 and 20; level select and level completion
     * set it.
     */
    public int dialogId;
    /**
     * Initials of the active slot; savedInitials holds three characters for each of the three
     * slots.
     */
    public char[] playerInitials;
    public char[] savedInitials;
    /**
     * Active save slot 0 to 2; its record store is named S1 to S3.
     */
    public int slotIndex;
    /**
     * Index of the chosen level 0 to 5, and the highest level index the slot has unlocked.
     */
    public byte levelIndex = 0;
    public byte unlockedLevel;
    /**
     * Number of special items held, stored in the save.
     */
    public byte specialCount = 0;
    /**
     * Coins and lives carried between levels. initLevel starts a level with them, and level
     * completion stores the current values.
     */
    public byte savedCoins = 0;
    public byte savedLives = 0;
    /**
     * Flags set by level completion: the next level was unlocked, or the last level stays locked
     * for lack of specials.
     */
    public int levelUnlocked = 0;
    public int finalLocked = 0;
    /**
     * Screen ids: screen is the current one (0 is level play), lastScreen what the last paint saw,
     * nextScreen the requested next one, and prevScreen the one before.
     */
    public byte screen = 1;
    public byte lastScreen = 0;
    public byte nextScreen = 1;
    public byte prevScreen;
    /**
     * Screen slide state: 0 items slide in, 1 idle and accepting input, 2 items slide out before
     * switching to nextScreen.
     */
    public byte transition = 0;
    /**
     * 1 when all items of the current menu have been built.
     */
    public byte menuBuilt = 0;
    public byte languageSetting = 0;
    /**
     * Frames since the current screen or transition stage began; slide-in lasts 10 and slide-out
     * 5.
     */
    public int screenTicks = 0;
    /**
     * Menu list id shown by the text page screens 7 and 4.
     */
    public int helpPage = 0;
    /**
     * Selected item on the current screen; -1 puts updateMenu into scrolling mode. prevCursor
     * detects changes.
     */
    public int cursor = 1;
    public int prevCursor = 1;
    /**
     * y of the first menu item.
     */
    public int menuTop = 0;
    public int itemCount = 0;
    /**
     * Per-item pairs indexed at index << 1: home x and y, drawn x and y, image width and height,
     * and start x and y for sliding. Up to 15 items.
     */
    public int[] itemHomePos;
    public int[] itemPos;
    public Image[] itemImages;
    public int[] itemSize;
    /**
     * Cursor remembered for each screen id when that screen is left.
     */
    public int[] screenCursor;
    /**
     * Nine fill colours; the title picks one at random for menu items.
     */
    public int[] colorPalette;
    public int fillColor;
    /**
     * Sprite ids of the arrows drawn beside the selected item.
     */
    public int leftIconId;
    public int rightIconId;
    /**
     * Direction items slide in from: 0 top, 1 bottom, 2 left, 3 right.
     */
    public int slideDir = 2;
    public int[] itemOffscreenPos;
    /**
     * Vertical shift of all items, easing toward scrollTarget, so the selected or scrolled part
     * stays visible.
     */
    public int scrollOffset;
    public int scrollTarget;
    /**
     * Name entry state: cursor position, edited text, and the tick and key of the last multi-tap
     * letter.
     */
    public int textCursor;
    public StringBuffer textInput;
    public int lastTypeTick;
    public int lastTypeKey;
    /**
     * 1 asks the title screen to start its music on a fresh tick.
     */
    public int pendingMusic = 0;
    /**
     * 1 once loadSettings has run, so later calls return at once.
     */
    public int settingsLoaded = -1;
    public int spareSlot = -1;
    /**
     * Slot whose progress was last loaded, so reloading the same slot is skipped.
     */
    public int loadedSlot = -1;
    /**
     * Calls of loadInitials so far; after 3 it reads nothing.
     */
    public int slotReads = 0;
    public int spareScore = 0;
    /**
     * One bit per level index, set when that level's special item was collected; 31 means levels 0
     * to 4.
     */
    public byte specialMask;
    /**
     * 1 when the slot had no valid progress record, which sends slot selection to name entry.
     */
    public byte freshSlot;
    /**
     * Level index whose completion screen 14 shows.
     */
    public int completedLevel;
    /**
     * Left edge of the popup box, fixed when it is first drawn so later ticks redraw only the
     * cursor column.
     */
    public int menuLeft;
    private GameMidlet midlet;
    /**
     * Set by hideNotify. The next full paint then repaints the screen, resets input and turns play
     * into the pause screen.
     */
    public boolean wasHidden = false;
    public int spareTicks = 0;

    /**
     * Frame pump. Each pass requests a repaint, waits until paint() sets frameDrawn, then holds
     * until the frameDelay that paint() chose has passed since the pass began.
     */
    public void run() {
        // Runs until the midlet's state is 0, which the exit confirmation sets.
        setFullScreenMode(true);
        while (midlet.state != 0) {
            try {
                if (!paused) {
                    frameStartTime = System.currentTimeMillis();
                    frameDrawn = false;
                    repaint();
                    // paint runs on the UI thread, so this thread only yields until paint signals
                    // that the frame is done.
                    while (!frameDrawn) { Thread.yield(); }
                    while (System.currentTimeMillis() - frameStartTime < frameDelay) { Thread.yield(); }
                    continue;
                }
                Thread.yield();
            } catch (Exception ex) { }
        }
        // Stops the sound thread's loop before destroying the midlet.
        soundPlayer.running = false;
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * Loads text set 0 before storing the labels, so that set is resident. The labels are drawn on
     * the next screen tick that repaints the status bar.
     */
    public void setStatusText(StringBuffer left, StringBuffer right) {
        loadTextSet(0);
        leftLabel = left;
        rightLabel = right;
    }

    public void setLanguage(int n) {
        // Only a real change reloads. releaseTexts drops every string but leaves textSlotOf, so
        // reloadTexts puts each previously loaded set back into its same slot in the new language.
        // The labels are cleared because they still point at the old strings.
        if (language != n) {
            releaseTexts();
            language = (byte) n;
            reloadTexts();
            setStatusText(null, null);
        }
    }

    /**
     * Maps a signed byte to 0..255: -1 becomes 255 and 100 stays 100.
     */
    public static int toUnsigned(byte n) { return (n + 256) & 0xFF; }

    /**
     * Reads a little-endian int from three unsigned low bytes and the signed top byte: bytes 13,
     * 0, 0, 0 give 13, and four bytes of -1 give -1.
     */
    public static int readInt(byte[] bytes, int idx) {
        int i = bytes[idx++]; if (i < 0) { i = 256 + i; }
        int j = bytes[idx++]; if (j < 0) { j = 256 + j; }
        int low = i | j << 8;
        int k = bytes[idx++]; if (k < 0) { k = 256 + k; }
        return low | k << 16 | bytes[idx] << 24;
    }

    /**
     * Writes n as four little-endian bytes starting at idx and returns the index after them; the
     * inverse of readInt.
     */
    public static int writeInt(int n, byte[] bytes, int idx) {
        bytes[idx++] = (byte)(n & 0xFF);
        bytes[idx++] = (byte)(n >> 8 & 0xFF);
        bytes[idx++] = (byte)(n >> 16 & 0xFF);
        bytes[idx++] = (byte)(n >> 24 & 0xFF);
        return idx;
    }

    public InputStream getResource(String path) {
        return getClass().getResourceAsStream(path);
    }

    /**
     * End of stream reads as -1, the same as a stored 0xFF byte; exceptions also give -1.
     */
    public static byte readByte(InputStream in) {
        try { return (byte)in.read(); } catch (Exception e) { return -1; }
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    public static short readShort(InputStream in) {
        short value = 0;
        try {
            value = (short)in.read();
            value |= in.read() << 8;
        } catch (Exception e) { }
        return value;
    }

    public static void readBytes(InputStream in, byte[] data, int offset, int length) {
        try {
            for (int idx = 0; idx < length; idx++) { data[offset++] = readByte(in); }
        } catch (Exception e) { }
    }

    /**
     * Returns the count actually skipped, which may be less than len, or -1 on error.
     */
    public static int skipBytes(InputStream in, int len) {
        try { return (int)in.skip(len); } catch (Exception e) { return -1; }
    }

    public static void closeStream(InputStream in) {
        try { in.close(); } catch (Exception e1) { }
    }

    /**
     * Writes data as record recordId + 1 because record store ids start at 1. Empty records are
     * added until that id exists. The write is refused with -1 when free space plus the record's
     * current size is below length. Returns length on success; any exception gives -1.
     */
    public static int saveRecord(String name, int recordId, int length, byte[] data) {
        RecordStore rs = null;
        recordId++;
        try {
            rs = RecordStore.openRecordStore(name, true);
            for (int i = rs.getNumRecords(); i < recordId; i++) {
                rs.addRecord(null, 0, 0);
            }
            if (rs.getSizeAvailable() + rs.getRecordSize(recordId) < length) {
                rs.closeRecordStore();
                return -1;
            }
            rs.setRecord(recordId, data, 0, length);
            if (rs != null) { rs.closeRecordStore(); }
            return length;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads record recordId + 1 of an existing store. Returns null when the store cannot be
     * opened, the record does not exist, or reading fails.
     */
    public static byte[] loadRecord(String name, int recordId) {
        RecordStore rs = null;
        recordId++;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() < recordId) { return null; }
            byte[] data = rs.getRecord(recordId);
            if (rs != null) { rs.closeRecordStore(); }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws the string at all nine offsets of a 3 by 3 square around (x, y). drawText then draws
     * the real colour on top at the centre, which leaves a one-pixel outline.
     */
    public static void drawOutlinedString(String s, Graphics g, int x, int y, int anchor) {
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                g.drawString(s, x + dx, y + dy, anchor);
            }
        }
    }

    // Word-wraps text; "@" forces a line break, "&n" inserts stringArgs[n - 1].
    // Flag 1 draws an outline, flag 2 centers the block vertically around y.
    public static int drawText(StringBuffer text, Graphics g, int x, int y, int anchor, int face, int style, int size,
            int lineHeight, int maxWidth, int color, int flags, int outlineColor) {
        // Words are taken up to and including the next space and appended to line, and line is
        // drawn each time it is flushed. With g null nothing is drawn, which buildItem uses to
        // measure. Returns the y below the last line: two lines of 16 starting at 80 return 112.
        String s = text.toString();
        currentFont = Font.getFont(face, style, size);
        if (g != null) {
            g.setFont(currentFont);
        }
        int startIdx = 0;
        int idx = 0;
        int len = s.length();
        StringBuffer line = new StringBuffer();
        maxLineWidth = 0;
        int startY = y;
        // Centring pass: measure from y 0 without drawing.
        if ((flags & 2) != 0) {
            y = 0;
        }
        while (idx < len) {
            // The last word has no following space, so it runs to the end of the text.
            int nextSpace = s.indexOf(" ", startIdx);
            if (nextSpace == -1) { nextSpace = s.length() - 1; }
            String word = s.substring(startIdx, nextSpace + 1);
            int lineBreakPos = word.indexOf("@");
            // Only the text before '@' can join the line, and idx counts the '@' itself.
            if (lineBreakPos != -1) {
                word = word.substring(0, lineBreakPos);
                idx++;
            } else if (word.indexOf("&") != -1) {
                int argIndex = 0;
                int paramIdx;
                for (paramIdx = 1; paramIdx < word.length(); paramIdx++) {
                    argIndex = 10 * argIndex + (word.charAt(paramIdx) - 48);
                }
                String arg = stringArgs[argIndex - 1].toString();
                s = new StringBuffer().append(s.substring(0, startIdx)).append(arg).append(s.substring(startIdx + paramIdx)).toString();
                idx += paramIdx;
                len += arg.length();
                word = "";
            } else {
                startIdx += word.length();
            }
            // A line is flushed when the next word would overflow maxWidth, when the text is used
            // up, or when a '@' break was found.
            if (currentFont.stringWidth(new StringBuffer().append(word).append(line.toString()).toString()) > maxWidth
                    || idx + line.length() >= len || lineBreakPos != -1) {
                // The part before '@' stays on this line if it fits, and startIdx moves past the
                // '@'; a part that does not fit is dropped.
                if (lineBreakPos != -1) {
                    if (currentFont.stringWidth(new StringBuffer().append(word).append(line.toString()).toString()) < maxWidth) {
                        line.append(word);
                        startIdx += lineBreakPos + 1;
                    }
                    word = "";
                }
                // While measuring for centring only y advances; width tracking happens in the
                // second, drawing pass.
                if ((flags & 2) == 0) {
                    if (g != null) {
                        if ((flags & 1) != 0) {
                            g.setColor(outlineColor);
                            drawOutlinedString(line.toString(), g, x, y, anchor);
                        }
                        g.setColor(color);
                        g.drawString(line.toString(), x, y, anchor);
                    }
                    int width = currentFont.stringWidth(line.toString());
                    if (width > maxLineWidth) {
                        maxLineWidth = width;
                    }
                }
                // idx counts consumed characters, so the flushed line's length is added here; the
                // loop ends once every character is counted.
                idx += line.length();
                line.setLength(0);
                y += lineHeight;
            }
            // The word that caused the flush starts the next line.
            line.append(word);
        }
        // y now equals the total height, so the drawing pass starts at startY - height / 2: three
        // 16-pixel lines around 88 start at 64.
        if ((flags & 2) != 0) {
            return drawText(text, g, x, startY - (y >> 1), anchor, face, style, size, lineHeight, maxWidth, color, flags & ~2, outlineColor);
        }
        return y;
    }

    /**
     * Resource images live under /Z/. Returns null on failure.
     */
    public static Image loadImage(String path) {
        path = "/Z/" + path;
        try {
            Image image = Image.createImage(path);
            imgWidth = image.getWidth();
            imgHeight = image.getHeight();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * White box with a border, filled from the left in proportion current / maximum over width - 4
     * pixels: 50 of 100 on a 132-wide bar fills 64 pixels. maximum must not be 0.
     */
    public static void drawProgressBar(int x, int y, int width, int height, int current, int maximum, int borderColor, int fillColor, Graphics g) {
        int w = width - 4;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);
        int fillWidth = current * w / maximum;
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, fillWidth, height - 4);
    }

    /**
     * Mirrors keyPressed so each release clears the bits its press set. Keys 1, 3, 7 and 9 map to
     * diagonals (5 left + up, 6 right + up, 9 left + down, 10 right + down); 0, star and pound map
     * to 32, 48 and 128. Negative device key codes are checked before the game-action fallback; -1
     * gives 16 on menus and 128 during play.
     */
    protected void keyReleased(int keyCode) {
        if (paused) { return; }
        if (keyCode == KEY_NUM1) { releaseKey(5); }
        else if (keyCode == KEY_NUM2) { releaseKey(4); }
        else if (keyCode == KEY_NUM3) { releaseKey(6); }
        else if (keyCode == KEY_NUM4) { releaseKey(1); }
        else if (keyCode == KEY_NUM5) { releaseKey(16); }
        else if (keyCode == KEY_NUM6) { releaseKey(2); }
        else if (keyCode == KEY_NUM7) { releaseKey(9); }
        else if (keyCode == KEY_NUM8) { releaseKey(8); }
        else if (keyCode == KEY_NUM9) { releaseKey(10); }
        else if (keyCode == KEY_NUM0) { releaseKey(32); }
        else if (keyCode == -61) { releaseKey(1); }
        else if (keyCode == -62) { releaseKey(2); }
        else if (keyCode == -59) { releaseKey(4); }
        else if (keyCode == -60) { releaseKey(8); }
        else if (keyCode == -1 && screen != 0) { releaseKey(16); }
        else if (keyCode == -1 && screen == 0) { releaseKey(128); }
        else if (keyCode == -4) { releaseKey(128); }
        else if (keyCode == -11) { releaseKey(16); }
        else if (keyCode == -12) { releaseKey(128); }
        else if (keyCode == KEY_POUND) { releaseKey(128); }
        else if (keyCode == KEY_STAR) { releaseKey(48); }
        else {
            // Other keys fall back to MIDP game actions. FIRE sends 80 = fire (16) plus 64.
            int gameAction = getGameAction(keyCode);
            if (gameAction == UP) { releaseKey(4); }
            else if (gameAction == DOWN) { releaseKey(8); }
            else if (gameAction == LEFT) { releaseKey(1); }
            else if (gameAction == RIGHT) { releaseKey(2); }
            else if (gameAction == FIRE) { releaseKey(80); }
            else if (gameAction == GAME_A) { releaseKey(16); }
            else if (gameAction == GAME_B) { releaseKey(16); }
            else if (gameAction == GAME_C) { releaseKey(16); }
            else if (gameAction == GAME_D) { releaseKey(16); }
        }
    }

    /**
     * Records the raw code, the tick and how many times in a row the same key was pressed before
     * mapping it; name entry uses these for multi-tap.
     */
    protected void keyPressed(int keyCode) {
        if (paused) { return; }
        lastKeyTicks = tickCount;
        if (lastKey == keyCode) { lastKeyRepeat++; }
        else { lastKeyRepeat = 0; }
        lastKey = keyCode;
        if (keyCode == KEY_NUM1) { pressKey(5); }
        else if (keyCode == KEY_NUM2) { pressKey(4); }
        else if (keyCode == KEY_NUM3) { pressKey(6); }
        else if (keyCode == KEY_NUM4) { pressKey(1); }
        else if (keyCode == KEY_NUM5) { pressKey(16); }
        else if (keyCode == KEY_NUM6) { pressKey(2); }
        else if (keyCode == KEY_NUM7) { pressKey(9); }
        else if (keyCode == KEY_NUM8) { pressKey(8); }
        else if (keyCode == KEY_NUM9) { pressKey(10); }
        else if (keyCode == KEY_NUM0) { pressKey(32); }
        else if (keyCode == -61) { pressKey(1); }
        else if (keyCode == -62) { pressKey(2); }
        else if (keyCode == -59) { pressKey(4); }
        else if (keyCode == -60) { pressKey(8); }
        else if (keyCode == -1 && screen != 0) { pressKey(16); }
        else if (keyCode == -1 && screen == 0) { pressKey(128); }
        else if (keyCode == -4) { pressKey(128); }
        else if (keyCode == -11) { pressKey(16); }
        else if (keyCode == -12) { pressKey(128); }
        else if (keyCode == KEY_POUND) { pressKey(128); }
        else if (keyCode == KEY_STAR) { pressKey(48); }
        else {
            int gameAction = getGameAction(keyCode);
            if (gameAction == UP) { pressKey(4); }
            else if (gameAction == DOWN) { pressKey(8); }
            else if (gameAction == LEFT) { pressKey(1); }
            else if (gameAction == RIGHT) { pressKey(2); }
            else if (gameAction == FIRE) { pressKey(80); }
            else if (gameAction == GAME_A) { pressKey(16); }
            else if (gameAction == GAME_B) { pressKey(16); }
            else if (gameAction == GAME_C) { pressKey(16); }
            else if (gameAction == GAME_D) { pressKey(16); }
        }
    }

    /**
     * Sets the bits live in keyState and also queues them in the ring slot at keyTail; & 0xF wraps
     * the index after slot 15.
     */
    public void pressKey(int b) {
        keyState |= b;
        keyDown[keyTail] |= b;
        keyTail = (keyTail + 1) & 0xF;
    }

    /**
     * 255 - b clears exactly the bits of b: releasing fire (80) keeps mask 175, which drops 16 and
     * 64.
     */
    public void releaseKey(int b) {
        keyState &= 255 - b;
        keyUp[keyTail] |= b;
        keyTail = (keyTail + 1) & 0xF;
    }

    /**
     * Gameplay input samples the live keyState, so a press released before the next frame is never
     * seen. keysPressed keeps the bits set now that were not set last frame: previous 1 and now 5
     * give 4.
     */
    public void latchKeys() {
        keysNow = keyState;
        keysPressed = (keysNow ^ prevKeys) & keysNow;
        prevKeys = keysNow;
    }

    // Replays one queued key event per frame.
    public void pollKeys() {
        // Applies one slot's releases, then its presses, then clears the slot. pressKey and
        // releaseKey each take a new slot, so a quick tap shows as held for one frame and as
        // released on the next.
        keyAcc &= 255 - keyUp[keyHead];
        keyAcc |= keyDown[keyHead];
        keyDown[keyHead] = 0;
        keyUp[keyHead] = 0;
        if (keyHead != keyTail) { keyHead = (keyHead + 1) & 0xF; }
        keysNow = keyAcc;
        keysPressed = (keysNow ^ prevKeys) & keysNow;
        prevKeys = keysNow;
    }

    /**
     * Empties both rings and all key masks. keyHead starts one slot behind keyTail, so the first
     * pollKeys reads the empty slot 15 and then moves to slot 0. Leaves tickCount at 16.
     */
    public void resetInput() {
        tickCount = 0;
        while (tickCount < 16) {
            keyUp[tickCount] = 0;
            keyDown[tickCount] = 0;
            tickCount++;
        }
        lastKeyRepeat = 0;
        lastKeyTicks = 0;
        lastKey = 0;
        keysPressed = 0;
        prevKeys = 0;
        keysNow = 0;
        keyAcc = 0;
        keyState = 0;
        keyTail = 0;
        keyHead = 15;
    }

    /**
     * Loads the parallax image and sets the reference and fill colours; returns 100, a finished
     * progress value.
     */
    public int loadBackground(StringBuffer path) {
        baseY = 0;
        skyColor = 8643071;
        groundColor = 6596607;
        bgImage = loadImage(path.toString());
        bgWidth = imgWidth;
        bgHeight = imgHeight;
        return 100;
    }

    /**
     * Wraps scrollX into 0..bgWidth - 1 and tiles the image across the 132-pixel view: bgWidth 100
     * and scrollX -30 give 70, so copies go at x -70, 30 and 130. Sky is filled above the image
     * when scrollY is negative, and ground below its bottom edge.
     */
    public void drawBackground() {
        g2.setClip(0, 0, 132, 176);
        if (scrollX < 0) { scrollX += bgWidth; }
        scrollX %= bgWidth;
        int x = -scrollX;
        do {
            g2.drawImage(bgImage, x, -scrollY, Graphics.TOP | Graphics.LEFT);
            x += bgWidth;
        } while (x < 132);
        if (scrollY < 0) {
            g2.setColor(skyColor);
            g2.fillRect(0, 0, 132, -scrollY);
        }
        if (bgHeight - scrollY < 176) {
            int borderTop = bgHeight - scrollY;
            if (borderTop < 0) { borderTop = 0; }
            g2.setColor(groundColor);
            g2.fillRect(0, borderTop + layerY, 132, 176);
        }
    }

    /**
     * Parallax: the background moves at a quarter of the map's speed horizontally and an eighth
     * vertically, so mapX 400 gives scrollX 100. The subtraction binds before the shift.
     */
    public void setScrollOffset(int mapX, int mapY) {
        scrollX = mapX >> 2;
        scrollY = mapY - baseY >> 3;
    }

    public void releaseBackground() {
        bgImage = null;
        System.gc();
    }

    /**
     * One stage per call, so paint can draw the progress bar between stages. Returns the
     * percentage reached; callers repeat until it returns 100. Stage order: tile image, block
     * cells and tile attributes, block grid, then the TiledLayer.
     */
    public int loadLevelStep(StringBuffer mapImgPath, StringBuffer blockPath, int blockOffset, StringBuffer cellPath, int cellOffset) {
        if (loadState == 100) {
            mapImage = loadImage(mapImgPath.toString());
            loadState = 20;
            return 20;
        }
        if (loadState == 20) {
            InputStream in = getResource(cellPath.toString());
            skipBytes(in, cellOffset);
            // Block cell file: a block count, 16 tile bytes per block, then an unsigned attribute
            // count and that many attribute bytes.
            byte numBlocks = readByte(in);
            mapBlockCells = new byte[numBlocks * 4 * 4];
            for (int i = 0; i < numBlocks; i++) {
                readBytes(in, mapBlockCells, i * 4 * 4, 16);
            }
            int len = toUnsigned(readByte(in));
            tileAttributes = new byte[len];
            readBytes(in, tileAttributes, 0, len);
            closeStream(in);
            loadState = 40;
            return 40;
        }
        if (loadState == 40) {
            InputStream in = getResource(blockPath.toString());
            skipBytes(in, blockOffset);
            // Block grid file: column and row counts, followed by one block number per cell, row
            // by row.
            mapBlockColumns = readByte(in);
            mapBlockRows = readByte(in);
            mapBlockCount = mapBlockColumns * mapBlockRows;
            mapBlocks = new byte[mapBlockCount];
            readBytes(in, mapBlocks, 0, mapBlockCount);
            closeStream(in);
            // Each block is 4 tiles of 8 pixels, so 20 block columns give a 640-pixel-wide map.
            mapWidth = mapBlockColumns * 4 * 8;
            mapHeight = mapBlockRows * 4 * 8;
            mapX = 0;
            mapY = 0;
            loadState = 60;
            return 60;
        }
        if (loadState == 60) {
            // 17 columns cover the 132-pixel view, and one more gives a spare column to fill as
            // the view scrolls; 23 rows likewise cover 176 pixels plus one.
            layerColumns = 17;
            layerColumns++;
            layerWidth = layerColumns * 8;
            layerX = 0;
            layerRows = 23;
            layerHeight = layerRows * 8;
            layerY = 0;
            // Cells of the layer use 8 by 8 tiles of the map image.
            mapLayer = new TiledLayer(layerColumns, layerRows, mapImage, 8, 8);
            loadState = 80;
            return 80;
        }
        // Reached from stage 80. Resetting to 100 also prepares the next level's load.
        loadState = 100;
        return 100;
    }

    public void releaseLevelBuffers() {
        mapBlockCells = null;
        mapBlocks = null;
        mapImage = null;
        tileAttributes = null;
        mapLayer = null;
        System.gc();
    }

    /**
     * Puts the view's centre (66, 88) on the target, kept inside the map, and snaps mapX/mapY
     * there. moveCamera is then called with a target equal to the current position, so only the
     * clamp applies.
     */
    public void snapCamera(int targetX, int targetY) {
        // The clamp keeps the whole 132 by 176 view inside the map: targetX 30 gives mapX 0.
        mapX = Math.min(Math.max(targetX - 66, 0), mapWidth - 132);
        mapY = Math.min(Math.max(targetY - 88, 0), mapHeight - 176);
        moveCamera(mapX, mapY);
    }

    /**
     * Like snapCamera but leaves mapX/mapY alone, so moveCamera eases toward the target.
     */
    public void followTarget(int targetX, int targetY) {
        moveCamera(targetX - 66, targetY - 88);
    }

    // Moves the view at most 8 pixels per axis and redraws the newly exposed tile edges.
    public void moveCamera(int targetX, int targetY) {
        // The target is clamped first, then each step is limited to one tile, so refreshing a
        // single column and row per call keeps the wrapping layer correct. Moving right refreshes
        // the column at mapX + 132, moving left the one at mapX; rows work the same way. Example:
        // mapX 100 heading for 130 moves to 108 and refreshes x 240.
        if (targetX < 0) { targetX = 0; }
        if (targetY < 0) { targetY = 0; }
        if (targetX > mapWidth - 132) { targetX = mapWidth - 132; }
        if (targetY > mapHeight - 176) { targetY = mapHeight - 176; }
        int edgeX;
        if (mapX <= targetX) {
            if (mapX + 8 < targetX) { targetX = mapX + 8; }
            edgeX = targetX + 132;
        } else {
            if (mapX - 8 > targetX) { targetX = mapX - 8; }
            edgeX = targetX;
        }
        mapX = targetX;
        int edgeY;
        if (mapY <= targetY) {
            if (mapY + 8 < targetY) { targetY = mapY + 8; }
            edgeY = targetY + 176;
        } else {
            if (mapY - 8 > targetY) { targetY = mapY - 8; }
            edgeY = targetY;
        }
        mapY = targetY;
        fillTileColumn(edgeX, mapY);
        fillTileRow(mapX, edgeY);
        viewLeft = mapX - 24;
        viewTop = mapY - 24;
        viewRight = mapX + 132 + 24;
        viewBottom = mapY + 176 + 24;
    }

    /**
     * Rewrites every layer row from the current view; needed after the view jumps further than
     * moveCamera's 8 pixels.
     */
    public void refreshLayer() {
        for (int i = 0; i < layerRows; i++) {
            fillTileRow(mapX, mapY + (i << 3));
        }
    }

    /**
     * Writes one layer column of tiles downward from map point (x, y): at most layerRows tiles,
     * and never past the map bottom. Layer indexes wrap modulo the layer size, so each map tile
     * has one fixed cell. Within a block the cell index grows by 4 per row; crossing into the next
     * block row moves one grid row down and restarts at subRow 0.
     */
    public void fillTileColumn(int x, int y) {
        if (x < 0) { x = -x; }
        if (y < 0) { y = -y; }
        if (x >= mapWidth) { x = mapWidth - 1; }
        int col = x >> 3;
        int layerCol = col % layerColumns;
        int row = y >> 3;
        int layerRow = row % layerRows;
        int subCol = col & 3;
        int subRow = row & 3;
        int mapIdx = (col >> 2) + (row >> 2) * mapBlockColumns;
        // Index into mapBlockCells: block number * 16 + row in block * 4 + column in block.
        int cellIdx = (mapBlocks[mapIdx] << 4) + subCol + (subRow << 2);
        // Tiles left below y in the map, capped at the layer height: y 0 on a 640-pixel map gives
        // 79, capped to 23.
        int maxTileRow = mapHeight - 1 - y >> 3;
        if (maxTileRow >= layerRows) { maxTileRow = layerRows; }
        for (int i = 0; i < maxTileRow; i++) {
            setTile(layerCol, layerRow, mapBlockCells[cellIdx]);
            layerRow++;
            if (layerRow == layerRows) { layerRow = 0; }
            if (++subRow == 4) {
                mapIdx += mapBlockColumns;
                subRow = 0;
                cellIdx = (mapBlocks[mapIdx] << 4) + subCol + (subRow << 2);
            } else {
                cellIdx += 4;
            }
        }
    }

    /**
     * Row counterpart of fillTileColumn: fills rightward from (x, y), wrapping modulo
     * layerColumns.
     */
    public void fillTileRow(int x, int y) {
        if (x < 0) { x = -x; }
        if (y < 0) { y = -y; }
        if (y >= mapHeight) { y = mapHeight - 1; }
        int col = x >> 3;
        int layerCol = col % layerColumns;
        int row = y >> 3;
        int layerRow = row % layerRows;
        int subCol = col & 3;
        int subRow = row & 3;
        int mapIdx = (col >> 2) + (row >> 2) * mapBlockColumns;
        int cellIdx = (mapBlocks[mapIdx] << 4) + subCol + (subRow << 2);
        // Tiles left to the right of x, capped at the layer width of 18.
        int maxTileCol = mapWidth - 1 - x >> 3;
        if (maxTileCol >= layerColumns) { maxTileCol = layerColumns; }
        for (int i = 0; i < maxTileCol; i++) {
            setTile(layerCol, layerRow, mapBlockCells[cellIdx]);
            layerCol++;
            if (layerCol == layerColumns) { layerCol = 0; }
            // Past the fourth column of a block, continue with the next block in the same grid row
            // at its column 0.
            if (++subCol == 4) {
                mapIdx++;
                subCol = 0;
                cellIdx = (mapBlocks[mapIdx] << 4) + subCol + (subRow << 2);
            } else {
                cellIdx++;
            }
        }
    }

    /**
     * TiledLayer cells count tiles from 1 and use 0 for empty, so stored tile n becomes cell n + 1
     * and tile 0 stays empty. A stored byte of -1 is tile 255, cell 256.
     */
    public void setTile(int col, int row, int tile) {
        if (tile < 0) { tile += 256; }
        if (tile != 0) { mapLayer.setCell(col, row, tile + 1); }
        else { mapLayer.setCell(col, row, 0); }
    }

    /**
     * The layer wraps, so it is positioned at the view offset modulo its size and painted up to
     * four times to cover the seams. layerWidth 144 and mapX 200 give offset 56: a copy at -56
     * covers x up to 88, and a second copy at 88 fills the rest.
     */
    public void drawMapLayer() {
        g2.setClip(layerX, layerY, 132, 176);
        int offsetX = mapX % layerWidth;
        int offsetY = mapY % layerHeight;
        mapLayer.setPosition(layerX - offsetX, layerY - offsetY);
        mapLayer.paint(g2);
        if (layerWidth - offsetX < 132) {
            mapLayer.setPosition(layerX - offsetX + layerWidth, layerY - offsetY);
            mapLayer.paint(g2);
        }
        if (layerHeight - offsetY < 176) {
            mapLayer.setPosition(layerX - offsetX, layerY - offsetY + layerHeight);
            mapLayer.paint(g2);
            if (layerWidth - offsetX < 132) {
                mapLayer.setPosition(layerX - offsetX + layerWidth, layerY - offsetY + layerHeight);
                mapLayer.paint(g2);
            }
        }
    }

    /**
     * Reads the level's object file: a short count, then per object x, y and eight record bytes,
     * then a short spawn count and eight bytes per spawn. The first spawn's position is left in
     * objX0 and objY0.
     */
    public void loadLevelData() {
        InputStream is;
        if (selLevel == 1) { is = getResource("D4"); }
        else if (selLevel == 2) { is = getResource("D7"); }
        else if (selLevel == 3) { is = getResource("D9"); }
        else if (selLevel == 4) { is = getResource("D12"); }
        else if (selLevel == 5) { is = getResource("D15"); }
        else if (selLevel == 6) { is = getResource("D17"); }
        else { is = getResource("D4"); }
        objCount = readShort(is);
        objData = new byte[8 * objCount];
        objX = new short[objCount];
        objY = new short[objCount];
        objIdx = 0;
        while (objIdx < objCount) {
            objX[objIdx] = readShort(is);
            objY[objIdx] = readShort(is);
            // Record bytes are stored as read, in file order.
            objData[objIdx * 8 + 0] = readByte(is);
            objData[objIdx * 8 + 1] = readByte(is);
            objData[objIdx * 8 + 2] = readByte(is);
            objData[objIdx * 8 + 3] = readByte(is);
            objData[objIdx * 8 + 4] = readByte(is);
            objData[objIdx * 8 + 5] = readByte(is);
            objData[objIdx * 8 + 6] = readByte(is);
            objData[objIdx * 8 + 7] = readByte(is);
            objIdx++;
        }
        spawnCount = readShort(is);
        spawnData = new byte[8 * spawnCount];
        readBytes(is, spawnData, 0, 8 * spawnCount);
        objX0 = toUnsigned(spawnData[0]);
        objX0 += toUnsigned(spawnData[1]) << 8;
        objY0 = toUnsigned(spawnData[2]);
        objY0 += toUnsigned(spawnData[3]) << 8;
        closeStream(is);
    }

    public void initLevel() {
        // Resets every per-level array and state, sorts the flags by x, places both characters at
        // their start spawns and snaps the view to the player. Expects loadLevelData to have
        // filled objData and spawnData.
        velocityY = 2;
        actorPos = new int[6];
        hits = new byte[11];
        activeBlocks = new byte[3];
        blockTimers = new byte[3];
        bouncers = new byte[2];
        movingPlatforms = new byte[2];
        bouncerTimers = new byte[2];
        flagList = new short[18];
        sortedFlags = new short[18];
        playerOnSwitch = 0;
        companionOnSwitch = 0;
        autoRun = 0;
        // Level 1 shows messages, which are texts of set 3.
        if (selLevel == 1) { loadTextSet(3); }
        playerNearby = new byte[30];
        companionNearby = new byte[30];
        // All six flag triples start empty; respawn and markPassedFlags treat an x of -1 as no
        // flag.
        for (int i = 0; i < 6; i++) {
            sortedFlags[3 * i + 0] = -1;
            sortedFlags[3 * i + 1] = -1;
            sortedFlags[3 * i + 2] = 0;
            flagList[3 * i + 0] = -1;
            flagList[3 * i + 1] = -1;
            flagList[3 * i + 2] = 0;
        }
        for (int i = 0; i < 3; i++) {
            blockTimers[i] = -1;
            activeBlocks[i] = -1;
        }
        for (int i = 0; i < 2; i++) {
            bouncers[i] = -1;
            bouncerTimers[i] = -1;
        }
        actorPos[4] = 0;
        actorPos[5] = 0;
        pendingMessage = 0;
        gameOver = 0;
        // Lives and coins start from the values carried in the save slot.
        lives = savedLives;
        coins = savedCoins;
        playerState = 0;
        companionState = 0;
        playerFrame = 0;
        playerAnim = 1;
        companionAnim = 0;
        companionFrame = 0;
        companionActive = 1;
        checkpoint = 0;
        playerFlags = 0;
        companionFlags = 0;
        specialFound = 0;
        playerNearbyCount = 0;
        // movingPlatforms[0] counts the flag objects until it is reset below
        movingPlatforms[0] = 0;
        movingPlatforms[1] = -1;
        companionSpeed = 1;
        // Clears flag bits 8 and 0x40 (passed by player / by companion) on every object. At the
        // same time it gathers type-25 flag objects, resets type-27 object state, and hides
        // type-33 objects whose level bit is already set in specialMask.
        for (int i = 0; i < objCount; i++) {
            objData[i * 8 + 3] &= ~8;
            objData[i * 8 + 3] &= ~0x40;
            if (objData[i * 8 + 2] == 25) {
                flagList[3 * movingPlatforms[0] + 0] = (short) i;
                flagList[3 * movingPlatforms[0] + 1] = objX[i];
                // A non-zero byte 5 marks the final flag; countFlag sets the passing side's count
                // to 5 for it.
                if (objData[i * 8 + 5] != 0) {
                    flagList[3 * movingPlatforms[0] + 2] = 1;
                }
                movingPlatforms[0]++;
            }
            if (objData[i * 8 + 2] == 27) {
                objData[i * 8 + 1] = 0;
            }
            // Seeds the player's list from objects in the current view span; collectNearby
            // rebuilds the lists every play frame.
            if (inView(objX[i], 100) != 0) {
                playerNearby[playerNearbyCount] = (byte) i;
                playerNearbyCount++;
            }
            if (objData[i * 8 + 2] == 33 && (specialMask & 1 << levelIndex) != 0) {
                objData[i * 8 + 3] |= 1;
            }
        }
        // Sort the flags by x position
        short minX = 10000;
        // Selection sort. Each pass copies the flag with the smallest x into the next sorted
        // triple, then gives that flag x 10000 so later passes skip it: xs of 300, 100 and 200
        // sort as 100, 200, 300. checkpoint and activeBlocks[0] are borrowed as the minimum's
        // index and the pass counter.
        activeBlocks[0] = 0;
        while (activeBlocks[0] < movingPlatforms[0]) {
            for (int i = 0; i < movingPlatforms[0]; i++) {
                if (flagList[3 * i + 1] < minX) {
                    minX = flagList[3 * i + 1];
                    sortedFlags[3 * activeBlocks[0] + 0] = flagList[3 * i + 0];
                    sortedFlags[3 * activeBlocks[0] + 1] = flagList[3 * i + 1];
                    sortedFlags[3 * activeBlocks[0] + 2] = flagList[3 * i + 2];
                    checkpoint = (byte) i;
                }
            }
            flagList[3 * checkpoint + 0] = -1;
            flagList[3 * checkpoint + 1] = 10000;
            flagList[3 * checkpoint + 2] = 0;
            minX = 10000;
            activeBlocks[0]++;
        }
        // The borrowed fields go back to their real meaning: checkpoint 0, and empty block and
        // platform slots.
        checkpoint = 0;
        companionFlags = 0;
        activeBlocks[0] = -1;
        movingPlatforms[0] = -1;
        for (int i = 0; i < spawnCount; i++) {
            // Byte 7 of spawns other than kind 14 is cleared. Kind 14 keeps its message number, so
            // checkMessages can still fire.
            if (spawnData[i * 8 + 6] != 14) {
                spawnData[i * 8 + 7] = 0;
            }
            // Both flag counts were just zeroed, so here the else branch runs: the player starts
            // at spawn kind 0 and the companion at kind 1.
            if (playerFlags + companionFlags > 0) {
                if (spawnData[i * 8 + 6] == checkpoint) {
                    loadPlayerPos(i);
                }
                if (spawnData[i * 8 + 6] == checkpoint + 1) {
                    loadCompanionPos(i);
                }
            } else {
                if (spawnData[i * 8 + 6] == 0) {
                    loadPlayerPos(i);
                }
                if (spawnData[i * 8 + 6] == 1) {
                    loadCompanionPos(i);
                }
            }
        }
        // The view starts on the player and every layer cell is filled.
        cameraX = actorPos[0];
        cameraY = actorPos[1];
        snapCamera(cameraX, cameraY);
        refreshLayer();
    }

    /**
     * Drops every per-level array, the level tiles and background, and level 1's message texts,
     * then returns stateTimer to 0.
     */
    public void unloadLevel() {
        actorPos = null;
        hits = null;
        activeBlocks = null;
        blockTimers = null;
        playerNearby = null;
        companionNearby = null;
        spawnData = null;
        objData = null;
        bouncers = null;
        movingPlatforms = null;
        bouncerTimers = null;
        sortedFlags = null;
        flagList = null;
        objX = null;
        objY = null;
        if (selLevel == 1) { releaseTextSet(3); }
        releaseLevelBuffers();
        releaseBackground();
        stateTimer = 0;
        System.gc();
    }

    /**
     * Returns objects to their level-start state but keeps checkpoint progress. Both flag counts
     * drop to the smaller of the two, the first that many sorted flags are marked as passed by
     * both, and the checkpoint is recomputed from the sum. Example: player 3 and companion 2
     * become 2 and 2, sum 4, so the player restarts at spawn kind 4 and the companion at 5.
     */
    public void respawn() {
        playerOnSwitch = 0;
        companionOnSwitch = 0;
        companionState = 0;
        autoRun = 0;
        for (int idx = 0; idx < 3; idx++) {
            blockTimers[idx] = -1;
            activeBlocks[idx] = -1;
        }
        for (int idx = 0; idx < 2; idx++) {
            bouncers[idx] = -1;
            bouncerTimers[idx] = -1;
            movingPlatforms[idx] = -1;
        }
        companionSpeed = 1;
        for (int idx = 0; idx < 11; idx++) { hits[idx] = 0; }
        for (int idx = 0; idx < objCount; idx++) {
            // Clears the hidden and switch-used bits and resets frame and y offsets. Type-27
            // platforms keep byte 7, their travel, but get their moving flag in byte 1 cleared.
            objData[idx * 8 + 3] &= ~1;
            objData[idx * 8 + 3] &= ~0x10;
            objData[idx * 8 + 0] = 0;
            if (objData[idx * 8 + 2] != 27) {
                objData[idx * 8 + 7] = 0;
            }
            objData[idx * 8 + 5] = 0;
            if (objData[idx * 8 + 2] == 27) {
                objData[idx * 8 + 1] = 0;
            }
            // Uses the checkpoint from before this respawn: if none was reached, the player's
            // passed marks are cleared.
            if (checkpoint == 0) {
                objData[idx * 8 + 3] &= ~8;
            }
            // A special item already collected on this level stays hidden.
            if (objData[idx * 8 + 2] == 33 && (specialMask & 1 << levelIndex) != 0) {
                objData[idx * 8 + 3] |= 1;
            }
        }
        if (companionFlags > playerFlags) { companionFlags = playerFlags; }
        else { playerFlags = companionFlags; }
        objIdx = 0;
        while (objIdx < 6) {
            if (sortedFlags[3 * objIdx + 1] != -1) {
                objData[sortedFlags[3 * objIdx + 0] * 8 + 3] &= ~8;
                objData[sortedFlags[3 * objIdx + 0] * 8 + 3] &= ~0x40;
            }
            objIdx++;
        }
        objIdx = 0;
        while (objIdx < 6) {
            if (sortedFlags[3 * objIdx + 1] != -1 && playerFlags - 1 >= 0 && objIdx <= playerFlags - 1) {
                objData[sortedFlags[3 * objIdx + 0] * 8 + 3] |= 8;
                objData[sortedFlags[3 * objIdx + 0] * 8 + 3] |= 0x40;
            }
            objIdx++;
        }
        // The counts were equalised above, so the sum is even; sums other than 2, 4, 6 and 8 mean
        // no checkpoint.
        if (playerFlags + companionFlags == 2) {
            checkpoint = 2;
        } else if (playerFlags + companionFlags == 4) {
            checkpoint = 4;
        } else if (playerFlags + companionFlags == 6) {
            checkpoint = 6;
        } else if (playerFlags + companionFlags == 8) {
            checkpoint = 8;
        } else {
            checkpoint = 0;
        }
        for (int idx = 0; idx < spawnCount; idx++) {
            if (playerFlags + companionFlags > 0) {
                if (spawnData[idx * 8 + 6] == checkpoint) {
                    loadPlayerPos(idx);
                }
                if (spawnData[idx * 8 + 6] == checkpoint + 1) {
                    loadCompanionPos(idx);
                }
            } else {
                if (spawnData[idx * 8 + 6] == 0) {
                    loadPlayerPos(idx);
                }
                if (spawnData[idx * 8 + 6] == 1) {
                    loadCompanionPos(idx);
                }
            }
        }
        cameraX = actorPos[0];
        cameraY = actorPos[1];
        playerState = 0;
        playerFrame = 0;
        playerAnim = 1;
        companionFrame = 0;
        companionAnim = 0;
        stateTimer = 0;
        companionActive = 1;
        // Without a checkpoint the view snaps near the map's left edge (target x layerWidth / 2);
        // otherwise it snaps to the player.
        if (checkpoint == 0) {
            if (playerAnim == 1 && companionAnim == 0) {
                snapCamera(layerWidth >> 1, cameraY);
                refreshLayer();
            }
        } else if (playerAnim == 1 && companionAnim == 0) {
            snapCamera(cameraX, cameraY);
            refreshLayer();
        }
    }

    /**
     * Draw order for a frame: background, camera step, map tiles, player-lane objects (which also
     * rebuilds the nearby lists and releases switches nobody stands on), the player,
     * companion-lane objects on top of it, the companion, then the HUD, which also sets the next
     * camera target.
     */
    public void drawLevel() {
        setScrollOffset(mapX, 0);
        drawBackground();
        followTarget(cameraX, cameraY);
        drawMapLayer();
        drawVisibleObjects();
        drawPlayer();
        drawCompanionObjects();
        drawCompanion();
        drawHud();
    }

    /**
     * Draws 5 pixels above foot y. The sprite base per animation is 18 for 0, 10 for 1, 36 for 2,
     * 26 for 3, 46 for 5 and 67 for 6, plus playerFrame.
     */
    public void drawPlayer() {
        if (playerAnim == 0) {
            drawSprite(actorPos[0] - mapX, actorPos[1] - 5 - mapY, 18 + playerFrame, g2, g1);
        } else if (playerAnim == 1) {
            drawSprite(actorPos[0] - mapX, actorPos[1] - 5 - mapY, 10 + playerFrame, g2, g1);
        } else if (playerAnim != 2 && playerAnim != 3) {
            if (playerAnim == 5) {
                drawSprite(actorPos[0] - mapX, actorPos[1] - 5 - mapY, 46 + playerFrame, g2, g1);
            } else if (playerAnim == 6) {
                // Dying: the sprite rises 2 pixels per frame while the camera target is inside the
                // view span, alternating two frames. Once it is above the top of the view, a
                // remaining life respawns the pair; otherwise the game-over popup opens.
                if (actorPos[1] > mapY) {
                    stateTimer = 1;
                    drawSprite(actorPos[0] - mapX, actorPos[1] - 5 - mapY, 67 + playerFrame, g2, g1);
                    if (mapX < cameraX && cameraX < mapX + layerWidth) { actorPos[1] -= 2; }
                    if (playerFrame < 1) { playerFrame++; } else { playerFrame = 0; }
                } else if (lives > 0) {
                    respawn();
                } else {
                    gameOver = 1;
                    coins = 0;
                    checkpoint = 0;
                    nextScreen = 18;
                    screen = 18;
                }
            }
        } else {
            if ((playerState & 1) != 0) {
                // Airborne frames advance up to 5 while rising and up to 7 while falling. A second
                // jump plays frames 8 and 9, then returns to 3 with jumpStage 0: from frame 4
                // while rising the sequence is 8, 9, 3.
                if (velocityY < 0 && playerFrame < 5) { playerFrame++; }
                if (velocityY > 0 && playerFrame < 7) { playerFrame++; }
                if (jumpStage == 3) {
                    if (playerFrame == 9) { playerFrame = 3; jumpStage = 0; }
                    if (playerFrame == 8) { playerFrame = 9; }
                    if (jumpStage != 0 && playerFrame < 9) { playerFrame = 8; }
                }
            } else if (onGround == 1) {
                // After landing, the frame winds back by one per frame; frames above 4 jump to 1.
                if (playerFrame > 0) { playerFrame--; }
                if (playerFrame > 4) { playerFrame = 1; }
            }
            if (playerAnim == 2) {
                drawSprite(actorPos[0] - mapX, actorPos[1] - 5 - mapY, 36 + playerFrame, g2, g1);
            }
            if (playerAnim == 3) {
                drawSprite(actorPos[0] - mapX, actorPos[1] - 5 - mapY, 26 + playerFrame, g2, g1);
            }
        }
    }

    /**
     * Flag 0 tests a window from 64 pixels behind to 16 ahead of the player; any other flag tests
     * the view span from mapX - 66 to mapX + 132. Returns 1 inside, 0 outside.
     */
    public int inView(int x, int flag) {
        if (flag == 0) {
            if (x < actorPos[0] - 64 || x > actorPos[0] + 16) { return 0; }
        } else if (x < mapX - 66 || x > mapX + 132) {
            return 0;
        }
        return 1;
    }

    /**
     * Rebuilds both nearby lists from objects left of either actor + 32, plus object 26 on level 6
     * wherever it is. Hidden objects are skipped. An object joins the player's list when it is
     * between 64 pixels behind and 16 ahead of the player and not in the companion lane; it joins
     * the companion's list under the same window around the companion.
     */
    public void collectNearby() {
        companionNearbyCount = 0;
        playerNearbyCount = 0;
        objIdx = 0;
        while (objIdx < objCount) {
            if (objX[objIdx] < actorPos[0] + 32 || objX[objIdx] < actorPos[2] + 32 || selLevel == 6 && objIdx == 26) {
                temp = objIdx * 8;
                objX0 = objX[objIdx];
                objY0 = objY[objIdx];
                if ((objData[temp + 3] & 1) == 0) {
                    // Effective position: type 27 is offset by byte 0 in x and byte 5 in y, most
                    // types by byte 5 in y, and types 34 and 35 only once their frame is -25 or
                    // -18, the values updateBlocks gives them after a bounce.
                    if (objData[temp + 2] == 27) {
                        objX0 += objData[temp + 0];
                        objY0 += objData[temp + 5];
                    } else if (objData[temp + 2] != 35 && objData[temp + 2] != 34) {
                        objY0 += objData[temp + 5];
                    } else if (objData[temp + 0] == -25 || objData[temp + 0] == -18) {
                        objX0 += objData[temp + 1];
                        objY0 += objData[temp + 5];
                    }
                    if (objX0 > actorPos[0] - 64 && objX0 < actorPos[0] + 16 && (objData[temp + 3] & 2) == 0) {
                        playerNearby[playerNearbyCount] = objIdx;
                        playerNearbyCount++;
                    }
                    if (objX0 > actorPos[2] - 64 && objX0 < actorPos[2] + 16 && (objData[temp + 3] & 2) != 0) {
                        companionNearby[companionNearbyCount] = objIdx;
                        companionNearbyCount++;
                    }
                }
            }
            objIdx++;
        }
    }

    /**
     * Before play starts, the companion stands on frame 3. Afterwards it cycles frames 0 to 7,
     * pausing while it rides a platform (contact 22) or falls. Dying works like the player's: it
     * rises 2 pixels per frame, then respawns or ends the game.
     */
    public void drawCompanion() {
        if (companionAnim == 0) {
            drawSprite(actorPos[2] - mapX, actorPos[3] - 5 - mapY, 2 + companionFrame, g2, g1);
            if ((playerState & 0x20) == 0) {
                companionFrame = 3;
            } else if (hits[10] != 22 && (companionState & 0x10) == 0) {
                if (companionFrame < 7) { companionFrame++; } else { companionFrame = 0; }
            }
        } else if (companionAnim == 1) {
            if (actorPos[3] > mapY) {
                stateTimer = 1;
                drawSprite(actorPos[2] - mapX, actorPos[3] - 5 - mapY, 69 + companionFrame, g2, g1);
                if (mapX < cameraX && cameraX < mapX + layerWidth) { actorPos[3] -= 2; }
                if (companionFrame < 1) { companionFrame++; } else { companionFrame = 0; }
            } else if (lives > 0) {
                respawn();
            } else {
                gameOver = 1;
                coins = 0;
                checkpoint = 0;
                nextScreen = 18;
                screen = 18;
            }
        }
    }

    /**
     * Sets the next camera target first: normally the player, or the dying character while a death
     * plays, with y frozen once the death animation has started.
     */
    public void drawHud() {
        int screenLeft = 39;
        int screenRight = 118;
        if (companionAnim == 1) {
            cameraX = actorPos[2];
            if (stateTimer == 0) { cameraY = actorPos[3]; }
        } else if (playerAnim == 6) {
            cameraX = actorPos[0];
            if (stateTimer == 0) { cameraY = actorPos[1]; }
        } else {
            cameraX = actorPos[0];
            cameraY = actorPos[1];
        }
        drawSprite(screenLeft, 2, 1, g2, g1);
        drawSprite(screenRight + 1, 2, 1, g2, g1);
        // Fifty coins become a life: 53 coins leave 3 and add one life.
        if (coins >= 50) { coins -= 50; lives++; }
        g2.setColor(0);
        g2.fillRect(screenLeft + 4 + 3, 4, screenRight - (screenLeft + 4), 5);
        g2.setColor(16777215);
        g2.fillRect(screenLeft + 4 + 3, 5, screenRight - (screenLeft + 4), 3);
        // Minimap markers: the track spans 79 pixels, so x 320 on a 640-pixel map puts the marker
        // 39 pixels right of the track start.
        actorPos[4] = actorPos[0] * (screenRight - screenLeft) / mapWidth;
        actorPos[5] = actorPos[2] * (screenRight - screenLeft) / mapWidth;
        drawSprite(screenLeft + actorPos[5], -2, 0, g2, g1);
        drawSprite(screenLeft + actorPos[4], -2, 65556, g2, g1);
        int x = 0;
        drawSprite(x, 0, 66, g2, g1);
        // Lives are shown as one digit, so they are capped at 9; coins are shown as tens and
        // units.
        if (lives > 9) { lives = 9; }
        drawSprite(x + 8 + 8, 4, 65536 + lives, g2, g1);
        drawSprite(x, 157, 65549, g2, g1);
        int tens = coins / 10;
        drawSprite(x + 8 + 4, 160, 65536 + tens, g2, g1);
        drawSprite(x + 8 + 4 + 6, 160, 65536 + (coins - tens * 10), g2, g1);
        // Start countdown before the level begins
        if (companionAnim != 1 && playerAnim != 6 && (playerState & 0x20) == 0) {
            // Each number shows for 5 frames. At 15 the started bit 0x20 turns on, which enables
            // handleInput and the companion's walking, and standing poses are restored. At 100 ms
            // per frame this takes at least 1.5 seconds.
            if (stateTimer >= 0 && stateTimer < 5) { drawSprite(66, 66, 65539, g2, g1); }
            else if (stateTimer >= 5 && stateTimer < 10) { drawSprite(66, 66, 65538, g2, g1); }
            else if (stateTimer >= 10 && stateTimer < 15) { drawSprite(66, 66, 65537, g2, g1); }
            else {
                playerState |= 0x20;
                if (playerAnim == 1 || playerAnim == 0) { playerFrame = 0; }
                if (playerAnim == 2 || playerAnim == 3) {
                    if ((playerState & 0x10) != 0 && playerFrame == 1) { playerState &= ~0x10; fallTicks = -1; }
                    if (playerFrame == 0) { jumpStage = 0; playerState &= ~0x10; standStill(); }
                }
            }
            stateTimer++;
        }
    }

    /**
     * Draws the player-lane objects in view and rebuilds both nearby lists from them. Objects
     * within 264 pixels of mapX get their effective position; those between mapX - 66 and mapX +
     * 132 that are not hidden are listed. Companion-lane objects are only listed here and are
     * drawn later, over the player. A type-28 switch in view is released every frame unless its
     * side stands on a switch.
     */
    public void drawVisibleObjects() {
        companionNearbyCount = 0;
        playerNearbyCount = 0;
        objIdx = 0;
        while (objIdx < objCount) {
            if (objX[objIdx] < mapX + 264 && objX[objIdx] > mapX - 264) {
                objX0 = objX[objIdx];
                objY0 = objY[objIdx];
                temp = objIdx * 8;
                if (objData[temp + 2] == 27) {
                    objX0 += objData[temp + 0];
                    objY0 += objData[temp + 5];
                } else if (objData[temp + 2] != 35 && objData[temp + 2] != 34) {
                    objY0 += objData[temp + 5];
                } else if (objData[temp + 0] == -25 || objData[temp + 0] == -18) {
                    objX0 += objData[temp + 1];
                    objY0 += objData[temp + 5];
                }
                if (objX0 > mapX - 66 && objX0 < mapX + 132 && (objData[temp + 3] & 1) == 0) {
                    if ((objData[temp + 3] & 2) == 0) {
                        if (objData[temp + 2] == 27) {
                            // The sprite id is 50 + type, plus the frame in byte 0 except for type
                            // 27, whose byte 0 is its x offset.
                            drawSprite(objX0 - mapX, objY0 - mapY, 50 + objData[temp + 2], g2, g1);
                        } else {
                            drawSprite(objX0 - mapX, objY0 - mapY, 50 + objData[temp + 2] + objData[temp + 0], g2, g1);
                        }
                        if (objData[temp + 2] == 25) {
                            // Flags show overlay 80 once passed by the player and overlay 87 once
                            // passed by the companion.
                            if ((objData[temp + 3] & 8) != 0) {
                                drawSprite(objX0 - mapX, objY0 - mapY, 80, g2, g1);
                            }
                            if ((objData[temp + 3] & 0x40) != 0) {
                                drawSprite(objX0 - mapX, objY0 - mapY, 87, g2, g1);
                            }
                        }
                        playerNearby[playerNearbyCount] = objIdx;
                        if (playerOnSwitch == 0 && companionAnim != 1 && playerAnim != 6
                                && objData[playerNearby[playerNearbyCount] * 8 + 2] == 28) {
                            cameraX = actorPos[0];
                            cameraY = actorPos[1];
                            releaseSwitch(playerNearby[playerNearbyCount]);
                        }
                        playerNearbyCount++;
                    } else {
                        companionNearby[companionNearbyCount] = objIdx;
                        if (companionOnSwitch == 0 && companionAnim != 1 && playerAnim != 6
                                && objData[companionNearby[companionNearbyCount] * 8 + 2] == 28) {
                            releaseSwitch(companionNearby[companionNearbyCount]);
                        }
                        companionNearbyCount++;
                    }
                }
            }
            objIdx++;
        }
    }

    /**
     * Drawn after the player so companion-lane objects appear in front of it.
     */
    public void drawCompanionObjects() {
        objIdx = 0;
        while (objIdx < companionNearbyCount) {
            if ((objData[companionNearby[objIdx] * 8 + 3] & 2) != 0) {
                objX0 = objX[companionNearby[objIdx]];
                objY0 = objY[companionNearby[objIdx]];
                objY0 += objData[companionNearby[objIdx] * 8 + 5];
                if (objData[companionNearby[objIdx] * 8 + 2] == 27) {
                    objX0 += objData[companionNearby[objIdx] * 8 + 0];
                }
                if (objData[companionNearby[objIdx] * 8 + 2] == 27) {
                    drawSprite(objX0 - mapX, objY0 - mapY, 50 + objData[companionNearby[objIdx] * 8 + 2], g2, g1);
                } else {
                    drawSprite(objX0 - mapX, objY0 - mapY, 50 + objData[companionNearby[objIdx] * 8 + 2] + objData[companionNearby[objIdx] * 8 + 0], g2, g1);
                }
            }
            objIdx++;
        }
    }

    /**
     * Turns keysNow into player motion on each frame after the countdown: jump stages, auto-run
     * after up plus a direction, walking 3 pixels per frame with blocking, slopes, map edge
     * clamps, attacks and the idle pose.
     */
    public void handleInput() {
        // Releasing up in the air moves stage 1 to 2, which allows the second jump, and counts
        // airborne frames without up.
        if ((keysNow & 4) == 0 && (playerState & 1) != 0) {
            if (jumpStage == 1) { jumpStage = 2; }
            jumpHoldTicks++;
        }
        // Up plus right or left sets the auto-run direction, faces that way and cancels an attack
        // in progress.
        if ((keysNow & 4) != 0 && (keysNow & 2) != 0) {
            playerState &= ~8;
            autoRun = 3;
            jumpHoldTicks = 0;
            if ((playerState & 2) != 0) {
                playerState &= ~2;
                if ((playerState & 8) != 0) { playerAnim = 2; } else { playerAnim = 3; }
                attackTicks = 0;
            }
        } else if ((keysNow & 4) != 0 && (keysNow & 1) != 0) {
            playerState |= 8;
            autoRun = 1;
            jumpHoldTicks = 0;
            if ((playerState & 2) != 0) {
                playerState &= ~2;
                if ((playerState & 8) != 0) { playerAnim = 2; } else { playerAnim = 3; }
                attackTicks = 0;
            }
        }
        if (jumpHoldTicks == 4) { autoRun = 0; }
        // Right branch, taken when left is not held and no left auto-run is active; the player
        // moves only when right is held or auto-run goes right.
        if ((keysNow & 1) == 0 && autoRun != 1) {
            if ((keysNow & 2) != 0 || autoRun == 3) {
                playerState &= ~8;
                if (autoRun == 1) { autoRun = 0; }
                // Walking right on a slope tile (class 4) moves the feet 3 pixels down, following
                // a slope that descends to the right.
                if (actorPos[0] + 3 < mapWidth - 3 && (hits[4] == 4 || hits[0] == 4)) {
                    actorPos[1] += 3;
                }
                if (actorPos[0] + 3 < mapWidth - 3) {
                    if (playerAnim == 1 || playerAnim == 0) {
                        playerAnim = 1;
                        if (playerFrame < 7) { playerFrame++; } else { playerFrame = 0; }
                        if ((playerState & 0x10) != 0) { playerState &= ~0x10; }
                        // Blocked by a wall tile (class 6) to the right or by object contact 5
                        // (object on the right), unless the player stands on a class 6 tile.
                        if (hits[4] != 6 && hits[6] != 5 && hits[7] != 5 || hits[0] == 6) {
                            actorPos[0] += 3;
                        }
                    }
                    if (playerAnim == 2 || playerAnim == 3) {
                        if ((playerState & 0x10) != 0 && playerFrame == 1) { playerState &= ~0x10; fallTicks = -1; }
                        if (playerFrame == 0 && (playerState & 1) == 0) {
                            playerAnim = 1;
                        } else {
                            playerAnim = 3;
                            if (hits[6] != 5 && hits[4] != 6 && hits[7] != 5 || hits[0] == 6) {
                                actorPos[0] += 3;
                            }
                        }
                    }
                    if (playerAnim == 5) {
                        attackTicks = -1;
                        if (hits[6] != 5 && hits[4] != 6 && hits[7] != 5) {
                            actorPos[0] += 3;
                        }
                    }
                } else {
                    // Right edge clamp, 3 pixels inside the map.
                    actorPos[0] = mapWidth - 3;
                    if (playerAnim != 5 && (playerState & 1) == 0) { playerFrame = 0; }
                }
            }
        } else {
            // Left branch, taken when left is held or auto-run goes left. Walls are checked on the
            // left tile and object contact 6.
            playerState |= 8;
            if (autoRun == 3) { autoRun = 0; }
            if (actorPos[0] - 3 > 0) {
                // Moving left on a slope raises the feet 3 pixels.
                if (hits[0] == 4) { actorPos[1] -= 3; }
            } else {
                actorPos[0] = 3;
            }
            if (actorPos[0] - 3 > 0) {
                if (playerAnim == 0 || playerAnim == 1) {
                    if ((playerState & 0x10) != 0) { playerState &= ~0x10; }
                    playerAnim = 0;
                    if (playerFrame < 7) { playerFrame++; } else { playerFrame = 0; }
                    if (hits[3] != 6 && hits[6] != 6 && hits[7] != 6 || hits[0] == 6) {
                        actorPos[0] -= 3;
                    }
                }
                if (playerAnim == 2 || playerAnim == 3) {
                    if ((playerState & 0x10) != 0 && playerFrame == 1) { playerState &= ~0x10; fallTicks = -1; }
                    if (playerFrame == 0 && (playerState & 1) == 0) {
                        playerAnim = 0;
                    } else {
                        playerAnim = 2;
                        if (hits[6] != 6 && hits[3] != 6 && hits[7] != 6) {
                            actorPos[0] -= 3;
                        }
                    }
                }
                if (playerAnim == 5) {
                    attackTicks = -1;
                    if (hits[6] != 6 && hits[3] != 6 && hits[7] != 6 || hits[0] == 6) {
                        actorPos[0] -= 3;
                    }
                }
            } else {
                actorPos[0] = 3;
                if (playerAnim != 5 && (playerState & 1) == 0) { playerFrame = 0; }
            }
        }
        if ((keysNow & 4) != 0) {
            // A jump needs the player not airborne, with a tile under or beside the feet, or a
            // standing object contact.
            if ((playerState & 1) == 0 && (hits[0] != 0 || hits[3] != 0 || hits[4] != 0 || hits[6] != 0)) {
                if (playerAnim == 1 || playerAnim == 0) {
                    playerState |= 1;
                    stateTimer = 0;
                    jumpStage = 1;
                    hits[0] = 0;
                    velocityY = -9;
                    if ((playerState & 8) != 0) { playerAnim = 2; playerFrame = 1; }
                    else { playerAnim = 3; playerFrame = 1; }
                }
                if (playerAnim == 2 || playerAnim == 3) {
                    if ((playerState & 0x10) != 0 && playerFrame == 1) { playerState &= ~0x10; fallTicks = -1; }
                    if (playerFrame == 0) { jumpStage = 0; standStill(); }
                }
            } else if ((playerState & 4) == 0 && (playerState & 1) != 0 && jumpStage == 2) {
                // Second jump: it needs stage 2 (up released since the first jump) and an unused
                // bit 4, and starts at -7, rising 7 + 5 + 3 + 1 = 16 pixels more.
                stateTimer = 0;
                hits[0] = 0;
                playerState |= 4;
                playerState |= 1;
                velocityY = -7;
                jumpStage = 3;
            }
        } else if ((keysNow & 0x10) != 0 && (autoRun != 3 && autoRun != 1)) {
            // Fire starts an attack unless auto-run is active; pressing it again while attacking
            // restarts the two-frame timer.
            if ((playerState & 2) == 0) {
                playerState |= 2;
                attackTicks = 0;
                playerAnim = 5;
                playerFrame = 0;
            } else {
                attackTicks = 0;
            }
        }
        if ((keysNow & 4) == 0 && (playerState & 1) != 0 && jumpStage == 1) { jumpStage = 2; }
        // No keys held while standing on ground or an object: return to the standing pose.
        if (keysNow == 0 && (hits[6] == 1 || hits[0] == 1 || hits[0] == 4 || hits[0] == 6) && (playerState & 1) == 0
                && (playerState & 4) == 0 && (playerState & 2) == 0) {
            if (playerAnim == 1 || playerAnim == 0) { playerFrame = 0; }
            if (playerAnim == 2 || playerAnim == 3) {
                if ((playerState & 0x10) != 0 && playerFrame == 1) { playerState &= ~0x10; fallTicks = -1; }
                if (playerFrame == 0) { jumpStage = 0; playerState &= ~0x10; standStill(); }
            }
        }
    }

    /**
     * Moves the platforms in the two slots one step per frame and carries the companion with them.
     * Byte 4 selects the motion: 1 and 2 move byte 5 up or down to byte 7 * 8; 3 and 4 slide byte
     * 0 back toward 0 while byte 1 says the companion is aboard, otherwise out to byte 7 * 8 at
     * double speed; 8 moves both ways. A slot is freed when its platform reaches the end.
     */
    public void movePlatforms() {
        for (byte slot = 0; slot < 2; slot++) {
            if (movingPlatforms[slot] != -1) {
                if (objData[movingPlatforms[slot] * 8 + 4] == 1) {
                    if (objData[movingPlatforms[slot] * 8 + 5] > -objData[movingPlatforms[slot] * 8 + 7] * 8) {
                        objData[movingPlatforms[slot] * 8 + 5] -= companionSpeed;
                        companionFrame = 3;
                        actorPos[2] += companionSpeed;
                    } else {
                        movingPlatforms[slot] = -1;
                    }
                } else if (objData[movingPlatforms[slot] * 8 + 4] == 2) {
                    if (objData[movingPlatforms[slot] * 8 + 5] < objData[movingPlatforms[slot] * 8 + 7] * 8) {
                        objData[movingPlatforms[slot] * 8 + 5] += companionSpeed;
                        companionFrame = 3;
                        actorPos[2] += companionSpeed;
                    } else {
                        movingPlatforms[slot] = -1;
                    }
                } else if (objData[movingPlatforms[slot] * 8 + 4] == 3) {
                    if (objData[movingPlatforms[slot] * 8 + 1] == 1) {
                        if (objData[movingPlatforms[slot] * 8 + 0] <= 0) {
                            objData[movingPlatforms[slot] * 8 + 0] += companionSpeed;
                            companionFrame = 3;
                            actorPos[2] += companionSpeed;
                        } else {
                            objData[movingPlatforms[slot] * 8 + 1] = 0;
                            movingPlatforms[slot] = -1;
                        }
                    } else if (objData[movingPlatforms[slot] * 8 + 0] > -objData[movingPlatforms[slot] * 8 + 7] * 8) {
                        objData[movingPlatforms[slot] * 8 + 0] -= companionSpeed << 1;
                    }
                } else if (objData[movingPlatforms[slot] * 8 + 4] == 4) {
                    if (objData[movingPlatforms[slot] * 8 + 1] == 1) {
                        if (objData[movingPlatforms[slot] * 8 + 0] >= 0) {
                            objData[movingPlatforms[slot] * 8 + 0] -= companionSpeed;
                            companionFrame = 3;
                            actorPos[2] += companionSpeed;
                        } else {
                            objData[movingPlatforms[slot] * 8 + 1] = 0;
                            movingPlatforms[slot] = -1;
                        }
                    } else if (objData[movingPlatforms[slot] * 8 + 0] < objData[movingPlatforms[slot] * 8 + 7] * 8) {
                        objData[movingPlatforms[slot] * 8 + 0] += companionSpeed << 1;
                    }
                } else if (objData[movingPlatforms[slot] * 8 + 4] == 8) {
                    // Byte 7 packs both ranges: the tens digit is the vertical travel and the
                    // units the horizontal, in 8-pixel steps. A byte 7 of 23 gives temp 20, so
                    // byte 0 goes out to -24 and byte 5 to 16.
                    temp = objData[movingPlatforms[slot] * 8 + 7] / 10;
                    temp *= 10;
                    if (objData[movingPlatforms[slot] * 8 + 1] == 1) {
                        if (objData[movingPlatforms[slot] * 8 + 5] > 0) {
                            objData[movingPlatforms[slot] * 8 + 5] -= companionSpeed;
                            actorPos[3] -= companionSpeed;
                            companionFrame = 3;
                        } else if (objData[movingPlatforms[slot] * 8 + 0] < 0) {
                            objData[movingPlatforms[slot] * 8 + 0] += companionSpeed;
                            actorPos[2] += companionSpeed;
                            companionFrame = 3;
                        } else {
                            objData[movingPlatforms[slot] * 8 + 1] = 0;
                            movingPlatforms[slot] = -1;
                        }
                    } else if (objData[movingPlatforms[slot] * 8 + 0] > -((objData[movingPlatforms[slot] * 8 + 7] - temp) * 8)) {
                        objData[movingPlatforms[slot] * 8 + 0] -= companionSpeed << 1;
                    } else if (objData[movingPlatforms[slot] * 8 + 5] < objData[movingPlatforms[slot] * 8 + 7] / 10 * 8) {
                        objData[movingPlatforms[slot] * 8 + 5] += companionSpeed << 1;
                    }
                }
            }
        }
    }

    /**
     * Level 1 only. Walking over an unused kind-14 spawn opens the message screen (18) for the
     * message number in byte 7, and byte 7 becomes -1 so it fires once. Message 5 is skipped
     * once this level's special item is already in specialMask.
     */
    public void checkMessages(int x, int y) {
        // Scans every spawn record on each call.
        objIdx = 0;
        while (objIdx < spawnCount) {
            objX0 = toUnsigned(spawnData[objIdx * 8 + 0]);
            objX0 += toUnsigned(spawnData[objIdx * 8 + 1]) << 8;
            objY0 = toUnsigned(spawnData[objIdx * 8 + 2]);
            objY0 += toUnsigned(spawnData[objIdx * 8 + 3]) << 8;
            // Fires when x is strictly inside the spawn's span of byte 4 pixels while the spawn is
            // in view: a spawn at 300 with width 40 fires for x 301 to 339.
            if (spawnData[objIdx * 8 + 7] != -1 && inView(objX0, 100) != 0 && x > objX0 && x < objX0 + spawnData[objIdx * 8 + 4]
                    && spawnData[objIdx * 8 + 6] == 14 && ((specialMask & 1 << levelIndex) == 0 || spawnData[objIdx * 8 + 7] != 5)) {
                pendingMessage = spawnData[objIdx * 8 + 7];
                spawnData[objIdx * 8 + 7] = -1;
                screen = 18;
                nextScreen = 18;
            }
            objIdx++;
        }
    }

    /**
     * Each trap fires once (byte 0 becomes 1). If the object linked in byte 1 is a block of type 3
     * or 6, all three block slots take it: type 3 starts at frame 18, and an idle type 6 gets byte
     * 7 set, which sends updateBlocks through its delayed countdown.
     */
    public void triggerTrap(int objectId) {
        if (objData[objectId * 8 + 0] == 0 && (objData[objData[objectId * 8 + 1] * 8 + 2] == 3 || objData[objData[objectId * 8 + 1] * 8 + 2] == 6)) {
            activeBlocks[0] = objData[objectId * 8 + 1];
            activeBlocks[1] = activeBlocks[0];
            activeBlocks[2] = activeBlocks[0];
            objIdx = 0;
            while (objIdx < 3) {
                if (objData[activeBlocks[objIdx] * 8 + 2] == 3 && objData[activeBlocks[objIdx] * 8 + 0] != 18) {
                    objData[activeBlocks[objIdx] * 8 + 0] = 18;
                }
                objIdx++;
            }
            if (objData[activeBlocks[0] * 8 + 2] == 6 && objData[activeBlocks[0] * 8 + 0] == 0) {
                objData[activeBlocks[0] * 8 + 7] = 1;
            }
        }
        objData[objectId * 8 + 0] = 1;
    }

    /**
     * Starts building the bridge at the object in byte 1. Only one bridge builds at a time, and
     * each trigger starts it only once (byte 7).
     */
    public void triggerBridge(int objectId) {
        if (bridgeIndex == -1 && objData[objectId * 8 + 7] == 0) {
            objData[objectId * 8 + 7] = 1;
            objData[objectId * 8 + 0] = 29;
            bridgeIndex = objData[objectId * 8 + 1];
        }
    }

    /**
     * Acts on the object linked in byte 1. A type-26 target rises 4 pixels per call, up to 32.
     * Type 24 sets frame 12 on the target and on every type-24 object at the following indexes. A
     * type-27 platform takes a free movement slot once, marked by bit 0x10 on the switch.
     */
    public void activateSwitch(int objectId) {
        if (objData[objData[objectId * 8 + 1] * 8 + 2] == 26) {
            if (objData[objData[objectId * 8 + 1] * 8 + 5] > -32) {
                objData[objData[objectId * 8 + 1] * 8 + 5] -= 4;
            }
        } else if (objData[objData[objectId * 8 + 1] * 8 + 2] == 24) {
            objData[objData[objectId * 8 + 1] * 8 + 0] = 12;
            chainIndex = objData[objectId * 8 + 1];
            if (chainIndex + 1 < objCount) {
                // The run covers only consecutive object indexes and stops at the first object of
                // another type.
                while (chainIndex + 1 < objCount && objData[(chainIndex + 1) * 8 + 2] == 24) {
                    objData[(chainIndex + 1) * 8 + 0] = 12;
                    chainIndex++;
                }
                return;
            }
        } else if (objData[objData[objectId * 8 + 1] * 8 + 2] == 27) {
            platformSlot = 0;
            while (platformSlot < 2) {
                // Bit 0x10 makes the switch claim a slot only once until respawn clears it; with
                // both slots busy nothing happens.
                if (movingPlatforms[platformSlot] == -1 && (objData[objectId * 8 + 3] & 0x10) == 0) {
                    movingPlatforms[platformSlot] = objData[objectId * 8 + 1];
                    objData[movingPlatforms[platformSlot] * 8 + 1] = 0;
                    objData[objectId * 8 + 3] |= 0x10;
                    return;
                }
                platformSlot++;
            }
            return;
        }
    }

    /**
     * Called every frame for visible switches nobody stands on, undoing activateSwitch gradually.
     * The target's y offset returns 4 pixels per call toward 0, a type-24 run goes back to frame
     * 0, and a switch linked to a platform keeps frame 1 once used.
     */
    public void releaseSwitch(int objectId) {
        if (objData[objectId * 8 + 2] == 28 && objData[objectId * 8 + 1] > -1) {
            objData[objectId * 8 + 0] = 0;
            if (objData[objData[objectId * 8 + 1] * 8 + 5] < 0) {
                objData[objData[objectId * 8 + 1] * 8 + 5] += 4;
            }
            if (objData[objData[objectId * 8 + 1] * 8 + 2] == 24) {
                objData[objData[objectId * 8 + 1] * 8 + 0] = 0;
                chainIndex = objData[objectId * 8 + 1];
                if (chainIndex + 1 < objCount) {
                    while (chainIndex + 1 < objCount && objData[(chainIndex + 1) * 8 + 2] == 24) {
                        objData[(chainIndex + 1) * 8 + 0] = 0;
                        chainIndex++;
                    }
                }
            }
            if (objData[objData[objectId * 8 + 1] * 8 + 2] == 27) {
                if ((objData[objectId * 8 + 3] & 0x10) == 0) {
                    objData[objectId * 8 + 0] = 0;
                } else {
                    objData[objectId * 8 + 0] = 1;
                }
            }
        }
    }

    /**
     * Checks the player against its nearby list. The first contact goes to hits[6], testing the
     * feet moved by velocityY with a 15-pixel box while attacking and a 10-pixel box otherwise.
     * After one is found, the scan restarts at the list start to look for a second contact one
     * pixel above the feet, skipping the first object; it is kept in hits[7], and only a trap
     * there is acted on.
     */
    public void checkCollisions() {
        objIdx = 0;
        while (objIdx < playerNearbyCount) {
            if ((objData[playerNearby[objIdx] * 8 + 3] & 2) == 0) {
                if (hits[6] == 0) {
                    if (playerAnim == 5) {
                        hits[6] = checkHitBox(actorPos[0] - 5, actorPos[1] + velocityY, (byte) 15, (byte) 20, playerNearby[objIdx], objData[playerNearby[objIdx] * 8 + 6], (byte) 1);
                    } else {
                        hits[6] = checkHitBox(actorPos[0] - 4, actorPos[1] + velocityY, (byte) 10, (byte) 20, playerNearby[objIdx], objData[playerNearby[objIdx] * 8 + 6], (byte) 1);
                    }
                    handleContact(objIdx, 1, 6);
                    if (hits[6] != 0) {
                        lastHitIndex = objIdx;
                        // The increment below brings the scan back to object 0.
                        objIdx = -1;
                    }
                } else {
                    if (hits[7] == 0 && lastHitIndex != objIdx) {
                        if (playerAnim == 5) {
                            hits[7] = checkSolidBox(actorPos[0] - 5, actorPos[1] - 1, (byte) 15, (byte) 20, playerNearby[objIdx], objData[playerNearby[objIdx] * 8 + 6], (byte) 1);
                        } else {
                            hits[7] = checkSolidBox(actorPos[0] - 4, actorPos[1] - 1, (byte) 10, (byte) 20, playerNearby[objIdx], objData[playerNearby[objIdx] * 8 + 6], (byte) 1);
                        }
                    }
                    if (hits[7] == 15) {
                        handleContact(objIdx, 1, 7);
                    }
                }
                if (hits[6] != 0 && hits[7] != 0) { return; }
            }
            objIdx++;
        }
    }

    /**
     * Probes the tiles 3 pixels left and right at foot level, marks flags the player has passed,
     * and pushes the player 3 pixels away from a wall tile (class 6). Class 2 is ground only for
     * the companion, so it is cleared for the player.
     */
    public void adjustGround() {
        hits[3] = tileAt(actorPos[0] - 3, actorPos[1] - 1);
        hits[4] = tileAt(actorPos[0] + 3, actorPos[1] - 1);
        markPassedFlags(actorPos[0], actorPos[1] - 20, 1);
        if (hits[3] == 6) { actorPos[0] += 3; }
        if (hits[4] == 6) { actorPos[0] -= 3; }
        if (hits[0] == 2) { hits[0] = 0; }
    }

    /**
     * Counts a passed flag; the checkpoint follows the total at 2, 4, 6 and 8. Example: player 2
     * and companion 1 make 3, which keeps the checkpoint; the companion's next flag makes 4.
     * Passing the final flag sets that side's count to 5.
     */
    public void countFlag(int side, int index) {
        if (side == 1) { playerFlags++; }
        else { companionFlags++; }
        if (playerFlags + companionFlags == 2) {
            checkpoint = 2;
        } else if (playerFlags + companionFlags == 4) {
            checkpoint = 4;
        } else if (playerFlags + companionFlags == 6) {
            checkpoint = 6;
        } else if (playerFlags + companionFlags == 8) {
            checkpoint = 8;
        }
        if (sortedFlags[3 * index + 2] == 1) {
            if (side == 1) { playerFlags = 5; } else { companionFlags = 5; }
        }
    }

    /**
     * Pushes the player out of the box using the objX0 left by the hit test. Side 6 puts the
     * player 4 pixels right of the box's right edge, side 5 puts it 4 pixels left of the box's
     * left edge. Returns the side as the contact code.
     */
    public int calculateNewPosition(int side, int shape) {
        if (side == 6) {
            actorPos[0] = objX0 + hitBoxes[(shape << 2) + 2] + 4;
            return 6;
        }
        actorPos[0] = objX0 - 4;
        return 5;
    }

    /**
     * Side contact result. Objects whose type plus frame is 12 to 15 let the actor pass. While
     * attacking: types 0, 35 and 34 bounce (8, 24, 25), types 1 and 11 block, type 2 with byte 7
     * at 0 starts a bridge, type 4 at frame 0 is a trap, and unlisted types are ignored. Otherwise
     * the actor is blocked and, in mode 1, pushed out.
     */
    public int resolveHit(int side, int objectBase, int mode, int shape) {
        if (objData[objectBase + 2] != 27 && (
                objData[objectBase + 2] + objData[objectBase + 0] == 12 ||
                objData[objectBase + 2] + objData[objectBase + 0] == 13 ||
                objData[objectBase + 2] + objData[objectBase + 0] == 14 ||
                objData[objectBase + 2] + objData[objectBase + 0] == 15)) {
            return 0;
        }
        if ((playerState & 2) != 0) {
            if (objData[objectBase + 2] == 0) { return 8; }
            if (objData[objectBase + 2] == 35) { return 24; }
            if (objData[objectBase + 2] == 34) { return 25; }
            if (objData[objectBase + 2] == 1) { return side; }
            if (objData[objectBase + 2] == 11) { return side; }
            if (objData[objectBase + 2] == 2) {
                if (objData[objectBase + 7] == 0) { return 10; }
                if (mode == 1) { return calculateNewPosition(side, shape); }
                return 2;
            }
            if (objData[objectBase + 2] == 4) {
                if (objData[objectBase + 0] == 0) { return 15; }
                if (mode == 1) { return calculateNewPosition(side, shape); }
                return 2;
            }
            return 0;
        }
        if (mode == 1) { return calculateNewPosition(side, shape); }
        return 2;
    }

    /**
     * Pickups: type 10 returns coin code 7, type 35 adds 9 coins and returns 7, type 33 returns
     * special code 23. Any other object is hidden, turned into type 0 and gives a life.
     */
    public int collectPickup(int objectBase) {
        if (objData[objectBase + 2] == 10) { return 7; }
        if (objData[objectBase + 2] == 35) { coins += 9; return 7; }
        if (objData[objectBase + 2] == 33) { return 23; }
        objData[objectBase + 3] |= 1;
        objData[objectBase + 2] = 0;
        lives++;
        return 0;
    }

    /**
     * Little-endian x and y from the spawn, with byte 4 added to y.
     */
    public void loadCompanionPos(int index) {
        actorPos[2] = toUnsigned(spawnData[index * 8 + 0]);
        actorPos[2] += toUnsigned(spawnData[index * 8 + 1]) << 8;
        actorPos[3] = toUnsigned(spawnData[index * 8 + 2]);
        actorPos[3] += toUnsigned(spawnData[index * 8 + 3]) << 8;
        actorPos[3] += toUnsigned(spawnData[index * 8 + 4]);
    }

    public void loadPlayerPos(int index) {
        actorPos[0] = toUnsigned(spawnData[index * 8 + 0]);
        actorPos[0] += toUnsigned(spawnData[index * 8 + 1]) << 8;
        actorPos[1] = toUnsigned(spawnData[index * 8 + 2]);
        actorPos[1] += toUnsigned(spawnData[index * 8 + 3]) << 8;
        actorPos[1] += toUnsigned(spawnData[index * 8 + 4]);
    }

    /**
     * Standing pose, facing the current direction.
     */
    public void standStill() {
        if ((playerState & 8) != 0) { playerFrame = 0; playerAnim = 0; }
        else { playerAnim = 1; playerFrame = 0; }
    }

    // Returns the collision attribute of the tile at (x, y) and stores the tile's top-left corner.
    public byte tileAt(int x, int y) {
        // Converts pixels to tile coordinates, splits them into block coordinates and the position
        // inside the block, and looks up the tile number and its attribute. Example: (100, 50) is
        // tile (12, 6), block (3, 1), position (0, 2), giving tileLeft 96 and tileTop 48.
        tileX = x >> 3;
        tileY = y >> 3;
        subX = tileX & 3;
        subY = tileY & 3;
        tileX >>= 2;
        tileY >>= 2;
        tileIndex = tileX + tileY * mapBlockColumns;
        tileAttr = (mapBlocks[tileIndex] << 4) + subX + (subY << 2);
        tileAttr = toUnsigned(mapBlockCells[tileAttr]);
        tileAttr = tileAttributes[tileAttr] & 0xf;
        tileTop = (tileY << 5) + (subY << 3);
        tileLeft = (tileX << 5) + (subX << 3);
        return (byte) tileAttr;
    }

    /**
     * Tests an actor box (left x, feet y, width w, height h) against an object; mode 1 is the
     * player, 0 the companion. Returns the contact code handleContact reads: 1 and 2 standing, 5
     * and 6 blocked, 7 and 23 pickups, 8, 24 and 25 bounce, 9 spring, 10 bridge, 12 passable, 13,
     * 14, 18 and 19 cost a life, 15 trap, 20 flag, 21 switch, 22 moving platform, 0 none. May snap
     * the actor's y.
     */
    public byte checkHitBox(int x, int y, byte w, byte h, byte index, byte shape, byte mode) {
        objBase = index * 8;
        objX0 = objX[index];
        objY0 = objY[index];
        // Box corner: object position plus the shape's offsets plus byte 5, and byte 0 in x for
        // type 27. The player's box sits 3 pixels lower, the companion's 1 higher.
        objX0 += hitBoxes[(shape << 2) + 0];
        if (objData[objBase + 2] == 27) {
            objX0 += objData[objBase + 0];
            objY0 += hitBoxes[(shape << 2) + 1] + objData[objBase + 5];
        } else {
            objY0 += hitBoxes[(shape << 2) + 1] + objData[objBase + 5];
        }
        if (mode == 1) { objY0 += 3; }
        else { objY0--; }
        // Pickups take the separate test at the end.
        if (objData[objBase + 2] != 10 && (objData[objBase + 2] + objData[objBase + 0] != 10 || objData[objBase + 2] == 27)
                && objData[objBase + 2] != 33 && (objData[objBase + 2] + objData[objBase + 0] != 16 || objData[objBase + 2] == 27)) {
            // Horizontal overlap: either actor edge is inside the box, or the actor spans it.
            if (x >= objX0 && x <= objX0 + hitBoxes[(shape << 2) + 2] || x + w >= objX0 && x + w <= objX0 + hitBoxes[(shape << 2) + 2]
                    || x < objX0 && x + w >= objX0 + hitBoxes[(shape << 2) + 2]) {
                // Landing window: feet from 3 pixels above the box top to reach below it. With
                // velocity 4, the player lands when deltaY is -3 to 4.
                deltaY = (byte) (y - objY0);
                if (mode == 1) { reach = (byte) velocityY; } else { reach = 4; }
                if (deltaY <= reach && deltaY > -4) {
                    // Companion-only landings, checked before the centred test.
                    if (mode != 1) {
                        if (objData[objBase + 2] == 4 && objData[objBase + 0] == 0) { return 15; }
                        if (objData[objBase + 2] == 2) { actorPos[3] = objY0; return 10; }
                        if (objData[objBase + 2] == 27) {
                            actorPos[3] = objY0;
                            objData[objBase + 1] = 1;
                            if (movingPlatforms[0] != index && movingPlatforms[1] != index) { return 2; }
                            return 22;
                        }
                        if (objData[objBase + 2] + objData[objBase + 0] == 14 && objData[objBase + 2] != 27
                                || objData[objBase + 2] + objData[objBase + 0] == 15 && objData[objBase + 2] != 27) {
                            if (y > objY0 + 17) { return 0; }
                            actorPos[3] = objY0;
                            return 2;
                        }
                    }
                    // A landing also needs actorPos[0] - 2 plus half the width to fall within the
                    // box, so an actor only grazing an edge is not stood on it.
                    int qx = actorPos[0] - 2;
                    if (qx + (w >> 1) >= objX0 && qx + (w >> 1) <= objX0 + hitBoxes[(shape << 2) + 2]
                            || qx < objX0 && qx + (w >> 1) >= objX0 + hitBoxes[(shape << 2) + 2]
                            || qx >= objX0 && qx <= objX0 + hitBoxes[(shape << 2) + 2]
                            || qx >= objX0 && qx + (w >> 1) <= objX0 + hitBoxes[(shape << 2) + 2]) {
                        if (objData[objBase + 2] != 25 && objData[objBase + 2] != 28) {
                            // The feet snap to the box top only while the actor is not rising.
                            if ((playerState & 1) == 0) {
                                if (mode == 1) { actorPos[1] = objY0; }
                                else { actorPos[3] = objY0; }
                            }
                        } else {
                            if (objData[objBase + 2] == 25) { return 20; }
                            if (objData[objBase + 2] == 28) { return 21; }
                        }
                        if (objData[objBase + 2] == 0) { return 8; }
                        if (objData[objBase + 2] == 35) { return 24; }
                        if (objData[objBase + 2] == 34) { return 25; }
                        if (objData[objBase + 2] == 27) {
                            if (mode == 1) { actorPos[1] = objY0; return 22; }
                            actorPos[3] = objY0;
                            objData[objBase + 1] = 1;
                            if (movingPlatforms[0] != index && movingPlatforms[1] != index) { return 2; }
                            return 22;
                        }
                        if (objData[objBase + 2] == 1) { return 9; }
                        if (objData[objBase + 2] == 2) { return 10; }
                        if (objData[objBase + 2] == 11) {
                            if (mode == 1) { return 1; }
                            return 2;
                        }
                        if (objData[objBase + 2] + objData[objBase + 0] == 14 && objData[objBase + 2] != 27
                                || objData[objBase + 2] + objData[objBase + 0] == 15 && objData[objBase + 2] != 27) {
                            if (mode == 1) { return 1; }
                            if (y > objY0 + 17) { return 0; }
                            actorPos[3] = objY0;
                            return 2;
                        }
                        if (objData[objBase + 2] + objData[objBase + 0] == 12 && objData[objBase + 2] != 27
                                || objData[objBase + 2] + objData[objBase + 0] == 13 && objData[objBase + 2] != 27) {
                            return 12;
                        }
                        if (objData[objBase + 2] == 3) { return 13; }
                        if (objData[objBase + 2] == 6) { return 14; }
                        if (objData[objBase + 2] == 4) { return 15; }
                        if (objData[objBase + 2] + objData[objBase + 0] == 24 && objData[objBase + 2] != 27) {
                            return 18;
                        }
                        if (objData[objBase + 2] == 26) { return 19; }
                        if (objData[objBase + 2] + objData[objBase + 0] == 36 && objData[objBase + 2] != 27) {
                            return 0;
                        }
                        if (mode == 1) { return 1; }
                        return 2;
                    }
                } else if ((objY0 < y || objY0 < y - h)
                        && (objY0 + hitBoxes[(shape << 2) + 3] > y || objY0 + hitBoxes[(shape << 2) + 3] > y - h)) {
                    // Not landing: side contact when the box's vertical span overlaps the actor's
                    // body, from feet y up to y - h.
                    if (mode != 1) {
                        if (objData[objBase + 2] == 2) { actorPos[3] = objY0; return 10; }
                        if (objData[objBase + 2] + objData[objBase + 0] == 14 && objData[objBase + 2] != 27
                                || objData[objBase + 2] + objData[objBase + 0] == 15 && objData[objBase + 2] != 27) {
                            if (y > objY0 + 17) { return 0; }
                            actorPos[3] = objY0;
                            return 2;
                        }
                    }
                    if (objData[objBase + 2] == 28) { return 21; }
                    if (objData[objBase + 2] == 25 && mode == 1) { return 20; }
                    if (objData[objBase + 2] == 26) { return 19; }
                    if (objData[objBase + 2] == 6) { return 14; }
                    if (objData[objBase + 2] == 3) { return 13; }
                    if (objData[objBase + 2] + objData[objBase + 0] == 24 && objData[objBase + 2] != 27) {
                        return 18;
                    }
                    if (objData[objBase + 2] + objData[objBase + 0] == 36 && objData[objBase + 2] != 27) {
                        return 0;
                    }
                    if (objData[objBase + 2] + objData[objBase + 0] == 14 && objData[objBase + 2] != 27
                            || objData[objBase + 2] + objData[objBase + 0] == 15 && objData[objBase + 2] != 27) {
                        if (mode == 1) { return 0; }
                        if (y > objY0 + 17) { return 0; }
                        actorPos[3] = objY0;
                        return 2;
                    }
                    if (objData[objBase + 2] + objData[objBase + 0] == 12 && objData[objBase + 2] != 27
                            || objData[objBase + 2] + objData[objBase + 0] == 13 && objData[objBase + 2] != 27) {
                        return 0;
                    }
                    // Other objects block from the side: 5 when the actor is left of the box, 6
                    // when it is right.
                    if (objData[objBase + 2] != 27) {
                        if (x < objX0) { return (byte) resolveHit(5, objBase, mode, shape); }
                        return (byte) resolveHit(6, objBase, mode, shape);
                    }
                    // The companion beside a type-27 platform is treated as landing on it, within
                    // a 2-pixel shift.
                    if (mode != 1) {
                        objX0 += 2;
                        if (x + (w >> 1) >= objX0 && x + (w >> 1) <= objX0 + hitBoxes[(shape << 2) + 2]
                                || x < objX0 && x + (w >> 1) >= objX0 + hitBoxes[(shape << 2) + 2]
                                || x >= objX0 && x <= objX0 + hitBoxes[(shape << 2) + 2]
                                || x >= objX0 && x + (w >> 1) <= objX0 + hitBoxes[(shape << 2) + 2]) {
                            actorPos[3] = objY0;
                            objData[objBase + 1] = 1;
                            if (movingPlatforms[0] != index && movingPlatforms[1] != index) { return 2; }
                            return 22;
                        }
                    }
                }
            }
        } else {
            // The pickup test uses shape 2's width and height for every pickup, 4 pixels larger
            // when type plus frame is 16, and needs the box top or bottom inside the actor's
            // height.
            reach = 0;
            if (objData[objBase + 2] + objData[objBase + 0] == 16) { reach = 4; }
            if ((x >= objX0 && x <= objX0 + hitBoxes[10] + reach || x + w >= objX0 && x + w <= objX0 + hitBoxes[10] + reach
                    || x < objX0 && x + w >= objX0 + hitBoxes[10] + reach)
                    && (objY0 < y && objY0 > y - h || objY0 + (hitBoxes[11] + reach) < y && objY0 + (hitBoxes[11] + reach) > y - h)) {
                return (byte) collectPickup(objBase);
            }
        }
        return 0;
    }

    /**
     * Second-contact variant of checkHitBox for the player. It lands only while falling, when the
     * feet are 1 to velocityY pixels below the box top, and has no companion cases; its codes
     * follow checkHitBox, with a type-27 landing giving 1.
     */
    public byte checkSolidBox(int x, int y, byte w, byte h, byte index, byte shape, byte mode) {
        objBase = index * 8;
        objX0 = objX[index];
        objY0 = objY[index];
        objX0 += hitBoxes[(shape << 2) + 0];
        if (objData[objBase + 2] == 27) {
            objX0 += objData[objBase + 0];
            objY0 += hitBoxes[(shape << 2) + 1] + objData[objBase + 5];
        } else {
            objY0 += hitBoxes[(shape << 2) + 1] + objData[objBase + 5];
        }
        if (mode == 1) { objY0 += 3; }
        reach = (byte) velocityY;
        deltaY = (byte) (y - objY0);
        if (objData[objBase + 2] != 10 && (objData[objBase + 2] + objData[objBase + 0] != 10 || objData[objBase + 2] == 27)) {
            if (x >= objX0 && x <= objX0 + hitBoxes[(shape << 2) + 2] || x + w >= objX0 && x + w <= objX0 + hitBoxes[(shape << 2) + 2]
                    || x < objX0 && x + w >= objX0 + hitBoxes[(shape << 2) + 2]) {
                if (deltaY <= velocityY && deltaY > 0) {
                    int qx = actorPos[0] - 2;
                    if (qx + (w >> 1) >= objX0 && qx + (w >> 1) <= objX0 + hitBoxes[(shape << 2) + 2]
                            || qx < objX0 && qx + (w >> 1) >= objX0 + hitBoxes[(shape << 2) + 2]
                            || qx >= objX0 && qx <= objX0 + hitBoxes[(shape << 2) + 2]
                            || qx >= objX0 && qx + (w >> 1) <= objX0 + hitBoxes[(shape << 2) + 2]) {
                        if (objData[objBase + 2] != 25 && objData[objBase + 2] != 28) {
                            if ((playerState & 1) == 0) {
                                actorPos[1] = objY0;
                            }
                        } else if (objData[objBase + 2] == 25) {
                            return 20;
                        }
                        if (objData[objBase + 2] == 0) { return 8; }
                        if (objData[objBase + 2] == 35) { return 24; }
                        if (objData[objBase + 2] == 34) { return 25; }
                        if (objData[objBase + 2] == 27) { return 1; }
                        if (objData[objBase + 2] == 1) { return 9; }
                        if (objData[objBase + 2] == 2) { return 10; }
                        if (objData[objBase + 2] + objData[objBase + 0] == 14 && objData[objBase + 2] != 27
                                || objData[objBase + 2] + objData[objBase + 0] == 15 && objData[objBase + 2] != 27
                                || objData[objBase + 2] == 11) {
                            return 1;
                        }
                        if (objData[objBase + 2] + objData[objBase + 0] == 12 && objData[objBase + 2] != 27
                                || objData[objBase + 2] + objData[objBase + 0] == 13 && objData[objBase + 2] != 27) {
                            return 12;
                        }
                        if (objData[objBase + 2] == 3) { return 13; }
                        if (objData[objBase + 2] == 6) { return 14; }
                        if (objData[objBase + 2] == 4) { return 15; }
                        return 1;
                    }
                } else if ((objY0 < y || objY0 < y - h)
                        && (objY0 + hitBoxes[(shape << 2) + 3] > y || objY0 + hitBoxes[(shape << 2) + 3] > y - h)) {
                    if (objData[objBase + 2] == 6) { return 14; }
                    if (objData[objBase + 2] == 3) { return 13; }
                    if (x < objX0) { return (byte) resolveHit(5, objBase, 1, shape); }
                    return (byte) resolveHit(6, objBase, 1, shape);
                }
            }
        } else if ((x >= objX0 && x <= objX0 + hitBoxes[10] || x + w >= objX0 && x + w <= objX0 + hitBoxes[10])
                && (objY0 < y && objY0 > y - h || objY0 + hitBoxes[11] < y && objY0 + hitBoxes[11] > y - h)) {
            return (byte) collectPickup(objBase);
        }
        return 0;
    }

    /**
     * Marks every sorted flag left of x as passed by the player (side 1, bit 8) or the companion
     * (bit 0x40). Each is counted only once.
     */
    public void markPassedFlags(int x, int y, int side) {
        // Compares against sorted x, so flags are counted in order as the actor moves right;
        // triples with x -1 are empty and skipped.
        objIdx = 0;
        while (objIdx < 6) {
            if (sortedFlags[3 * objIdx + 1] != -1 && sortedFlags[3 * objIdx + 1] < x) {
                if (side == 1) {
                    if ((objData[sortedFlags[3 * objIdx + 0] * 8 + 3] & 8) == 0) {
                        objData[sortedFlags[3 * objIdx + 0] * 8 + 3] |= 8;
                        countFlag(side, objIdx);
                    }
                } else if ((objData[sortedFlags[3 * objIdx + 0] * 8 + 3] & 0x40) == 0) {
                    objData[sortedFlags[3 * objIdx + 0] * 8 + 3] |= 0x40;
                    countFlag(side, objIdx);
                }
            }
            objIdx++;
        }
    }

    /**
     * Applies the contact code in hits[slot] to the object at listIdx: of the player's list when
     * who is 1, otherwise of the companion's list with the code in hits[10]. It may rewrite the
     * code, for example making springs, traps and bridges standing contacts, or set hits[0] to 16
     * or hits[8] to 17, which updatePlayer turns into a lost life.
     */
    public void handleContact(int listIdx, int who, int slot) {
        if (who == 1) {
            // Pickups hide the object: a coin adds one, and a special item sets this level's bit
            // in specialMask and is counted.
            if (hits[slot] != 7 && hits[slot] != 23) {
                // Bounce off codes 8, 24 and 25. Unless attacking, the player is launched at -5 in
                // a jump pose. The object changes frame (types 35 and 34 also get new offsets) and
                // takes a free bouncer slot, so updateBlocks finishes it two ticks later.
                if (hits[slot] == 24 || hits[slot] == 25 || hits[slot] == 8) {
                    if ((playerState & 2) == 0) {
                        playerState |= 1;
                        playerState &= ~4;
                        jumpStage = 1;
                        stateTimer = 0;
                        velocityY = -5;
                        autoRun = 0;
                        if ((playerState & 8) != 0) { playerAnim = 2; }
                        else { playerAnim = 3; }
                        playerFrame = 0;
                        hits[0] = 0;
                    }
                    if (hits[slot] == 24) {
                        objData[playerNearby[listIdx] * 8 + 0] = -3;
                        objData[playerNearby[listIdx] * 8 + 1] = 6;
                        objData[playerNearby[listIdx] * 8 + 5] = 4;
                    } else if (hits[slot] == 25) {
                        objData[playerNearby[listIdx] * 8 + 1] = 6;
                        objData[playerNearby[listIdx] * 8 + 5] = 4;
                        objData[playerNearby[listIdx] * 8 + 0] = -2;
                    } else {
                        objData[playerNearby[listIdx] * 8 + 0] = 32;
                    }
                    objIdx = 0;
                    while (objIdx < 2) {
                        if (bouncers[objIdx] == -1) {
                            bouncers[objIdx] = playerNearby[listIdx];
                            bouncerTimers[objIdx] = 0;
                            return;
                        }
                        objIdx++;
                    }
                    return;
                }
                // Spring: a -9 launch, the same as a jump, and the code becomes standing (1) for
                // this frame.
                if (hits[slot] == 9) {
                    if ((playerState & 4) != 0) { playerState &= ~4; }
                    playerState |= 1;
                    playerState &= ~4;
                    jumpStage = 1;
                    stateTimer = 0;
                    velocityY = -9;
                    hits[0] = 0;
                    hits[slot] = 1;
                    playerFrame = 0;
                    autoRun = 0;
                    playerState &= ~2;
                    attackTicks = 0;
                    if ((playerState & 8) != 0) {
                        playerAnim = 2;
                    } else {
                        playerAnim = 3;
                    }
                } else if (hits[slot] == 21) {
                    // Pressing a switch. When it drives a lift (type 26) or a type-24 run and the
                    // companion is within 50 pixels, the camera turns to the companion, 20 pixels
                    // above its feet.
                    playerOnSwitch = 1;
                    objData[playerNearby[listIdx] * 8 + 0] = 1;
                    hits[slot] = 0;
                    if (objData[objData[playerNearby[listIdx] * 8 + 1] * 8 + 2] == 26
                            || objData[objData[playerNearby[listIdx] * 8 + 1] * 8 + 2] == 24) {
                        temp = actorPos[2] - actorPos[0];
                        if (temp < 0) {
                            temp = -temp;
                        }
                        if (temp < 50) {
                            cameraX = actorPos[2];
                            cameraY = actorPos[3] - 20;
                        }
                    }
                    activateSwitch(playerNearby[listIdx]);
                } else if (hits[slot] == 15) {
                    // Trap and bridge triggers then count as standing.
                    triggerTrap(playerNearby[listIdx]);
                    hits[slot] = 1;
                } else if (hits[slot] == 10) {
                    triggerBridge(playerNearby[listIdx]);
                    hits[slot] = 1;
                } else if (hits[slot] != 13 && hits[slot] != 14) {
                    // Standing on a moving platform records it. Any non-fatal contact besides
                    // these leaves the switch, clears the ride and resets a flag's frame.
                    if (hits[slot] == 22) {
                        ridingPlatform = playerNearby[listIdx];
                    } else if (hits[slot] != 18 && hits[slot] != 19) {
                        if (objData[playerNearby[listIdx] * 8 + 2] == 28) {
                            playerOnSwitch = 0;
                        }
                        ridingPlatform = -1;
                        if (objData[playerNearby[listIdx] * 8 + 2] == 25) {
                            objData[playerNearby[listIdx] * 8 + 0] = 0;
                        }
                    } else {
                        // Codes 18 and 19 cost a life through hits[0] = 16, which updatePlayer
                        // handles like falling off the map.
                        hits[slot] = 0;
                        hits[0] = 16;
                    }
                } else {
                    // Touching a type 3 or 6 block starts it crumbling in slot 0 and also costs a
                    // life.
                    activeBlocks[0] = playerNearby[listIdx];
                    hits[slot] = 0;
                    hits[0] = 16;
                }
            } else {
                objData[playerNearby[listIdx] * 8 + 3] |= 1;
                if (hits[slot] == 7) {
                    coins++;
                } else {
                    specialMask |= 1 << levelIndex;
                    specialCount++;
                    specialFound = 1;
                }
            }
        } else if (hits[10] == 21) {
            // Companion contacts: switches and triggers work like the player's, contact 12 is
            // ignored, and 13, 14, 18 and 19 cost a life through hits[8] = 17.
            companionOnSwitch = 1;
            objData[companionNearby[listIdx] * 8 + 0] = 1;
            hits[10] = 0;
            activateSwitch(companionNearby[listIdx]);
        } else if (hits[10] == 15) {
            triggerTrap(companionNearby[listIdx]);
            hits[10] = 2;
        } else if (hits[10] == 12) {
            hits[10] = 0;
        } else if (hits[10] != 13 && hits[10] != 14) {
            if (hits[10] == 10) {
                triggerBridge(companionNearby[listIdx]);
                hits[10] = 2;
            } else if (hits[10] != 18 && hits[10] != 19) {
                if (hits[10] != 22 && objData[companionNearby[listIdx] * 8 + 2] == 28) {
                    companionOnSwitch = 0;
                }
            } else {
                hits[8] = 17;
            }
        } else {
            hits[10] = 0;
            hits[8] = 17;
            activeBlocks[0] = companionNearby[listIdx];
        }
    }

    /**
     * Advances crumbling blocks, the bridge and bouncers by one step per frame; updatePlayer calls
     * it.
     */
    public void updateBlocks() {
        for (byte b = 0; b < 3; b++) {
            if (activeBlocks[b] != -1) {
                // Byte 7 at 0 is the crumble path: timer 0 sets the starting frame, 1 and 2
                // animate, and 3 hides the block and passes on to a neighbour. A type-3 block
                // shows frames 18, 19 and 20 and vanishes on the fourth frame.
                if (objData[activeBlocks[b] * 8 + 7] == 0) {
                    if (blockTimers[b] > 0) {
                        if (blockTimers[b] < 3) {
                            if (blockTimers[b] == 1 && objData[activeBlocks[b] * 8 + 2] == 3 && objData[activeBlocks[b] * 8 + 0] != 18) {
                                objData[activeBlocks[b] * 8 + 0] = 18;
                            }
                            if (objData[activeBlocks[b] * 8 + 2] == 3 && objData[activeBlocks[b] * 8 + 0] < 20) {
                                objData[activeBlocks[b] * 8 + 0]++;
                            }
                            if (objData[activeBlocks[b] * 8 + 2] == 6 && objData[activeBlocks[b] * 8 + 0] < 17) {
                                objData[activeBlocks[b] * 8 + 0]++;
                            }
                        } else {
                            objData[activeBlocks[b] * 8 + 3] |= 1;
                            // Slot 2 follows blocks at the same x; slots 0 and 1 walk to the
                            // previous and next object index.
                            if (b != 0 && b != 1) {
                                // Look for the next block stacked below this one
                                temp = objX[activeBlocks[2]];
                                refY = objY[activeBlocks[2]];
                                byte previous = activeBlocks[2];
                                for (byte k = 0; k < objCount; k++) {
                                    chainIndex = objX[k];
                                    otherY = objY[k];
                                    otherY += objData[k * 8 + 5];
                                    // A block of type 3 or 6 at the same x, with a y 1 to 15
                                    // pixels smaller, continues the chain; a type-4 object there
                                    // is recorded in landedTrap. With no successor, the slot
                                    // empties.
                                    if (activeBlocks[2] != k && temp == chainIndex && refY - otherY > 0 && refY - otherY < 16) {
                                        if (objData[k * 8 + 2] == 6 || objData[k * 8 + 2] == 3) {
                                            activeBlocks[2] = k;
                                            blockTimers[b] = 0;
                                            break;
                                        }
                                        if (objData[k * 8 + 2] == 4) {
                                            landedTrap = k;
                                            break;
                                        }
                                    }
                                }
                                if (previous == activeBlocks[2]) {
                                    blockTimers[b] = -1;
                                    activeBlocks[2] = -1;
                                }
                            } else {
                                temp = objX[activeBlocks[b]];
                                refY = objY[activeBlocks[b]];
                                if (b == 0) {
                                    if (activeBlocks[b] > 0) {
                                        activeBlocks[b]--;
                                    }
                                } else if (activeBlocks[b] < objCount - 1) {
                                    activeBlocks[b]++;
                                }
                                // The neighbour continues only if it is a block within 16 pixels
                                // in x. The timer goes to -1 so the increment below restarts it at
                                // 0.
                                if (objData[activeBlocks[b] * 8 + 2] != 6 && objData[activeBlocks[b] * 8 + 2] != 3) {
                                    activeBlocks[b] = -1;
                                    blockTimers[b] = -1;
                                } else {
                                    chainIndex = objX[activeBlocks[b]];
                                    otherY = temp - chainIndex;
                                    if (otherY < 0) {
                                        otherY = -otherY;
                                    }
                                    if (otherY < 16) {
                                        blockTimers[b] = -1;
                                    } else {
                                        activeBlocks[b] = -1;
                                        blockTimers[b] = -1;
                                    }
                                }
                            }
                        }
                    } else {
                        if (objData[activeBlocks[b] * 8 + 2] == 3) {
                            objData[activeBlocks[b] * 8 + 0] = 18;
                        }
                        if (objData[activeBlocks[b] * 8 + 2] == 6) {
                            objData[activeBlocks[b] * 8 + 0] = 15;
                        }
                    }
                    blockTimers[b]++;
                } else if ((objData[activeBlocks[b] * 8 + 2] == 3 || objData[activeBlocks[b] * 8 + 2] == 6)
                        && (b == 1 && activeBlocks[1] != activeBlocks[0] || b == 0 || b == 2 && activeBlocks[2] != activeBlocks[0])) {
                    // Byte 7 set (a trap armed a type-6 block): count frames 0 to 3, then clear
                    // byte 7 and set frame 15 so the crumble path takes over. Slots 1 and 2 skip a
                    // block already in slot 0, so it advances once per frame.
                    if (objData[activeBlocks[b] * 8 + 0] < 3) {
                        objData[activeBlocks[b] * 8 + 0]++;
                    } else {
                        objData[activeBlocks[b] * 8 + 7] = 0;
                        objData[activeBlocks[b] * 8 + 0] = 15;
                    }
                }
            }
        }
        // One bridge step per frame: type 12 pieces turn solid and pass to the next object index,
        // and a type 13 piece ends the bridge.
        if (bridgeIndex != -1) {
            if (objData[bridgeIndex * 8 + 2] != 13 && objData[bridgeIndex * 8 + 2] != 12) {
                bridgeIndex = -1;
            } else if (objData[bridgeIndex * 8 + 2] != 13 && objData[bridgeIndex * 8 + 2] == 12) {
                objData[bridgeIndex * 8 + 0] = 2;
                bridgeIndex++;
            } else {
                objData[bridgeIndex * 8 + 0] = 2;
                bridgeIndex = -1;
            }
        }
        for (byte b = 0; b < 2; b++) {
            if (bouncers[b] != -1) {
                // After two ticks, types 34 and 35 take frames -18 and -25, which make drawing and
                // collision apply their offsets, and a type-0 object disappears.
                bouncerTimers[b]++;
                if (bouncerTimers[b] == 2) {
                    if (objData[bouncers[b] * 8 + 2] == 34) {
                        objData[bouncers[b] * 8 + 0] = -18;
                        bouncers[b] = -1;
                        bouncerTimers[b] = -1;
                    } else if (objData[bouncers[b] * 8 + 2] == 35) {
                        objData[bouncers[b] * 8 + 0] = -25;
                        bouncers[b] = -1;
                        bouncerTimers[b] = -1;
                    } else if (objData[bouncers[b] * 8 + 2] == 0) {
                        objData[bouncers[b] * 8 + 3] |= 1;
                        bouncers[b] = -1;
                        bouncerTimers[b] = -1;
                    }
                }
            }
        }
    }

    /**
     * Per-frame physics; the player part is skipped while either character's death plays. Order:
     * attack timer, vertical motion and tile probes, object collisions, blocks, platforms and
     * messages, ground state, death checks, then the companion's probes, contacts, fall and walk.
     */
    public void updatePlayer() {
        if (playerAnim != 6 && companionAnim != 1) {
            hits[6] = 0;
            hits[7] = 0;
            if ((playerState & 2) != 0) {
                attackTicks++;
                if (attackTicks < 2) {
                    if (playerFrame < 3) { playerFrame++; }
                    else { playerFrame = 0; }
                } else {
                    attackTicks = 0;
                    playerState &= ~2;
                    if ((playerState & 1) == 0) { standStill(); }
                    else {
                        if ((playerState & 8) != 0) { playerAnim = 2; }
                        else { playerAnim = 3; }
                        if (velocityY < 0 && playerFrame < 5) { playerFrame++; }
                        if (velocityY > 0 && playerFrame < 7) { playerFrame++; }
                    }
                }
            }
            if ((playerState & 1) != 0) {
                // Airborne: move by the speed, then gravity adds 2 up to 4. A -9 jump moves -9,
                // -7, -5, -3, -1, then 1, 3, 4, 4, so it rises 25 pixels.
                actorPos[1] += velocityY;
                velocityY += 2;
                if (velocityY > 4) { velocityY = 4; }
                // Slopes and walls are handled only at least 7 pixels inside both map edges.
                if (actorPos[0] - 3 - 4 > 0 && actorPos[0] + 3 + 4 < mapWidth - 3) {
                    hits[0] = tileAt(actorPos[0], actorPos[1] + velocityY);
                    // On slope class 4 the feet sit at tileTop + (x - tileLeft): x 100 on a tile
                    // starting at 96 with top 48 gives 52. This applies only once the feet have
                    // reached that line.
                    if (hits[0] == 4 && actorPos[0] - tileLeft >= 0 && actorPos[1] >= tileTop + (actorPos[0] - tileLeft)) {
                        actorPos[1] = tileTop + (actorPos[0] - tileLeft);
                    }
                    adjustGround();
                } else {
                    hits[0] = tileAt(actorPos[0], actorPos[1] + velocityY);
                }
                checkCollisions();
            } else {
                if (actorPos[0] - 3 - 4 > 0 && actorPos[0] + 3 + 4 < mapWidth - 3) {
                    hits[0] = tileAt(actorPos[0], actorPos[1] + velocityY);
                    if (hits[0] == 1 || hits[0] == 6) {
                        actorPos[1] = tileTop;
                    }
                    if (hits[0] == 4 && actorPos[0] - tileLeft > 0) {
                        actorPos[1] = tileTop + (actorPos[0] - tileLeft);
                    }
                    byte below = hits[0];
                    hits[0] = tileAt(actorPos[0], actorPos[1] - 1);
                    if (hits[0] == 0) { hits[0] = below; }
                    if (hits[0] == 4 && actorPos[0] - tileLeft > 0) {
                        actorPos[1] = tileTop + (actorPos[0] - tileLeft);
                    }
                    adjustGround();
                    if (hits[0] == 6 && (hits[3] == 6 || hits[4] == 6)) {
                        hits[0] = 0;
                    }
                } else {
                    hits[0] = tileAt(actorPos[0], actorPos[1] + velocityY);
                }
                checkCollisions();
                if (hits[0] == 0) {
                    if (hits[6] != 22 && hits[7] != 1 && (hits[6] != 1 || hits[6] == 6 || hits[6] == 5)) {
                        velocityY += 2;
                        actorPos[1] += velocityY;
                        fallTicks++;
                        if (fallTicks > 2) { playerState |= 0x10; }
                        if ((playerState & 0x10) != 0) {
                            if ((playerState & 8) != 0) { playerAnim = 2; }
                            else { playerAnim = 3; }
                            playerFrame = 3;
                        }
                        if (velocityY > 4) { velocityY = 4; }
                    }
                } else if ((playerState & 0x10) != 0) {
                    if (playerFrame == 3) { playerFrame = 2; }
                    else { playerFrame = 1; }
                }
            }
        }
        updateBlocks();
        movePlatforms();
        if (selLevel == 1) {
            checkMessages(actorPos[0], actorPos[1]);
        }
        if (hits[0] != 1 && hits[0] != 4 && hits[0] != 6 && hits[6] != 1 && hits[7] != 1) {
            onGround = 0;
        } else {
            onGround = 1;
            if (velocityY > 0) {
                playerState &= ~1;
                playerState &= ~4;
                autoRun = 0;
            }
        }
        if (actorPos[1] > mapHeight - 16) { hits[0] = 16; }
        if (hits[0] == 16 && playerAnim != 6) {
            if (lives > 0 && companionAnim != 1) { lives--; playerState &= ~0x20; }
            stateTimer = 0;
            playerFrame = 0;
            playerAnim = 6;
        }
        if (companionActive == 1) {
            hits[8] = tileAt(actorPos[2], actorPos[3] + 4);
            if (hits[8] == 2) {
                actorPos[3] = tileTop;
            }
            if (hits[8] == 5 && actorPos[2] - tileLeft > 0) {
                actorPos[3] = tileTop + (actorPos[2] - tileLeft);
            }
            byte below = hits[8];
            hits[8] = tileAt(actorPos[2], actorPos[3] - 1);
            if (hits[8] == 0 || hits[8] == 1) { hits[8] = below; }
            if (hits[8] == 5 && actorPos[2] - tileLeft > 0) {
                actorPos[3] = tileTop + (actorPos[2] - tileLeft);
            }
            for (int i = 0; i < companionNearbyCount; i++) {
                if ((objData[companionNearby[i] * 8 + 3] & 2) != 0) {
                    hits[10] = checkHitBox(actorPos[2] - 4, actorPos[3] + 4, (byte) 10, (byte) 20, companionNearby[i], objData[companionNearby[i] * 8 + 6], (byte) 0);
                    handleContact(i, 0, 10);
                    if (hits[10] != 0) { break; }
                }
            }
            if (hits[8] != 2 && hits[8] != 5 && hits[10] == 0) {
                actorPos[3] += 2;
                companionFallTicks++;
                if (companionFallTicks > 2) {
                    companionState |= 0x10;
                    companionFrame = 3;
                }
            } else {
                companionState &= ~0x10;
                companionFallTicks = -1;
            }
            if ((playerState & 0x20) != 0 && hits[10] != 22 && (hits[8] == 2 || hits[10] == 2 || hits[8] == 5 || hits[8] == 6)) {
                if (actorPos[2] + companionSpeed < mapWidth - companionSpeed) {
                    actorPos[2] += companionSpeed;
                } else {
                    actorPos[2] = mapWidth - companionSpeed;
                }
            }
            markPassedFlags(actorPos[2], actorPos[3] + 4, 0);
        }
        if (actorPos[3] > mapHeight - 8) { hits[8] = 17; }
        if (hits[8] == 17 && companionAnim != 1) {
            if (lives > 0 && playerAnim != 6) { lives--; playerState &= ~0x20; }
            companionFrame = 0;
            stateTimer = 0;
            companionAnim = 1;
            companionActive = 0;
        }
    }

    public int spriteStepCount() { return 4; }

    public boolean loadSpriteStep() {
        if (bankOfSet[bankLoadIndex] >= 0) {
            loadSpriteBank(bankLoadIndex, bankOfSet[bankLoadIndex]);
        }
        bankLoadIndex++;
        return bankLoadIndex == 4;
    }

    public int loadSpriteSet(int set) {
        if (bankOfSet[set] > 0) {
            return bankOfSet[set];
        }
        for (int slot = 1; slot < 4; slot++) {
            if (bankImages[slot] == null) {
                return loadSpriteBank(set, slot);
            }
        }
        return loadSpriteBank(set, 0);
    }

    // Loads frame table and image of sprite set into the given slot, retrying until it succeeds.
    public int loadSpriteBank(int set, int slot) {
        for (int i = 0; i < 4; i++) {
            if (bankOfSet[i] == slot) {
                bankOfSet[i] = -1;
            }
        }
        bankImages[slot] = null;
        frameOffsetY[slot] = null;
        frameOffsetX[slot] = null;
        frameHeight[slot] = null;
        frameWidth[slot] = null;
        frameSrcY[slot] = null;
        frameSrcX[slot] = null;
        System.gc();
        int loaded = 0;
        while (loaded == 0) {
            try {
                InputStream in = getClass().getResourceAsStream("D0");
                in.skip(656L);
                int first = 0;
                for (int i = 0; i < set; i++) {
                    first += in.read() | in.read() << 8;
                }
                int count = in.read() | in.read() << 8;
                for (int i = 0; i < (4 - set - 1) * 2; i++) {
                    in.read();
                }
                in.skip(first * 12);
                frameSrcX[slot] = new short[count];
                frameSrcY[slot] = new short[count];
                frameWidth[slot] = new short[count];
                frameHeight[slot] = new short[count];
                frameOffsetX[slot] = new short[count];
                frameOffsetY[slot] = new short[count];
                for (int i = 0; i < count; i++) {
                    frameSrcX[slot][i] = (short) in.read();
                    frameSrcX[slot][i] |= in.read() << 8;
                    frameSrcY[slot][i] = (short) in.read();
                    frameSrcY[slot][i] |= in.read() << 8;
                    frameWidth[slot][i] = (short) in.read();
                    frameWidth[slot][i] |= in.read() << 8;
                    frameHeight[slot][i] = (short) in.read();
                    frameHeight[slot][i] |= in.read() << 8;
                    frameOffsetX[slot][i] = (short) in.read();
                    frameOffsetX[slot][i] |= in.read() << 8;
                    frameOffsetY[slot][i] = (short) in.read();
                    frameOffsetY[slot][i] |= in.read() << 8;
                }
                in.close();
                bankImages[slot] = Image.createImage(new StringBuffer().append("/Z/BS").append(set).append(".png").toString());
                loaded = 1;
            } catch (Exception e) {
                loaded = 0;
            }
        }
        bankOfSet[set] = (byte) slot;
        return slot;
    }

    public int spriteWidth(int spriteId) {
        int set = spriteId >> 16;
        int frame = spriteId & 0xffff;
        int slot = bankOfSet[set];
        if (slot < 0) {
            slot = loadSpriteBank(set, 0);
        }
        return frameWidth[slot][frame] & 0x7fff;
    }

    public int spriteHeight(int spriteId) {
        int set = spriteId >> 16;
        int frame = spriteId & 0xffff;
        int slot = bankOfSet[set];
        if (slot < 0) {
            slot = loadSpriteBank(set, 0);
        }
        return frameHeight[slot][frame] & 0x7fff;
    }

    public void setClipWindow(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    // Draws a sprite frame (set in the high 16 bits of the id) clipped to the window of setClipWindow.
    public void drawSprite(int x, int y, int spriteId, Graphics g, Graphics overlay) {
        int set = spriteId >> 16;
        int frame = spriteId & 0xffff;
        int slot = bankOfSet[set];
        if (slot < 0) {
            slot = loadSpriteBank(set, 0);
        }
        int transform = 0;
        if ((frameWidth[slot][frame] & 0x8000) != 0) {
            transform = Sprite.TRANS_MIRROR;
        }
        int left = x - frameOffsetX[slot][frame];
        int top = y - frameOffsetY[slot][frame];
        int drawX = left;
        int drawY = top;
        int w = frameWidth[slot][frame] & 0x7fff;
        int h = frameHeight[slot][frame] & 0x7fff;
        if (drawX + w > clipX + clipWidth) {
            w = clipX + clipWidth - drawX;
        }
        if (drawY + h > clipY + clipHeight) {
            h = clipY + clipHeight - drawY;
        }
        if (drawX < clipX) {
            w -= clipX - drawX;
            drawX = clipX;
        }
        if (drawY < clipY) {
            h -= clipY - drawY;
            drawY = clipY;
        }
        if (w > 0 && h > 0) {
            if (transform != 0) {
                g.drawRegion(bankImages[slot], frameSrcX[slot][frame] + ((frameWidth[slot][frame] & 0x7fff) - drawX + left) - w,
                        frameSrcY[slot][frame] + drawY - top, w, h, transform, drawX, drawY, 0);
            } else {
                g.drawRegion(bankImages[slot], frameSrcX[slot][frame] + drawX - left, frameSrcY[slot][frame] + drawY - top, w, h, transform, drawX, drawY, 0);
            }
        }
    }

    public int textStepCount() { return 4; }

    public boolean loadTextStep() {
        if (textSlotOf[textLoadIndex] != -1) {
            loadText(textLoadIndex, textSlotOf[textLoadIndex]);
        }
        if (textLoadIndex == 0 && textSlotOf[0] == -2) { loadLanguageNames(); }
        textLoadIndex++;
        return textLoadIndex == 4;
    }

    public void releaseTexts() {
        if (texts == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            if (texts[i] != null) {
                for (int k = 0; k < texts[i].length; k++) {
                    texts[i][k] = null;
                }
                texts[i] = null;
            }
        }
        texts = null;
        System.gc();
    }

    public void reloadTexts() {
        for (int i = 0; i < 4; i++) {
            if (textSlotOf[i] != -1) {
                loadText(i, textSlotOf[i]);
            }
        }
        if (textSlotOf[0] == -2) {
            loadLanguageNames();
        }
    }

    public void releaseTextSet(int set) {
        byte slot = textSlotOf[set];
        if (slot != -1) {
            for (int i = 0; i < texts[slot].length; i++) {
                texts[slot][i] = null;
            }
            texts[slot] = null;
            textSlotOf[set] = -1;
        }
        System.gc();
    }

    public int loadLanguageNames() {
        loadText(-2, 0);
        return 5;
    }

    public StringBuffer getText(int textId) {
        int set = textId >> 16;
        int slot = textSlotOf[set];
        if (slot < 0) {
            slot = loadText(set, 0);
        }
        return texts[slot][textId & 0xffff];
    }

    public int loadTextSet(int set) {
        if (textSlotOf[set] > 0) {
            return textSlotOf[set];
        }
        for (int slot = 1; slot < 4; slot++) {
            if (texts == null || texts[slot] == null) {
                return loadText(set, slot);
            }
        }
        return loadText(set, 0);
    }

    // Loads text set in the current language into the given slot; set -2 loads the language names.
    public int loadText(int set, int slot) {
        if (texts == null) {
            texts = new StringBuffer[4][];
        }
        for (int i = 0; i < 4; i++) {
            if (textSlotOf[i] == slot) {
                textSlotOf[i] = -1;
            }
        }
        if (texts[slot] != null) {
            for (int i = 0; i < texts[slot].length; i++) {
                texts[slot][i] = null;
            }
            texts[slot] = null;
            System.gc();
        }
        int loaded = 0;
        while (loaded == 0) {
            try {
                int offset = 499;
                int file = 499;
                int count = 5;
                InputStream in = getClass().getResourceAsStream("D18");
                in.skip(6823L);
                if (set != -2) {
                    in.read();
                    for (int i = 0; i <= set; i++) {
                        count = in.read();
                        int lang;
                        for (lang = 0; lang <= language; lang++) {
                            file = in.read();
                            offset = in.read() | in.read() << 8;
                        }
                        for (; lang < 5; lang++) {
                            in.read();
                            in.read();
                            in.read();
                        }
                    }
                } else {
                    file = in.read();
                }
                in.close();
                InputStream textIn = getClass()
                        .getResourceAsStream(new StringBuffer().append("D").append(file).toString());
                textIn.skip(offset);
                texts[slot] = new StringBuffer[count];
                for (int i = 0; i < count; i++) {
                    texts[slot][i] = new StringBuffer();
                    for (int read = textIn.read(); read != 0; read = textIn.read()) {
                        texts[slot][i].append((char) read);
                    }
                }
                textIn.close();
                loaded = 1;
            } catch (Exception e) {
                loaded = 0;
            }
        }
        if (set >= 0) {
            textSlotOf[set] = (byte) slot;
        }
        return slot;
    }

    public int[] getMenuItems(int menu) {
        if (menus == null) {
            menus = new int[13][];
            int loaded = 0;
            while (loaded == 0) {
                try {
                    InputStream in = getClass().getResourceAsStream("D18");
                    in.skip(6888L);
                    for (int i = 0; i < 13; i++) {
                        int count = in.read() | in.read() << 8;
                        menus[i] = new int[count];
                        for (int k = 0; k < count; k++) {
                            int value = in.read() | in.read() << 8;
                            menus[i][k] = (value & 0xfc00) << 6 | value & 0x3ff;
                        }
                    }
                    in.close();
                    loaded = 1;
                } catch (Exception e) {
                    loaded = 0;
                }
            }
        }
        return menus[menu];
    }

    public void saveSettings() {
        byte[] data = new byte[7];
        data[5] = (byte) soundLevel;
        data[6] = languageSetting;
        writeInt(7, data, 0);
        if (saveRecord("S0", 0, 7, data) != 7) {
            writeInt(0, data, 0);
            saveRecord("S0", 0, 4, data);
        }
    }

    public void loadSettings() {
        if (settingsLoaded == 1) {
            return;
        }
        settingsLoaded = 1;
        byte[] data = loadRecord("S0", 0);
        if (data != null && readInt(data, 0) == 7) {
            soundLevel = data[5];
            languageSetting = data[6];
        } else {
            soundLevel = 1;
        }
    }

    public void saveProgress() {
        byte[] data = new byte[13];
        for (int i = 0; i < 3; i++) {
            data[4 + i] = (byte) playerInitials[i];
        }
        data[7] = savedLives;
        data[8] = savedCoins;
        data[9] = specialMask;
        data[10] = specialCount;
        data[11] = unlockedLevel;
        data[12] = 0;
        writeInt(13, data, 0);
        StringBuffer name = new StringBuffer().append("S").append(slotIndex + 1);
        if (saveRecord(name.toString(), 0, 13, data) != 13) {
            writeInt(0, data, 0);
            saveRecord(name.toString(), 0, 4, data);
        }
    }

    public void loadProgress(int slot) {
        if (slot == loadedSlot) {
            return;
        }
        StringBuffer name = new StringBuffer().append("S").append(slot + 1);
        loadedSlot = slot;
        byte[] data = loadRecord(name.toString(), 0);
        if (data != null && readInt(data, 0) == 13) {
            savedLives = data[7];
            savedCoins = data[8];
            specialMask = data[9];
            specialCount = data[10];
            unlockedLevel = data[11];
            freshSlot = data[12];
        } else {
            specialCount = 0;
            savedCoins = 0;
            savedLives = 3;
            specialMask = 0;
            unlockedLevel = 0;
            freshSlot = 1;
        }
    }

    public int loadInitials(int slot) {
        if (slotReads == 3) {
            return 0;
        }
        StringBuffer name = new StringBuffer().append("S").append(slot + 1);
        slotReads++;
        byte[] data = loadRecord(name.toString(), 0);
        if (data != null && readInt(data, 0) == 13) {
            for (int i = 0; i < 3; i++) {
                playerInitials[i] = (char) data[4 + i];
            }
            return 1;
        }
        playerInitials[0] = 'A';
        playerInitials[1] = 'A';
        playerInitials[2] = 'A';
        return 1;
    }

    public void releaseItems() {
        for (int i = 0; i < 15; i++) {
            itemImages[i] = null;
        }
        System.gc();
    }

    // Renders a menu item into its own image and sets its home and off-screen positions.
    public int buildItem(Graphics g, int textId, int index, int y, int align, int width) {
        int textHeight = drawText(getText(textId), null, 66, 0, Graphics.TOP | Graphics.HCENTER,
                Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 16, width, -1, 0, 0) + 1;
        int boxHeight = textHeight + 2;
        int height = textHeight + 7 >> 3 << 3;
        int top = height - boxHeight >> 1;
        int itemWidth = maxLineWidth + 6 + 7 >> 3 << 3;
        if (align == 0) {
            itemHomePos[index << 1] = 15;
        } else if (align == 2) {
            itemHomePos[index << 1] = 122 - itemWidth - 5;
        } else {
            itemHomePos[index << 1] = 5 + (width - itemWidth >> 1);
        }
        itemHomePos[(index << 1) + 1] = y;
        itemImages[index] = Image.createImage(itemWidth, height);
        Graphics ig = itemImages[index].getGraphics();
        ig.setColor(fillColor);
        ig.fillRect(0, 0, itemImages[index].getWidth(), itemImages[index].getHeight());
        ig.setColor(fillColor);
        ig.drawRect(0, 0, itemImages[index].getWidth() - 1, itemImages[index].getHeight() - 1);
        drawText(getText(textId), ig, itemImages[index].getWidth() >> 1, top + 1, Graphics.TOP | Graphics.HCENTER,
                Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 16, width, -1, 1, 0);
        itemOffscreenPos[index << 1] = itemHomePos[index << 1];
        itemOffscreenPos[(index << 1) + 1] = itemHomePos[(index << 1) + 1];
        if (slideDir == 3) {
            itemOffscreenPos[index << 1] = 10 + width;
        } else if (slideDir == 2) {
            itemOffscreenPos[index << 1] = -itemWidth;
        } else if (slideDir == 0) {
            itemOffscreenPos[(index << 1) + 1] = -height;
        } else if (slideDir == 1) {
            itemOffscreenPos[(index << 1) + 1] = 156;
        }
        itemSize[index << 1] = itemWidth;
        itemSize[(index << 1) + 1] = height;
        return height;
    }

    /**
     * Transition 0 slides from itemOffscreenPos toward itemHomePos over 10 ticks, and transition 2
     * slides back out over 5. Example: halfway in (tick 5) from x = -40 to 15 gives x = -13.
     */
    public void drawItem(int index, boolean shake, boolean arrows) {
        int x = itemHomePos[index << 1];
        int y = itemHomePos[(index << 1) + 1];
        if (transition == 0) {
            x = itemOffscreenPos[index << 1] + screenTicks * (x - itemOffscreenPos[index << 1]) / 10;
            y = itemOffscreenPos[(index << 1) + 1] + screenTicks * (y - itemOffscreenPos[(index << 1) + 1]) / 10;
        } else if (transition == 2) {
            x += screenTicks * (itemOffscreenPos[index << 1] - x) / 5;
            y += screenTicks * (itemOffscreenPos[(index << 1) + 1] - y) / 5;
        }
        g2.setColor(fillColor);
        g2.fillRect(0, y + scrollOffset, 132, itemImages[index].getHeight());
        g2.setColor(-1);
        g2.drawLine(0, y + scrollOffset - 1, 132, y + scrollOffset - 1);
        g2.drawLine(0, y + scrollOffset + itemImages[index].getHeight(), 132, y + scrollOffset + itemImages[index].getHeight());
        if (shake) {
            x += gameRandom.nextInt() % 2;
            y += gameRandom.nextInt() % 2;
        }
        if (index == cursor && arrows) {
            drawSprite(x - spriteWidth(leftIconId) + (animTicks & 3), y + itemImages[index].getHeight() / 2 + scrollOffset - 3 * (spriteHeight(leftIconId) / 4), leftIconId, g2, g1);
            drawSprite(x + itemImages[index].getWidth() + spriteWidth(rightIconId) - (animTicks & 3), y + itemImages[index].getHeight() / 2 + scrollOffset - 3 * (spriteHeight(leftIconId) / 4), rightIconId,
                    g2, g1);
        }
        g2.drawImage(itemImages[index], x, y + scrollOffset, 0);
        itemPos[index << 1] = x;
        itemPos[(index << 1) + 1] = y;
    }

    // Builds one item per call until all are built, then handles cursor movement.
    // Returns the chosen index, the cursor or'ed with 0x80, -1 on back, 128 while building.
    public int updateMenu(Graphics g, int[] items, int first, int count, int align, boolean arrows, boolean center) {
        if (menuBuilt == 0) {
            if (screenTicks == 0) {
                for (int i = 0; i < 15; i++) {
                    itemImages[i] = null;
                }
                itemCount = 0;
            }
            System.gc();
            int y = menuTop;
            if (itemCount != 0) {
                y = itemHomePos[1 + (itemCount - 1 << 1)] + itemSize[1 + (itemCount - 1 << 1)] + 4;
            }
            buildItem(g, items[itemCount + first], itemCount, y, align, 122);
            itemCount++;
            if (itemCount != count) {
                return 128;
            }
            menuBuilt = 1;
            if (center) {
                int bottom = 151;
                if (itemHomePos[1 + (itemCount - 1 << 1)] + itemSize[1 + (itemCount - 1 << 1)] < bottom) {
                    int spare = bottom - menuTop - (itemHomePos[1 + (itemCount - 1 << 1)] + itemSize[1 + (itemCount - 1 << 1)] - itemHomePos[1]);
                    for (int i = 0; i < itemCount; i++) {
                        itemHomePos[1 + (i << 1)] += spare >> 1;
                        if (slideDir == 2 || slideDir == 3) {
                            itemOffscreenPos[1 + (i << 1)] += spare >> 1;
                        }
                    }
                }
            }
            screenTicks = 0;
            cursor = screenCursor[screen];
            scrollOffset = 0;
            scrollTarget = 0;
        }
        if (transition == 1) {
            if (cursor != -1) {
                scrollTarget = 0;
                if (itemHomePos[(cursor << 1) + 1] + itemSize[(cursor << 1) + 1] > 151) {
                    scrollTarget = 151 - (itemHomePos[(cursor << 1) + 1] + itemSize[(cursor << 1) + 1]);
                }
            }
            int diff = scrollOffset - scrollTarget;
            if (diff != 0) {
                scrollOffset -= diff >> 1;
            }
        }
        for (int i = 0; i < itemCount; i++) {
            drawItem(i, false, arrows);
        }
        if (cursor != -1) {
            if ((keysPressed & 0x80) != 0) {
                return -1;
            }
            if ((keysPressed & 8) != 0) {
                cursor++;
            } else if ((keysPressed & 4) != 0) {
                cursor--;
            } else if ((keysPressed & 0x10) != 0) {
                return cursor;
            }
            if (cursor < 0) {
                cursor = count - 1;
            } else if (cursor == count) {
                cursor = 0;
            }
            return cursor | 0x80;
        }
        if ((keysPressed & 4) != 0) {
            scrollTarget += 8;
        } else if ((keysPressed & 8) != 0) {
            scrollTarget -= 8;
        } else if ((keysNow & 4) != 0) {
            scrollTarget += 2;
        } else if ((keysNow & 8) != 0) {
            scrollTarget -= 2;
        } else if (keysPressed != 0) {
            return -1;
        }
        if (itemSize[1] > 156 - menuTop) {
            if (scrollTarget + itemHomePos[1] + itemSize[1] + 5 < 156) {
                scrollTarget = 151 - itemHomePos[1] - itemSize[1];
            }
            if (scrollTarget > 0) {
                scrollTarget = 0;
            }
        } else {
            scrollTarget = 0;
        }
        return 0;
    }

    public int updatePopup(Graphics g, int[] items) {
        int length = items.length;
        int centerX = 66;
        int top = 88 - (length * 20 + 4) / 2;
        int[] rowY = new int[length];
        int widest = 0;
        if (screenTicks == 0) {
            currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            if (g != null) {
                g.setFont(currentFont);
            }
        }
        for (int i = 0; i < length; i++) {
            rowY[i] = top + 4 + i * 20;
            if (currentFont.stringWidth(getText(items[i]).toString()) > widest) {
                widest = currentFont.stringWidth(getText(items[i]).toString());
            }
        }
        int boxWidth = widest + 28;
        int boxHeight = length * 20 + 4;
        if (screenTicks == 0) {
            menuLeft = centerX - (boxWidth >> 1) - 1;
            g.setColor(0);
            g.drawRect(centerX - (boxWidth >> 1) - 1, top - 1, boxWidth + 1, boxHeight + 1);
        }
        g.setColor(fillColor);
        if (screenTicks == 0) {
            g.fillRect(centerX - (boxWidth >> 1), top, boxWidth, boxHeight);
        } else if (length > 1) {
            g.fillRect(menuLeft + 1, top, 14, boxHeight);
        }
        for (int i = 0; i < length; i++) {
            if (i == cursor && length > 1) {
                drawSprite(menuLeft + 1, rowY[i] + 8 - 6, 65549, g, g1);
            }
            if (screenTicks == 0) {
                drawText(getText(items[i]), g, centerX, rowY[i], Graphics.TOP | Graphics.HCENTER,
                        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 16, 132, 16777215, 0, 0);
            }
        }
        if (cursor != -1) {
            if ((keysPressed & 0x80) != 0) {
                return -1;
            }
            if ((keysPressed & 8) != 0) {
                cursor++;
            } else if ((keysPressed & 4) != 0) {
                cursor--;
            } else if ((keysPressed & 0x10) != 0) {
                return cursor;
            }
            if (cursor < 0) {
                cursor = length - 1;
            } else if (cursor == length) {
                cursor = 0;
            }
        }
        return 128;
    }

    public void drawScoreRow(int x, int y, int livesY, int coinsY, int specialX, int specialY) {
        drawSprite(x + 2, y + livesY, 65556, g2, g1);
        drawSprite(x + 2, y + 156 - 22, 65549, g2, g1);
        drawSprite(x + 132 - 2 - 10 - 18 - 4, y + livesY, 65555, g2, g1);
        drawSprite(x + 2 + 12 + 2, y + livesY + 3, 65536 + savedLives, g2, g1);
        drawSprite(x + 2 + 10 + 2, y + coinsY, 65536 + savedCoins / 10, g2, g1);
        drawSprite(x + 20, y + coinsY, 65536 + savedCoins % 10, g2, g1);
        drawSprite(x + specialX - 6, y + specialY, 65536 + specialCount, g2, g1);
        drawSprite(x + specialX, y + specialY, 65547, g2, g1);
        drawSprite(x + specialX + 6, y + specialY, 65541, g2, g1);
    }

    // Initials entry: number keys cycle through letters like a phone keypad, up/down step through the alphabet.
    public int updateNameEntry(char[] initial, int length) {
        if (screenTicks == 0) {
            textCursor = 0;
            textInput = new StringBuffer().append(initial);
            return 0;
        }
        if (keysPressed != 0) {
            if (lastKey >= KEY_NUM0 && lastKey <= KEY_NUM9) {
                StringBuffer letters = getText(lastKey - KEY_NUM0 + 65554);
                if (lastTypeKey != lastKey) {
                    if (lastTypeKey != 0 && textCursor < length - 1) {
                        textCursor++;
                    }
                    lastKeyRepeat = 0;
                    lastTypeKey = lastKey;
                    lastTypeTick = screenTicks;
                }
                textInput.setCharAt(textCursor, letters.charAt(lastKeyRepeat % letters.length()));
                return 0;
            }
            lastTypeKey = 0;
            if (lastKey == KEY_POUND) {
                return -1;
            }
            if (lastKey == KEY_STAR) {
                return 1;
            }
            int gameAction = getGameAction(lastKey);
            if (lastKey == -1) {
                return 1;
            }
            if (lastKey == -4) {
                return -1;
            }
            if (gameAction == FIRE) {
                return 1;
            }
            String alphabet = getText(65553).toString();
            if (textCursor > 0 && gameAction == LEFT) {
                textCursor--;
            }
            if (textCursor < length - 1 && gameAction == RIGHT) {
                textCursor++;
            }
            // Up moves to the next letter of the alphabet text and down to the previous
            // one, wrapping at both ends. A character not in the alphabet gives index -1, which
            // becomes 0 after the increment.
            if (gameAction == DOWN || gameAction == UP) {
                int letterIdx = alphabet.indexOf(textInput.charAt(textCursor));
                letterIdx++;
                if (gameAction == DOWN) {
                    letterIdx -= 2;
                }
                if (letterIdx >= alphabet.length()) {
                    letterIdx = 0;
                }
                if (letterIdx < 0) {
                    letterIdx = alphabet.length() - 1;
                }
                textInput.setCharAt(textCursor, alphabet.charAt(letterIdx));
                return 0;
            }
        } else if (screenTicks - lastTypeTick > 15 && textCursor < length - 1 && lastTypeKey != 0) {
            lastTypeKey = 0;
            lastKeyRepeat = 0;
            textCursor++;
        }
        return 128;
    }

    public GameView(GameMidlet midlet) {
        super(false);
        this.midlet = midlet;
    }

    protected void hideNotify() {
        paused = true;
        soundPlayer.stopSound(0);
        loadStep = 0;
        wasHidden = true;
        tickCount = -1;
    }

    protected void showNotify() {
        hideNotify();
        tickCount = -1;
        paused = false;
    }

    public void init() {
        soundPlayer = new SoundPlayer(this);
        sndThread = new Thread(soundPlayer);
        sndThread.start();
        keyDown = new int[16];
        keyUp = new int[16];
        resetInput();
        setClipWindow(0, 0, 132, 176);
        bankOfSet = new byte[4];
        frameSrcX = new short[4][];
        frameSrcY = new short[4][];
        frameWidth = new short[4][];
        frameHeight = new short[4][];
        frameOffsetX = new short[4][];
        frameOffsetY = new short[4][];
        bankImages = new Image[4];
        int i = 0;
        while (i < 4) { bankOfSet[i++] = -1; }
        textSlotOf = new byte[4];
        language = 0;
        int k = 0;
        while (k < 4) { textSlotOf[k++] = -1; }
        stringArgs = new StringBuffer[20];
        screenCursor = new int[22];
        itemHomePos = new int[30];
        itemOffscreenPos = new int[30];
        itemPos = new int[30];
        itemSize = new int[30];
        itemImages = new Image[15];
        colorPalette = new int[9];
        playerInitials = new char[3];
        savedInitials = new char[9];
        loadSpriteSet(1);
        colorPalette[0] = 16384103;
        colorPalette[1] = 14221399;
        colorPalette[2] = 8454256;
        colorPalette[3] = 24961;
        colorPalette[4] = 23747;
        colorPalette[5] = 1671424;
        colorPalette[6] = 33111;
        colorPalette[7] = 14265344;
        colorPalette[8] = 7697781;
        loadSettings();
        gameRandom = new Random();
        auxRandom = new Random();
    }

    public void paint(Graphics g) {
        if (g != null && !paused) {
            tickCount++;
            g2 = g;
            g1 = g;
            g2.setClip(0, 0, 132, 176);
            if (lastScreen != screen) {
                resetInput();
                prevScreen = lastScreen;
                lastScreen = screen;
                tickCount = 0;
            }
            if (screen == 0) { latchKeys(); } else { pollKeys(); }
            if (phase != 7) {
                // Resource loading: sounds, sprite banks, texts
                if (tickCount == 0) {
                    g2.setColor(-1);
                    g2.fillRect(0, 0, 132, 176);
                }
                frameDelay = 0L;
                // Total progress steps: one per piece of the current sound, sprite bank and text
                // set, plus one for each stage.
                int totalSteps = 1 + soundPlayer.getCurrentPieceCount() + 1 + spriteStepCount() + 1 + textStepCount();
                if ((phase & 1) == 0 && soundPlayer.loadNextPiece()) {
                    phase |= 1;
                } else if ((phase & 2) == 0 && loadSpriteStep()) {
                    phase |= 2;
                } else if ((phase & 4) == 0 && loadTextStep()) {
                    phase |= 4;
                }
                if (phase == 7) {
                    loadStep = totalSteps;
                    tickCount = -1;
                } else {
                    loadStep++;
                }
                drawProgressBar(0, 156, 132, 20, loadStep, totalSteps, 0, 0, g2);
            } else {
                if (wasHidden) {
                    g2.setColor(-1);
                    g2.fillRect(0, 0, 132, 176);
                    resetInput();
                    if (screen == 0) {
                        screen = 18;
                        nextScreen = 18;
                    } else {
                        resumed = 1;
                    }
                    tickCount = 0;
                }
                if (screen != 0) {
                    frameDelay = 40L;
                    if (tickCount == 0) {
                        setLanguage(languageSetting);
                        screenTicks = 0;
                        menuBuilt = 0;
                        transition = 0;
                        if (prevScreen == 2 || prevScreen == 0 || prevScreen == -1) {
                            animTicks = 0;
                            menuTop = 12;
                        }
                    }
                    // Screens 1, 2, 18 and 21 draw their own backdrops. All others share the
                    // animated background and a clip window inside the 10 px top margin and the
                    // status bar.
                    if (screen != 1 && screen != 2 && screen != 18 && screen != 21) {
                        animTicks++;
                        if (transition == 0) {
                            if (menuBuilt == 1 && (screenTicks == 10 || keysPressed != 0)) {
                                transition = 1;
                                keysPressed = 0;
                            }
                        } else if (transition == 2 && (screenTicks == 5 || keysPressed != 0)) {
                            screenTicks = 5;
                            keysPressed = 0;
                        }
                        if (rightLabel == null && leftLabel == null) {
                            setClipWindow(0, 0, 132, 176);
                        } else {
                            setClipWindow(0, 0, 132, 156);
                        }
                        drawSprite(66, 88, 196610, g2, g1);
                        g2.setClip(0, 10, 132, 146);
                        setClipWindow(0, 10, 132, 146);
                    } else {
                        setStatusText(null, null);
                    }
                    if (screen == 1) {  // Splash screens
                        if (splashIndex == 3) {
                            splashIndex = 0;
                            nextScreen = 2;
                            screen = 2;
                            fillColor = colorPalette[Math.abs(gameRandom.nextInt() % 9)];
                            leftIconId = 65550;
                            rightIconId = 65549;
                        } else if (screenTicks == 0 && transition == 0) {
                            setStatusText(null, null);
                            g2.setClip(0, 0, 132, 176);
                            g2.setColor(-1);
                            g2.fillRect(0, 0, 132, 176);
                            drawSprite(66, 88, 131072 + splashIndex, g2, g1);
                            if (131072 + splashIndex == 131074) {
                                drawText(getText(65537), g2, 66, 2, Graphics.TOP | Graphics.HCENTER,
                                        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 16, 132, 0, 0, 0);
                            }
                        } else if (screenTicks == 24) {
                            splashIndex++;
                            screenTicks = -1;
                        }
                    } else if (screen == 2) {  // Title screen
                        if (screenTicks == 0 && transition == 0) {
                            loadSettings();
                            setStatusText(getText(1), null);
                            g2.setClip(0, 0, 132, 176);
                            setClipWindow(0, 0, 132, 176);
                            drawSprite(66, 88, 196610, g2, g1);
                            drawSprite(66, 88, 196608, g2, g1);
                            if (resumed == 0) {
                                pendingMusic = 1;
                            }
                        }
                        if (pendingMusic == 1 && tickCount == 0) {
                            soundPlayer.resetState(0);
                            soundPlayer.playSound(0, 0, soundLevel, 1);
                            pendingMusic = 0;
                        }
                        if (keysPressed != 0) {
                            soundPlayer.setVolume(0, 0);
                            soundPlayer.stopSound(0);
                            if (prevScreen == 1) {
                                nextScreen = 11;
                            } else {
                                nextScreen = 3;
                            }
                        }
                    } else if (screen == 11) {  // Language selection
                        if (screenTicks == 0 && transition == 0) {
                            screenCursor[screen] = languageSetting;
                            loadLanguageNames();
                            for (int i = 0; i < 5; i++) {
                                stringArgs[i] = new StringBuffer().append(texts[0][i]);
                            }
                            if (prevScreen == 8) {
                                setStatusText(getText(3), getText(4));
                            } else {
                                setStatusText(getText(3), null);
                            }
                        }
                        if (transition == 2) {
                            setStatusText(null, null);
                        }
                        int choice = updateMenu(g2, getMenuItems(12), 0, 5, 1, true, true);
                        if (choice == -1 && prevScreen == 8) {
                            nextScreen = 8;
                        } else if ((choice & 0x80) == 0) {
                            languageSetting = (byte) (choice & 0x7f);
                            setLanguage(languageSetting);
                            if (prevScreen == 8) {
                                nextScreen = 8;
                            } else {
                                nextScreen = 12;
                            }
                            saveSettings();
                        }
                    } else if (screen == 12) {
                        if (screenTicks == 0) {
                            setStatusText(null, null);
                            setClipWindow(0, 0, 132, 176);
                        }
                        drawText(getText(65536), g2, 66, 80, Graphics.BASELINE | Graphics.HCENTER,
                                Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 32, 124, -1, 1, 0);
                        if (screenTicks == 24) {
                            nextScreen = 3;
                        }
                    } else if (screen == 3) {  // Main menu
                        if (screenTicks == 0 && transition == 0) {
                            setStatusText(getText(3), getText(4));
                            for (int i = 0; i < 3; i++) {
                                if (loadInitials(i) == 1) {
                                    for (int k = i * 3; k < 3 * (1 + i); k++) {
                                        savedInitials[k] = playerInitials[k - i * 3];
                                    }
                                }
                            }
                            loadSettings();
                        }
                        int choice = updateMenu(g2, getMenuItems(0), 0, getMenuItems(0).length, 1, true, true);
                        if (choice == -1) {
                            nextScreen = 2;
                        } else if (choice == 0) {
                            nextScreen = 13;
                        } else if (choice == 1) {
                            nextScreen = 6;
                        } else if (choice == 2) {
                            nextScreen = 8;
                        } else if (choice == 3) {
                            dialogId = 3;
                            nextScreen = 16;
                        }
                    } else if (screen == 13) {  // Save slot selection
                        if (screenTicks == 0 && transition == 0) {
                            setStatusText(getText(3), getText(4));
                            for (int i = 0; i < 3; i++) {
                                stringArgs[i] = new StringBuffer();
                                for (int k = 0; k < 3; k++) {
                                    stringArgs[i].append(savedInitials[i * 3 + k]);
                                }
                            }
                        }
                        int choice = updateMenu(g2, getMenuItems(12), 0, 3, 1, true, true);
                        if (choice == -1) {
                            nextScreen = 3;
                        } else if (0 <= choice && choice < 3) {
                            if (slotIndex != choice) {
                                levelIndex = 0;
                                slotIndex = choice;
                            }
                            loadProgress(slotIndex);
                            for (int i = 0; i < 3; i++) {
                                playerInitials[i] = stringArgs[slotIndex].charAt(i);
                            }
                            if (freshSlot == 0) {
                                dialogId = 4;
                                nextScreen = 16;
                            } else {
                                nextScreen = 17;
                            }
                        }
                    } else if (screen == 14) {  // Level completed
                        if (tickCount == 0) {
                            setStatusText(getText(3), null);
                        }
                        if (screenTicks == 0 && transition == 0 && resumed == 0) {
                            completedLevel = levelIndex;
                            finalLocked = 0;
                            levelUnlocked = 0;
                            levelLoaded = 0;
                            System.gc();
                            int stage = Math.abs(completedLevel % 3) + 1;
                            stringArgs[0] = new StringBuffer().append(getText(65547 + completedLevel / 3))
                                    .append(" ").append(stage);
                            stringArgs[1] = new StringBuffer().append(getText(65577));
                            if (selLevel == 5 && specialCount < 5) {
                                finalLocked = 1;
                            }
                            if (completedLevel == unlockedLevel && finalLocked == 0 || specialMask == 31 && specialFound == 1) {
                                unlockedLevel++;
                                if (levelIndex != 5) {
                                    levelIndex = unlockedLevel;
                                }
                                levelUnlocked = 1;
                            }
                            savedCoins = coins;
                            savedLives = lives;
                            saveProgress();
                        }
                        if (updateMenu(g2, getMenuItems(12), 0, 2, 1, false, false) == 0) {
                            dialogId = -1;
                            if (finalLocked == 1) {
                                dialogId = 1;
                                nextScreen = 20;
                            } else if (selLevel == 6) {
                                dialogId = 3;
                                nextScreen = 20;
                            } else if (levelUnlocked == 1) {
                                dialogId = 2;
                                nextScreen = 20;
                            } else {
                                nextScreen = 19;
                            }
                        }
                        drawSprite(itemPos[0] + itemSize[0] / 2, (156 + itemPos[3] + itemSize[3]) / 2, 65553 + completedLevel / 3, g2, g1);
                        if ((specialMask & 1 << completedLevel) != 0) {
                            drawSprite(61 + (itemPos[0] - itemHomePos[0]), (156 + itemPos[3] + itemSize[3] - 7) / 2, 65555, g2, g1);
                        }
                        drawScoreRow(itemPos[0] - itemHomePos[0], itemPos[3] - itemHomePos[3], itemPos[3] + itemSize[3] + 6, 138, 118, itemPos[3] + itemSize[3] + 6 + 1);
                    } else if (screen == 16) {  // Confirmation dialog
                        if (screenTicks == 0) {
                            setStatusText(getText(3), getText(4));
                            screenCursor[screen] = 0;
                            slideDir = 0;
                        }
                        int choice = updateMenu(g2, getMenuItems(dialogId), 0, 2, 1, true, true);
                        if (prevScreen == 3) {
                            if (choice == 1) {
                                midlet.state = 0;
                            } else if (choice == 0 || choice == -1) {
                                nextScreen = 3;
                            }
                        } else if (prevScreen == 13) {
                            if (choice == -1) {
                                nextScreen = 13;
                            }
                            if (choice == 0) {
                                nextScreen = 19;
                            } else if (choice == 1) {
                                nextScreen = 17;
                            }
                        }
                    } else if (screen == 17) {  // Initials entry
                        if (screenTicks == 0 && transition == 0) {
                            setStatusText(getText(3), getText(4));
                        }
                        int result = updateNameEntry(playerInitials, 3);
                        if (result == 1) {
                            for (int i = 0; i < 3; i++) {
                                playerInitials[i] = textInput.charAt(i);
                                savedInitials[i + slotIndex * 3] = textInput.charAt(i);
                            }
                            savedLives = 3;
                            unlockedLevel = 0;
                            levelIndex = 0;
                            freshSlot = 0;
                            specialCount = 0;
                            specialMask = 0;
                            savedCoins = 0;
                            saveProgress();
                            nextScreen = 19;
                        } else if (result == -1) {
                            nextScreen = 13;
                        } else if ((result & 0x80) == 0) {
                            slideDir = 1;
                            stringArgs[0] = textInput;
                            buildItem(g2, 65582, 0, 78, 1, 122);
                            menuBuilt = 1;
                        }
                        drawItem(0, false, false);
                        if (transition == 1 && (screenTicks & 2) == 2) {
                            int width = currentFont.stringWidth(textInput.toString());
                            int subWidth = currentFont.stringWidth(textInput.toString().substring(0, textCursor));
                            int x = (itemSize[0] - width >> 1) + itemHomePos[0] + subWidth - 1;
                            g2.setColor(-1);
                            g2.drawRect(x, 78, currentFont.stringWidth(textInput.toString().substring(textCursor, textCursor + 1)) + 2,
                                    itemSize[1] - 2);
                        }
                    } else if (screen == 18) {  // In-game pause, level message or game over
                        if (screenTicks == 0 && transition == 0) {
                            setStatusText(getText(3), null);
                            cursor = 0;
                            if (levelLoaded == 1) {
                                drawLevel();
                            }
                        }
                        // Screen 18 covers three cases: a level message (pendingMessage > 0,
                        // dismissed with any key), the pause menu (resume or quit) and the
                        // game-over popup.
                        if (gameOver == 0) {
                            if (pendingMessage != 0) {
                                if (screenTicks == 0 && transition == 0) {
                                    transition = 1;
                                    // Level messages are texts of set 3, indexed by message
                                    // number minus 1.
                                    buildItem(g2, 196608 + (pendingMessage - 1), 0, 88, 1, 122);
                                }
                                drawItem(0, false, false);
                                if (keysPressed != 0) {
                                    transition = 2;
                                    pendingMessage = 0;
                                    resetInput();
                                    nextScreen = 0;
                                    screen = 0;
                                }
                            } else {
                                int choice = updatePopup(g2, getMenuItems(10));
                                if (choice == 0) {
                                    setStatusText(getText(0), null);
                                    resetInput();
                                    nextScreen = 0;
                                    screen = 0;
                                } else if (choice == 1) {
                                    levelLoaded = 0;
                                    unloadLevel();
                                    nextScreen = 19;
                                    screen = 19;
                                }
                            }
                        } else if (updatePopup(g2, getMenuItems(11)) == 0) {
                            unloadLevel();
                            savedLives = 3;
                            savedCoins = 0;
                            nextScreen = 19;
                            screen = 19;
                        }
                    } else if (screen == 19) {  // Level selection
                        boolean lockLevel = false;
                        if (screenTicks == 0 && transition == 0) {
                            setStatusText(getText(3), getText(4));
                            cursor = levelIndex;
                            menuBuilt = 1;
                            levelLoaded = 0;
                        }
                        if (transition == 1) {
                            if ((keysPressed & 0x80) != 0) {
                                nextScreen = 13;
                            } else if ((keysPressed & 1) != 0) {
                                cursor--;
                            } else if ((keysPressed & 2) != 0) {
                                cursor++;
                            } else if ((keysPressed & 0x10) != 0) {
                                if (cursor <= unlockedLevel) {
                                    levelIndex = (byte) cursor;
                                    selLevel = levelIndex;
                                    selLevel++;
                                    nextScreen = 0;
                                } else {
                                    levelIndex = (byte) cursor;
                                    dialogId = 0;
                                    if (cursor + 1 == 6 && specialCount < 5 && unlockedLevel == 4) {
                                        dialogId++;
                                    }
                                    nextScreen = 20;
                                }
                            }
                            if (cursor < 0) {
                                cursor = 5;
                            } else if (cursor == 6) {
                                cursor = 0;
                            }
                        }
                        if (cursor > unlockedLevel) { lockLevel = true; }
                        if (transition != 2) {
                            int page = -1;
                            for (int i = 0; i < 6; i++) {
                                if (i % 3 == 0) {
                                    page++;
                                }
                                if (cursor == i) {
                                    break;
                                }
                            }
                            if (screenTicks == 0 && transition == 0 || prevCursor != cursor) {
                                int stage = Math.abs(cursor % 3) + 1;
                                stringArgs[0] = new StringBuffer().append(stage);
                                buildItem(g2, 65549 + page, 0, menuTop, 1, 122);
                            }
                            drawItem(0, false, false);
                            drawSprite(itemPos[0] - 13 + (animTicks & 3), itemPos[1] + itemImages[0].getHeight() / 2 + scrollOffset, 65552, g2, g1);
                            drawSprite(itemPos[0] + itemImages[0].getWidth() + 13 - (animTicks & 3), itemPos[1] + itemImages[0].getHeight() / 2 + scrollOffset,
                                    65551, g2, g1);
                            drawSprite(66 + (itemPos[0] - itemHomePos[0]), (156 + itemPos[1] + itemImages[0].getHeight()) / 2, 65553 + page, g2, g1);
                            if ((specialMask & 1 << cursor) != 0) {
                                drawSprite(61 + (itemPos[0] - itemHomePos[0]), (156 + itemPos[1] + itemImages[0].getHeight() - 7) / 2, 65555, g2, g1);
                            }
                            if (lockLevel) {
                                // Hatch the picture of a locked level
                                int sx = 51;
                                int sy = (156 - (itemPos[1] + itemImages[0].getHeight())) / 2 + itemPos[1] + itemImages[0].getHeight() - 16;
                                g2.setColor(0);
                                for (int i = 3; i < spriteWidth(65553 + page); i += 2) {
                                    g2.drawLine(sx + i + (itemPos[0] - itemHomePos[0]), sy, sx + i + (itemPos[0] - itemHomePos[0]),
                                            sy - 1 + 33 + (itemPos[1] - itemHomePos[1]));
                                }
                            }
                            drawScoreRow(itemPos[0] - itemHomePos[0], itemPos[1] - itemHomePos[1], itemPos[1] + itemImages[0].getHeight() + 6, 138, 118,
                                    itemPos[1] + itemImages[0].getHeight() + 6 + 1);
                        }
                    } else if (screen == 20) {  // Message dialog
                        if (screenTicks == 0 && transition == 0) {
                            setStatusText(getText(3), null);
                        }
                        if (updateMenu(g2, getMenuItems(5), dialogId, 1, 1, false, true) == 0) {
                            if (dialogId == 3) {
                                nextScreen = 21;
                            } else {
                                nextScreen = 19;
                            }
                        }
                    } else if (screen == 21) {  // Game completed
                        if (screenTicks == 0 && transition == 0) {
                            setStatusText(getText(3), null);
                            g2.setClip(0, 0, 132, 176);
                            setClipWindow(0, 0, 132, 176);
                            drawSprite(66, 88, 196610, g2, g1);
                            drawSprite(66, 88, 196609, g2, g1);
                        }
                        if ((keysPressed & 0x10) != 0) {
                            nextScreen = 2;
                        }
                    } else if (screen == 8) {  // Options
                        if (screenTicks == 0 && transition == 0) {
                            setStatusText(getText(3), getText(4));
                        }
                        int choice = updateMenu(g2, getMenuItems(2), 0, getMenuItems(2).length, 1, true, true);
                        if (choice == -1) {
                            nextScreen = 3;
                        } else if (choice == 0) {
                            nextScreen = 11;
                        } else if (choice == 1) {
                            nextScreen = 10;
                        } else if (choice == 2) {
                            nextScreen = 4;
                        }
                    } else if (screen == 6) {  // Help topics
                        if (screenTicks == 0 && transition == 0) {
                            setStatusText(getText(3), getText(4));
                        }
                        int choice = updateMenu(g2, getMenuItems(1), 0, getMenuItems(1).length, 1, true, true);
                        if (choice == -1) {
                            nextScreen = 3;
                        } else if ((choice & 0x80) == 0) {
                            helpPage = 6 + (choice & 0x7f);
                            nextScreen = 7;
                        }
                    } else if (screen == 10) {  // Sound setting
                        if (screenTicks == 0 && transition == 0) {
                            setStatusText(getText(3), getText(4));
                            screenCursor[10] = soundLevel;
                        }
                        int choice = updateMenu(g2, getMenuItems(9), 0, getMenuItems(9).length, 1, true, true);
                        if (choice == -1) {
                            nextScreen = 8;
                        } else if ((choice & 0x80) == 0) {
                            soundLevel = cursor;
                            nextScreen = 8;
                            saveSettings();
                        }
                    } else if (screen == 7 || screen == 4) {  // Text pages
                        if (screenTicks == 0 && transition == 0) {
                            if (screen == 4) {
                                helpPage = 8;
                            }
                            setStatusText(getText(4), null);
                        }
                        screenCursor[screen] = -1;
                        if (updateMenu(g2, getMenuItems(helpPage), 0, 1, 1, true, true) == -1) {
                            if (screen == 4) {
                                nextScreen = 8;
                            } else {
                                nextScreen = 6;
                            }
                        }
                    }
                    if (screen != 1 && screen != 2 && transition == 2) {
                        scrollOffset >>= 1;
                        if (screenTicks == 5) {
                            scrollOffset = 0;
                            menuBuilt = 0;
                            prevScreen = screen;
                            screen = nextScreen;
                            screenTicks = 0;
                            transition = 0;
                            itemCount = 0;
                            slideDir = gameRandom.nextInt() % 4;
                            if (slideDir < 0) {
                                slideDir = -slideDir;
                            }
                        }
                    }
                    if ((rightLabel != null || leftLabel != null) && screenTicks == 0) {
                        g2.setColor(-1);
                        g2.setClip(0, 156, 132, 176);
                        g2.fillRect(0, 156, 132, 20);
                        g2.setColor(0);
                        currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        g2.setFont(currentFont);
                        if (rightLabel != null) {
                            g2.drawString(rightLabel.toString(), 130, 158, Graphics.TOP | Graphics.RIGHT);
                        }
                        if (leftLabel != null) {
                            g2.drawString(leftLabel.toString(), 2, 158, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    screenTicks++;
                    resumed = 0;
                    if (screen == 0) {
                        g2.setClip(0, 0, 132, 176);
                        setClipWindow(0, 0, 132, 176);
                        soundPlayer.stopSound(0);
                        setStatusText(null, null);
                        releaseItems();
                        if (prevScreen != 5) {
                            lastScreen = 0;
                            tickCount = -1;
                        }
                    } else if (nextScreen != screen) {
                        if (screen != 2) {
                            screenCursor[screen] = cursor;
                            if (transition != 2) {
                                transition = 2;
                                screenTicks = 0;
                            }
                        } else {
                            menuBuilt = 0;
                            screen = nextScreen;
                            screenTicks = 0;
                            transition = 0;
                            itemCount = 0;
                            slideDir = gameRandom.nextInt() % 4;
                            if (slideDir < 0) {
                                slideDir = -slideDir;
                            }
                        }
                    } else if (cursor != prevCursor) {
                        prevCursor = cursor;
                    }
                } else {
                    if (levelLoaded == 0) {  // Level loading
                        int progress = 0;
                        if (selLevel == 1) {
                            progress = loadLevelStep(new StringBuffer("D6"), new StringBuffer("D5"), 0, new StringBuffer("D3"), 0);
                        } else if (selLevel == 2) {
                            progress = loadLevelStep(new StringBuffer("D6"), new StringBuffer("D8"), 0, new StringBuffer("D3"), 0);
                        } else if (selLevel == 3) {
                            progress = loadLevelStep(new StringBuffer("D6"), new StringBuffer("D10"), 0, new StringBuffer("D3"), 0);
                        } else if (selLevel == 4) {
                            progress = loadLevelStep(new StringBuffer("D14"), new StringBuffer("D13"), 0, new StringBuffer("D11"), 0);
                        } else if (selLevel == 5) {
                            progress = loadLevelStep(new StringBuffer("D14"), new StringBuffer("D16"), 0, new StringBuffer("D11"), 0);
                        } else if (selLevel == 6) {
                            progress = loadLevelStep(new StringBuffer("D14"), new StringBuffer("D18"), 0, new StringBuffer("D11"), 0);
                        }
                        if (progress == 100) {
                            if (selLevel < 4) { loadBackground(new StringBuffer("D1")); }
                            else { loadBackground(new StringBuffer("D2")); }
                            setClipWindow(0, 0, 132, 176);
                            loadLevelData();
                            initLevel();
                            snapCamera(layerWidth >> 1, actorPos[1]);
                            refreshLayer();
                            levelLoaded = 1;
                            tickCount = -1;
                        }
                        drawProgressBar(0, 156, 132, 20, progress, 100, 0, -16711936, g2);
                        inputLocked = 0;
                    } else {
                        if (inputLocked == 0) {
                            if ((keysPressed & 0x80) != 0) { screen = 18; nextScreen = 18; }
                            if ((tickCount & 1) == 0) { companionSpeed = 1; }
                            else { companionSpeed = 2; }
                            if (companionFlags == 5) {
                                companionSpeed = 0;
                                companionFrame = 3;
                            }
                            if ((playerState & 0x20) != 0) {
                                handleInput();
                            }
                            collectNearby();
                            updatePlayer();
                            drawLevel();
                        } else if ((keysPressed & 0x80) != 0) {
                            screen = 18;
                            nextScreen = 18;
                        }
                        if (playerFlags + companionFlags == 10) {
                            companionFlags = 0;
                            playerFlags = 0;
                            unloadLevel();
                            nextScreen = 14;
                            screen = 14;
                        }
                    }
                    frameDelay = 100L;
                }
                wasHidden = false;
            }
            g2 = null;
            g1 = null;
            frameDrawn = true;
        }
    }
}
