/*
 * Plays each level through Phone, which paints GameView frame by frame into an image, and checks
 * the outcome both in the view's fields and in pixels of that image. Each test boots a fresh
 * emulated phone before it runs and closes it after; reboot does both mid-test, so a later part
 * starts again from the title. The helpers find objects by type in the flat objData array, read
 * their hidden bit, cut the object list short, or idle with no key held until a condition holds,
 * while Phone.playUntil drives the player right with attacks and jumps. Tests often set view
 * fields directly, such as coins, lives or positions, to reach a case quickly.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The six levels, played in MicroEmulator from the level select. */
public class LevelTest {
    /**
     * Expected 24-bit RGB values of pixels read through Phone.pixel, which masks off the alpha
     * byte, so each must match the painted colour exactly.
     */
    private static final int DIGIT = 0x1E1E1E;
    private static final int PLAYER_MARKER = 0x00A000;
    private static final int COMPANION = 0xE678AA;
    private static final int LOADER_BAR = 0x00FF00;

    private Phone phone;
    private GameView view;

    @Before
    public void boot() throws Exception {
        phone = new Phone();
        view = phone.view;
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    /**
     * Close comes first because Phone.close waits for the game and sound threads to end, so the
     * new boot's MIDlet is not the one being destroyed.
     */
    private void reboot() throws Exception {
        phone.close();
        boot();
    }

    /** The index of the level's first object of the type. */
    private int find(int type) {
        // Objects take eight entries apiece, so object k's type sits at k * 8 + 2, and the first
        // match in list order wins; tests that read k + 1 or k + 2 rely on related objects
        // following each other in the list.
        for (int k = 0; k < view.objCount; k++) {
            if (view.objData[k * 8 + 2] == type) {
                return k;
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    private boolean hidden(int k) {
        // Bit 0 of entry 3 is what the tests read as a box, chest or block having been opened or
        // broken.
        return (view.objData[k * 8 + 3] & 1) != 0;
    }

    /** Drops the level's objects after object k, which then ends the object list. */
    private void endObjectsAt(int k) {
        // All four arrays are trimmed to k + 1 objects so that object k is the last one the view
        // sees; for example, k = 9 leaves objCount at 10 and objData 80 entries long.
        view.objCount = (short) (k + 1);
        view.objData = Arrays.copyOf(view.objData, 8 * (k + 1));
        view.objX = Arrays.copyOf(view.objX, k + 1);
        view.objY = Arrays.copyOf(view.objY, k + 1);
    }

    /** Frames with no key held, until the condition holds. */
    private void idleUntil(BooleanSupplier done) {
        // Capped at 1000 frames, so a condition that never comes fails at the assert instead of
        // hanging the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            phone.frame();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aLevelLoadsCountsDownAndThePlayerWalksJumpsAndAttacksWhileTheCompanionWalks() throws Exception {
        // Key 6 moves the cursor from the first level to the second, which toLevelSelect(1) has
        // opened, and key 5 starts it.
        phone.toLevelSelect(1);
        phone.press(54);
        phone.press(53);
        phone.until(0);
        boolean bar = false;
        while (view.levelLoaded == 0) {
            phone.frame();
            // The bar is sampled on every loading frame, since it may show for only a few of them.
            bar |= phone.pixel(60, 166) == LOADER_BAR;
        }
        assertTrue(bar);
        int countdown = 0;
        int companionX = view.actorPos[2];
        // Bit 0x20 of playerState is the bit startLevel also waits for; until it is set, the digit
        // pixel is counted and the companion must not move. At least 12 counted frames show that a
        // countdown was drawn.
        while ((view.playerState & 0x20) == 0) {
            phone.frame();
            countdown += phone.pixel(67, 67) == DIGIT ? 1 : 0;
        }
        assertTrue(countdown >= 12);
        assertEquals(companionX, view.actorPos[2]);

        // Five frames on key 6 move the player 15 px, 3 px a frame; two frames on key 4 then move
        // it back 6 px, leaving x + 9. Releasing and painting one more frame confirms that no step
        // follows the release.
        int x = view.actorPos[0];
        view.keyPressed(54);
        phone.frames(5);
        view.keyReleased(54);
        phone.frame();
        assertEquals(x + 15, view.actorPos[0]);
        view.keyPressed(52);
        phone.frames(2);
        view.keyReleased(52);
        phone.frame();
        assertEquals(x + 9, view.actorPos[0]);

        // Holding 2 for two frames lifts the player more than 10 px, and a second press in the air
        // sets jumpStage to 3. Idling until the airborne bit clears and the player is on the
        // ground, plus three frames, brings it back to the starting height.
        int y = view.actorPos[1];
        view.keyPressed(50);
        phone.frames(2);
        view.keyReleased(50);
        phone.frame();
        assertTrue(view.actorPos[1] < y - 10);
        view.keyPressed(50);
        phone.frame();
        view.keyReleased(50);
        assertEquals(3, view.jumpStage);
        idleUntil(() -> (view.playerState & 1) == 0 && view.onGround == 1);
        phone.frames(3);
        assertEquals(y, view.actorPos[1]);

        x = view.actorPos[0];
        // Key 3 moves the player up and right at once; after landing, key 5 sets playerAnim 5, and
        // by then the companion has left its starting x.
        view.keyPressed(51);
        phone.frames(3);
        view.keyReleased(51);
        assertTrue(view.actorPos[1] < y && view.actorPos[0] > x);
        idleUntil(() -> view.onGround == 1);
        view.keyPressed(53);
        phone.frame();
        view.keyReleased(53);
        assertEquals(5, view.playerAnim);
        assertTrue(view.actorPos[2] > companionX);

        // Past x 200 the map has scrolled to keep the player about 66 px from its left edge,
        // within 3 px. One more painted frame brings the HUD up to date: markers on row 2 at 39
        // plus actorPos[4] and actorPos[5], and digits near the top-left and bottom-left corners.
        phone.playUntil(() -> view.actorPos[0] > 200, 200);
        assertEquals(view.actorPos[0] - 66, view.mapX, 3);
        phone.frame();
        assertEquals(PLAYER_MARKER, phone.pixel(39 + view.actorPos[4] + 2, 2));
        assertEquals(COMPANION, phone.pixel(39 + view.actorPos[5], 2));
        assertEquals(DIGIT, phone.pixel(17, 5));
        assertEquals(DIGIT, phone.pixel(13, 161));
    }

    @Test
    public void coinsBoxesChestsAndTheSpecialItemAreCounted() throws Exception {
        phone.toLevelSelect(0);
        phone.startLevel(1);
        // Coins are set to 49 once the first coin is picked up, so the next coin rolls the count
        // over to 0 and lives go from 3 to 4. A box, type 34, then adds a fifth life, and a chest,
        // type 35, adds 10 coins.
        phone.playUntil(() -> view.coins == 1, 300);
        view.coins = 49;
        phone.playUntil(() -> view.coins == 0, 300);
        assertEquals(4, view.lives);
        int box = find(34);
        phone.playUntil(() -> hidden(box), 600);
        assertEquals(5, view.lives);
        int coins = view.coins;
        int chest = find(35);
        phone.playUntil(() -> hidden(chest), 300);
        assertEquals(coins + 10, view.coins);
        // The special item raises specialCount to 1 and sets bit 0 of specialMask on this first
        // level.
        phone.playUntil(() -> view.specialFound == 1, 600);
        assertEquals(1, view.specialCount);
        assertEquals(1, view.specialMask);
    }

    @Test
    public void aHeldSwitchLiftsTheGateAndCalmsTheSpikesUntilItIsLeft() throws Exception {
        phone.toLevelSelect(5);
        phone.startLevel(6);
        // Type 26 is the gate and type 28 its switch. Entry 5 of the gate reaches -32 while
        // playUntil waits on the switch. Once the player is 40 px past the switch and idles, the
        // gate falls back to 0.
        int gate = find(26);
        int gateSwitch = find(28);
        phone.playUntil(() -> view.objData[gate * 8 + 5] == -32, 300);
        phone.playUntil(() -> view.actorPos[0] > view.objX[gateSwitch] + 40, 600);
        idleUntil(() -> view.objData[gate * 8 + 5] == 0);
        int spikes = find(24);
        // Entry 0 of both spikes of the pair must reach 12 and then 0, while companionAnim stays
        // 0, the value it leaves after a death has set it to 1.
        phone.playUntil(() -> view.objData[spikes * 8] == 12 && view.objData[(spikes + 1) * 8] == 12, 900);
        phone.playUntil(() -> view.objData[spikes * 8] == 0, 900);
        assertEquals(0, view.companionAnim);
    }

    @Test
    public void platformsCarryTheCompanionAcrossItsPits() throws Exception {
        phone.toLevelSelect(4);
        phone.startLevel(5);
        final List<Integer> ridden = new ArrayList<Integer>();
        phone.playUntil(() -> {
            // actorPos[3] is recorded on each frame where hits[10] is 22; the companion must have
            // passed both 176 and 160 on its way past x 540.
            if (view.hits[10] == 22) {
                ridden.add(view.actorPos[3]);
            }
            return view.actorPos[2] > 540;
        }, 1500);
        assertEquals(0, view.companionAnim);
        assertTrue(ridden.contains(176) && ridden.contains(160));
    }

    @Test
    public void aSwitchRaisesTheUpPlatformIntoTheCompanionsPathAndItStopsThere() throws Exception {
        phone.toLevelSelect(2);
        phone.startLevel(3);
        int lift = find(27);
        // Type 27 is the lift, and its entry 4 starts at 1 before the switch is touched.
        assertEquals(1, view.objData[lift * 8 + 4]);
        phone.playUntil(() -> view.actorPos[2] > view.objX[lift] + 40, 600);
        // It rises 1 or 2 px a frame, so it stops at -16 or one step past.
        assertTrue(view.objData[lift * 8 + 5] == -16 || view.objData[lift * 8 + 5] == -17);
        assertEquals(0, view.companionAnim);
        // Lives still at 3 show that the companion crossed without dying.
        assertEquals(3, view.lives);
    }

    @Test
    public void aPlateBreaksItsBlockAndABridgeTriggerBuildsItsBridge() throws Exception {
        phone.toLevelSelect(1);
        phone.startLevel(2);
        // The bridge is type 12 and the block type 3. The first and third objects of the bridge
        // run both reach 2 in entry 0, and the third has type 13.
        int bridge = find(12);
        int block = find(3);
        phone.playUntil(() -> view.objData[bridge * 8] == 2 && view.objData[(bridge + 2) * 8] == 2, 300);
        assertEquals(13, view.objData[(bridge + 2) * 8 + 2]);
        phone.playUntil(() -> hidden(block), 300);
        // The companion must get 20 px past the broken block with companionAnim 0 and lives
        // unchanged.
        phone.playUntil(() -> view.actorPos[2] > view.objX[block] + 20, 900);
        assertEquals(0, view.companionAnim);
        assertEquals(3, view.lives);
    }

    @Test
    public void aBlockOrASpikeRunThatEndsTheObjectListWorksAsAnywhereElse() throws Exception {
        phone.toLevelSelect(5);
        phone.startLevel(6);
        // Level 6's block is made the last object, and later the second spike of its pair; each
        // must behave as it does in the full list.
        int block = find(3);
        endObjectsAt(block);
        phone.playUntil(() -> hidden(block), 600);
        phone.playUntil(() -> view.actorPos[2] > view.objX[block] + 20, 300);
        assertEquals(0, view.companionAnim);

        // Key # pauses, 8 moves to the popup's second item and 5 quits to the level select, as the
        // pause test shows; the level then restarts with its full object list before the spikes
        // are cut.
        phone.press(35);
        phone.frames(3);
        phone.press(56);
        phone.press(53);
        phone.until(19);
        phone.startLevel(6);
        int spikes = find(24);
        endObjectsAt(spikes + 1);
        phone.playUntil(() -> view.objData[spikes * 8] == 12 && view.objData[(spikes + 1) * 8] == 12, 900);
        phone.playUntil(() -> view.objData[spikes * 8] == 0, 900);
    }

    @Test
    public void aTileNumberedFrom128OnKeepsItsCollisionType() {
        // A one-block map is built by hand, with tile 200 in cell 5, the only cell whose attribute
        // is 1. Tile 200 is negative as a signed byte, so tileAt(12, 12) returns 1 only if it
        // lands on cell 5 and takes the tile number as unsigned.
        view.mapBlockColumns = 1;
        view.mapBlocks = new byte[1];
        view.mapBlockCells = new byte[16];
        view.mapBlockCells[5] = (byte) 200;
        view.tileAttributes = new byte[201];
        view.tileAttributes[200] = 1;
        assertEquals(1, view.tileAt(12, 12));
    }

    @Test
    public void gatesSpikesAndDeadlyBlocksKillTheCompanion() throws Exception {
        // Left idle, the companion dies within 12 px of the gate in level 6, which costs a life,
        // and at the first spikes in level 1. In level 2, moved to 30 px before the block, it dies
        // there and the block is hidden five frames later.
        phone.toLevelSelect(5);
        phone.startLevel(6);
        idleUntil(() -> view.companionAnim == 1);
        assertEquals(view.objX[find(26)], view.actorPos[2], 12);
        assertEquals(2, view.lives);

        reboot();
        phone.toLevelSelect(0);
        phone.startLevel(1);
        idleUntil(() -> view.companionAnim == 1);
        assertEquals(view.objX[find(24)], view.actorPos[2], 12);

        reboot();
        phone.toLevelSelect(1);
        phone.startLevel(2);
        int block = find(3);
        view.actorPos[2] = view.objX[block] - 30;
        idleUntil(() -> view.companionAnim == 1);
        phone.frames(5);
        assertTrue(hidden(block));
    }

    @Test
    public void aDeathCostsALifeAndBothRestartAtTheCheckpointUntilTheGameIsOver() throws Exception {
        // Lives fall from 3 to 2, and both restart at the level start, the player at 24 and the
        // companion at 12. After checkpoint 2, a player dropped to y 178 dies (playerAnim 6), and
        // both restart at 404 and 396.
        phone.toLevelSelect(0);
        phone.startLevel(1);
        idleUntil(() -> view.companionAnim == 1);
        idleUntil(() -> view.companionAnim == 0);
        assertEquals(2, view.lives);
        assertEquals(24, view.actorPos[0]);
        assertEquals(12, view.actorPos[2]);

        phone.playUntil(() -> view.checkpoint == 2, 900);
        view.actorPos[1] = 178;
        idleUntil(() -> view.playerAnim == 6);
        idleUntil(() -> view.playerAnim != 6);
        assertEquals(1, view.lives);
        assertEquals(404, view.actorPos[0]);
        assertEquals(396, view.actorPos[2]);

        // With no lives left, the next death opens popup screen 18 with gameOver set. Confirming
        // it leads to the level select with savedLives back at 3, and a restarted level starts
        // with 3 lives.
        view.lives = 0;
        view.actorPos[1] = 178;
        idleUntil(() -> view.screen == 18);
        assertEquals(1, view.gameOver);
        phone.frame();
        phone.press(53);
        phone.until(19);
        assertEquals(3, view.savedLives);
        phone.startLevel(1);
        assertEquals(3, view.lives);
    }

    private List<Integer> messagesOfLevelOne() {
        // Records each distinct pendingMessage while popup screen 18 is up, until completion
        // screen 14. It confirms that screen, and also dialog screen 20 if it follows, then waits
        // for the level select.
        final List<Integer> seen = new ArrayList<Integer>();
        phone.startLevel(1);
        phone.playUntil(() -> {
            if (view.screen == 18 && view.pendingMessage != 0 && !seen.contains((int) view.pendingMessage)) {
                seen.add((int) view.pendingMessage);
            }
            return view.screen == 14;
        }, 3000);
        phone.ready();
        phone.press(53);
        while (view.screen == 14) {
            phone.frame();
        }
        if (view.screen == 20) {
            phone.ready();
            phone.press(53);
        }
        phone.until(19);
        return seen;
    }

    @Test
    public void levelOneMessagesOpenOnTheirTriggersAndTheStarHintStopsOnceTheStarIsFound() throws Exception {
        phone.toLevelSelect(0);
        // Message 5, whose text is id 196608 + 4, is the star hint; the first run finds the star,
        // so the second run shows only messages 1 to 4.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), messagesOfLevelOne());
        assertEquals("A star hides in this level. Find it!", phone.text(196608 + 4));
        assertEquals(Arrays.asList(1, 2, 3, 4), messagesOfLevelOne());
    }

    @Test
    public void hashPausesAndThePopupResumesOrQuitsToTheLevelSelect() throws Exception {
        phone.toLevelSelect(0);
        phone.startLevel(1);
        // Pausing and resuming must leave the player where it was, checked three frames after the
        // resume.
        int x = view.actorPos[0];
        phone.press(35);
        assertEquals(18, view.screen);
        assertEquals("Resume", phone.text(view.getMenuItems(10)[0]));
        phone.frames(3);
        phone.press(53);
        assertEquals(0, view.screen);
        phone.frames(3);
        assertEquals(x, view.actorPos[0]);
        phone.press(35);
        phone.frames(3);
        phone.press(56);
        phone.press(53);
        phone.until(19);
    }

    private void completeLevel(int level, int message) throws Exception {
        // Screen 14 names the level's group and number; level 4, for example, gives groups[(4 - 1)
        // / 3] = "Mountain" and (4 - 1) % 3 + 1 = 1. Confirming it leads to dialog screen 20 with
        // the given dialogId.
        phone.startLevel(level);
        phone.playLevel(3000);
        phone.until(14);
        String[] groups = {"Meadow", "Mountain"};
        assertEquals(groups[(level - 1) / 3] + " " + ((level - 1) % 3 + 1), view.stringArgs[0].toString());
        assertEquals("Level complete!", view.stringArgs[1].toString());
        phone.ready();
        phone.press(53);
        phone.until(20);
        assertEquals(message, view.dialogId);
    }

    @Test
    public void finishingEachLevelSavesItOpensTheNextAndTheLastEndsTheGame() throws Exception {
        phone.toLevelSelect(0);
        // Each of levels 1 to 5 ends with dialog 2, stores the level number at byte 11 of record 1
        // in store S1 and leaves the cursor on the next level. With five stars, level 6 ends with
        // dialog 3, then screen 21, then the title.
        for (int level = 1; level <= 5; level++) {
            completeLevel(level, 2);
            RecordStore slot = RecordStore.openRecordStore("S1", false);
            assertEquals(level, slot.getRecord(1)[11]);
            slot.closeRecordStore();
            phone.ready();
            phone.press(53);
            phone.until(19);
            assertEquals(level, view.cursor);
        }
        assertEquals(5, view.specialCount);
        completeLevel(6, 3);
        phone.ready();
        phone.press(53);
        phone.until(21);
        phone.press(53);
        phone.until(2);
    }

    @Test
    public void finishingLevelFiveWithoutAllStarsLeavesTheLastLevelLocked() throws Exception {
        phone.toLevelSelect(4);
        // Without the stars, level 5 ends with dialog 1 and unlockedLevel stays 4, so moving onto
        // level 6 and choosing it brings dialog 1 again.
        completeLevel(5, 1);
        phone.ready();
        phone.press(53);
        phone.until(19);
        assertEquals(4, view.unlockedLevel);
        phone.ready();
        phone.press(54);
        phone.press(53);
        phone.until(20);
        assertEquals(1, view.dialogId);
    }
}
