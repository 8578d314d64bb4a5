/*
 * Walks the loader, the splashes, the title and each menu as a player would, through Phone's
 * frames and key presses. Screens are checked by number, and results by labels and texts from the
 * view, pixels of the painted image, record stores and the sound player. musicPlays polls the
 * sound player in real time, since music runs on its own thread rather than on painted frames.
 * Some tests start a second GameView on the same MIDlet as the next run, and it reads what the
 * first one saved.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The loader, the title and every menu screen, played in MicroEmulator as a player would. */
public class MenuTest {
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
     * Polls up to tries times, 20 ms apart, until the active player is STARTED; activeIndex -1 or
     * a null player count as silence.
     */
    private boolean musicPlays(int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            SoundPlayer sound = view.soundPlayer;
            if (sound.activeIndex != -1 && sound.players[sound.activeIndex] != null
                    && sound.players[sound.activeIndex].getState() == Player.STARTED) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void startFillsTheLoaderShowsThreeSplashesThenTheTitleWithItsMusic() throws Exception {
        // The emulator may paint the booted view's first frames before the Phone takes over, so the
        // loader is watched on a view built as GameMidlet builds it, which only this test paints.
        view = new GameView(phone.midlet);
        view.init();
        phone.view = view;
        // Phase 7 is the phase Phone.until also waits for; when it comes, the pixel at (127, 166)
        // must still be black.
        while (view.phase != 7) {
            phone.frame();
        }
        assertEquals(0x000000, phone.pixel(127, 166));
        int[] colours = new int[3];
        int captionPixels = 0;
        while (view.screen == 1) {
            phone.frame();
            // On each splash's first frame, when screenTicks is 1, the centre pixel is taken as
            // that splash's colour. On the third splash, the top 16 rows are scanned for pixels of
            // another colour, and more than 20 of them show that a caption is drawn.
            if (view.splashIndex < 3 && view.screenTicks == 1) {
                colours[view.splashIndex] = phone.pixel(66, 88);
                for (int x = 0; x < 132 && view.splashIndex == 2; x++) {
                    for (int y = 0; y < 16; y++) {
                        captionPixels += phone.pixel(x, y) != colours[2] ? 1 : 0;
                    }
                }
            }
        }
        assertNotEquals(colours[0], colours[1]);
        assertNotEquals(colours[1], colours[2]);
        assertTrue(captionPixels > 20);
        phone.until(2);
        assertEquals("Press any key", view.leftLabel.toString());
        assertTrue(musicPlays(300));
        view.soundPlayer.running = false;
    }

    @Test
    public void leavingTheTitleAsSoonAsItShowsStopsItsMusicEachTimeAndALevelStillOpens() {
        // Each of 20 rounds opens the title from the main menu with # and leaves it at once with
        // 5. No title tune collected so far may still be STARTED, and a level must load
        // afterwards.
        List<Player> tunes = new ArrayList<Player>();
        phone.toMainMenu(0);
        for (int i = 0; i < 20; i++) {
            phone.press(35);
            phone.until(2);
            tunes.add(view.soundPlayer.players[0]);
            phone.press(53);
            phone.until(3);
            for (Player tune : tunes) {
                assertNotEquals(Player.STARTED, tune.getState());
            }
            phone.ready();
        }
        phone.mainMenuToLevelSelect(0);
        phone.startLevel(1);
        assertEquals(1, view.levelLoaded);
        for (Player tune : tunes) {
            assertNotEquals(Player.STARTED, tune.getState());
        }
    }

    @Test
    public void theMusicIsFoundPastTheSoundTablesFirst128BytesAndItsPieceIsReadWhole() throws Exception {
        SoundPlayer sound = view.soundPlayer;
        // Byte 0 of this table is 200, which is above 127 and so negative as a Java byte; the
        // title music must still play, and the language screen must leave streams[0] null.
        byte[] table = new byte[202];
        table[0] = (byte) 200;
        table[200] = 1;
        sound.soundTable = table;
        phone.until(2);
        assertTrue(musicPlays(300));
        phone.press(53);
        phone.until(11);
        assertNull(sound.streams[0]);

        // offsets[1] gives the first piece's size, and that many bytes are read in full from
        // resource S0 to compare with what readPiece stores.
        int size = sound.offsets[1];
        byte[] piece = new byte[size];
        new DataInputStream(SoundPlayer.class.getResourceAsStream("S0")).readFully(piece);
        // A resource stream may give fewer bytes than asked for in one read.
        sound.readPiece(0, new ByteArrayInputStream(piece) {
            // Capping each read at 8 bytes makes readPiece keep reading until it has the whole
            // size.
            public synchronized int read(byte[] buffer, int offset, int length) {
                return super.read(buffer, offset, Math.min(length, 8));
            }
        }, size);
        byte[] read = new byte[size];
        // reset rewinds the stored stream, so the comparison starts from the piece's first byte.
        sound.streams[0].reset();
        sound.streams[0].read(read, 0, size);
        assertArrayEquals(piece, read);
    }

    @Test
    public void firstRunPicksTheLanguageWhichIsSavedAndUsedOnTheNextStart() throws Exception {
        phone.until(2);
        phone.press(53);
        phone.until(11);
        assertEquals("English", view.stringArgs[0].toString());
        assertEquals("Italiano", view.stringArgs[4].toString());
        // Item 1 picks the second language, which shows German on screen 12 and on the main menu,
        // and byte 6 of record 1 in S0 then holds 1.
        phone.choose(1);
        phone.until(12);
        assertEquals("Bring deinen Freund sicher heim!", phone.text(65536));
        phone.until(3);
        assertEquals("Wählen", view.leftLabel.toString());
        assertEquals("Spielen", phone.text(view.getMenuItems(0)[0]));
        RecordStore settings = RecordStore.openRecordStore("S0", false);
        assertEquals(1, settings.getRecord(1)[6]);
        settings.closeRecordStore();

        // A second GameView on the same MIDlet starts as on a new run and shows text 65537 in
        // German from the saved setting.
        GameView next = new GameView(phone.midlet);
        next.init();
        phone.view = next;
        phone.until(1);
        phone.frame();
        assertEquals("Zwei Freunde, ein Heimweg", phone.text(65537));
        next.soundPlayer.running = false;

        // Back on the first view, options (screen 8) and its first item reopen the language list
        // on screen 11; picking English returns to options labelled Select.
        phone.view = view;
        phone.choose(2);
        phone.until(8);
        phone.choose(0);
        phone.until(11);
        phone.choose(0);
        phone.until(8);
        assertEquals("Select", view.leftLabel.toString());
    }

    @Test
    public void mainMenuLeadsToSlotsHelpOptionsAndQuitAndHashGoesToTheTitle() {
        // Visits each main menu item: the slots on screen 13; help on screens 6 and 7, where
        // holding 8 for ten frames makes scrollOffset negative; options on 8 with its item 2 on
        // screen 4; quit's screen 16, whose first item goes back; and # to the title.
        phone.toMainMenu(0);
        phone.choose(0);
        phone.until(13);
        phone.ready();
        phone.press(35);
        phone.until(3);
        phone.choose(1);
        phone.until(6);
        phone.choose(1);
        phone.until(7);
        phone.ready();
        view.keyPressed(56);
        phone.frames(10);
        view.keyReleased(56);
        phone.frames(5);
        assertTrue(view.scrollOffset < 0);
        phone.press(35);
        phone.until(6);
        phone.ready();
        phone.press(35);
        phone.until(3);
        phone.choose(2);
        phone.until(8);
        phone.choose(2);
        phone.until(4);
        phone.ready();
        phone.press(53);
        phone.until(8);
        phone.ready();
        phone.press(35);
        phone.until(3);
        phone.choose(3);
        phone.until(16);
        phone.choose(0);
        phone.until(3);
        phone.ready();
        phone.press(35);
        phone.until(2);
    }

    @Test
    public void quitsOnlyOnYes() {
        phone.toMainMenu(0);
        phone.choose(3);
        phone.until(16);
        assertEquals("No, keep playing", phone.text(view.getMenuItems(3)[0]));
        // Item 1 of screen 16 sets the MIDlet's state to 0, the value Phone.close also sets to end
        // the game.
        phone.choose(1);
        assertEquals(0, phone.midlet.state);
    }

    @Test
    public void soundOffIsSavedAndKeepsTheTitleSilent() throws Exception {
        // Options item 1 opens screen 10, whose first item sets soundLevel to 0 and stores 0 at
        // byte 5 of S0's record; back on the title, no music may reach STARTED within 50 polls.
        phone.toMainMenu(0);
        phone.choose(2);
        phone.until(8);
        phone.choose(1);
        phone.until(10);
        phone.choose(0);
        phone.until(8);
        assertEquals(0, view.soundLevel);
        RecordStore settings = RecordStore.openRecordStore("S0", false);
        assertEquals(0, settings.getRecord(1)[5]);
        settings.closeRecordStore();
        phone.ready();
        phone.press(35);
        phone.until(3);
        phone.ready();
        phone.press(35);
        phone.until(2);
        phone.frames(3);
        assertTrue(!musicPlays(50));
    }

    @Test
    public void anEmptySlotTakesInitialsAndASavedOneAsksToContinue() throws Exception {
        phone.toMainMenu(0);
        phone.choose(0);
        phone.until(13);
        // Empty slots show AAA. On screen 17, keys 2 and 8 and the codes -2 and -3 edit textInput
        // from AAA to BUA and then ZTA, and * saves it: record 1 of S2 holds the letters at bytes
        // 4 to 6 and 3 at byte 7. Reopening the slot shows dialog 4.
        assertEquals("AAA", view.stringArgs[0].toString());
        assertEquals("AAA", view.stringArgs[2].toString());
        phone.choose(1);
        phone.until(17);
        phone.ready();
        phone.press(50);
        phone.press(50);
        phone.press(56);
        phone.press(56);
        assertEquals("BUA", view.textInput.toString());
        phone.press(-2);
        phone.press(-3);
        phone.press(-2);
        phone.press(-2);
        assertEquals("ZTA", view.textInput.toString());
        phone.press(42);
        phone.until(19);
        RecordStore slot = RecordStore.openRecordStore("S2", false);
        byte[] record = slot.getRecord(1);
        slot.closeRecordStore();
        assertEquals("ZTA", new String(record, 4, 3, "ISO-8859-1"));
        assertEquals(3, record[7]);
        phone.ready();
        phone.press(35);
        phone.until(13);
        assertEquals("ZTA", view.stringArgs[1].toString());
        phone.choose(1);
        phone.until(16);
        assertEquals(4, view.dialogId);
        phone.choose(0);
        phone.until(19);
    }

    @Test
    public void levelSelectStepsThroughSixLevelsAndAnswersALockedOneWithItsMessage() {
        phone.toMainMenu(0);
        phone.choose(0);
        phone.until(13);
        phone.choose(0);
        phone.until(17);
        phone.ready();
        phone.press(42);
        phone.until(19);
        // Twelve frames let the level select settle before the cursor and texts are read.
        phone.frames(12);
        assertEquals(0, view.cursor);
        assertEquals("Meadow &1", phone.text(65549));
        assertEquals("1", view.stringArgs[0].toString());
        // A point midway between row 156 and the picture's bottom; a picture whose top is at 60
        // and whose height is 40 gives (156 + 100) / 2 = 128.
        int pictureY = (156 + view.itemPos[1] + view.itemImages[0].getHeight()) / 2;
        int open = phone.pixel(56, pictureY);
        phone.press(54);
        phone.frame();
        assertEquals(1, view.cursor);
        assertEquals("2", view.stringArgs[0].toString());
        // The first level's pixel there is non-zero and level 2's is 0. Two presses of 4 then take
        // the cursor from 1 to 0 and round to 5, and choosing that locked level shows dialog 0.
        assertNotEquals(0, open);
        assertEquals(0, phone.pixel(56, pictureY));
        phone.press(52);
        phone.press(52);
        phone.frame();
        assertEquals(5, view.cursor);
        assertEquals("Mountain", phone.text(65548));
        phone.press(53);
        phone.until(20);
        assertEquals(0, view.dialogId);
        phone.ready();
        phone.press(53);
        phone.until(19);
    }

    private boolean hatched() {
        // The picture may be mid-slide, so the sample point moves by the picture's offset from its
        // resting x; a black pixel there counts as hatched.
        int shift = view.itemPos[0] - view.itemHomePos[0];
        int y = (156 + view.itemPos[1] + view.itemImages[0].getHeight()) / 2;
        return phone.pixel(56 + shift, y) == 0;
    }

    @Test
    public void theLevelSelectHatchesTheLevelThatTheFrameShows() {
        phone.toMainMenu(0);
        phone.choose(0);
        phone.until(13);
        phone.choose(2);
        phone.until(17);
        phone.ready();
        phone.press(42);
        while (view.screen != 19) {
            phone.frame();
        }
        // This slot opens with the cursor on 2, and the next frame brings it to 0. Level 0 is not
        // hatched, level 1 is, and level 0 again is not.
        assertEquals(2, view.cursor);
        // Sliding in from the top keeps the level picture on screen from the first frame.
        view.slideDir = 0;
        phone.frame();
        assertEquals(0, view.cursor);
        assertTrue(!hatched());
        phone.ready();
        view.keyPressed(54);
        phone.frame();
        assertEquals(1, view.cursor);
        assertTrue(hatched());
        view.keyReleased(54);
        phone.frame();
        view.keyPressed(52);
        phone.frame();
        assertEquals(0, view.cursor);
        assertTrue(!hatched());
    }

    @Test
    public void hidingStopsTheMusicPausesAndRedrawsTheMenuOnReturn() throws Exception {
        phone.until(2);
        assertTrue(musicPlays(300));
        Player music = view.soundPlayer.players[view.soundPlayer.activeIndex];
        // hideNotify must stop the playing music, whose state is then 0, and set paused.
        view.hideNotify();
        assertEquals(0, music.getState());
        assertTrue(view.paused);
        view.showNotify();
        phone.frame();
        phone.press(53);
        phone.until(11);
        phone.ready();
        // Pausing the MIDlet on the language screen also sets paused; after showNotify, its five
        // items are redrawn with fillColor under the first item, and no title player is kept.
        phone.midlet.pauseApp();
        assertTrue(view.paused);
        view.showNotify();
        phone.ready();
        assertEquals(5, view.itemCount);
        assertEquals(view.fillColor & 0xFFFFFF, phone.pixel(2, view.itemPos[1] + 2));
        assertNull(view.soundPlayer.players[0]);
    }
}
