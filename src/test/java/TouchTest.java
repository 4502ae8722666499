import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Touch: the player drives the game with MicroEmulator's pointer only, from the sound
 * prompt of the title to a level: menu rows, the soft-key corners, the "tap anywhere" screens, and
 * in play the areas that layoutHudButtons lays out around the hero. The tests run in name order on
 * one MIDlet. Every press is followed by a frame before its release, except the quick tap of c.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
    static final File SHOTS = new File("target/screens");
    /** Main-menu items (text ids). */
    static final int NEW_GAME = 42, OPTIONS = 48;

    static HeadlessHost host;


    static void waitMode(final int m, long ms) {
        assertTrue("gameMode " + m + ", is " + GameEngine.gameMode, HeadlessHost.waitFor(() -> GameEngine.gameMode == m && !GameEngine.stateNeedsInit, ms));
        host.waitFrames(3);
    }

    static void press(int x, int y) {
        host.waitFrames(1);
        host.displayAccess().pointerPressed(x, y);
    }

    static void release(int x, int y) {
        host.displayAccess().pointerReleased(x, y);
    }

    /** A tap on the middle of the menu row of list item (or dialog option) id. */
    static void tapRow(int id, boolean listItem) {
        for (int i = 0; i < GameEngine.regionCount; i++) {
            int row = GameEngine.regionIds[i];
            if ((listItem ? GameEngine.itemIds[row] & 0xFFFFFFF : row) == id) {
                int[] r = GameEngine.regionRects[i];
                host.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    static int item(int row) { return GameEngine.itemIds[row] & 0xFFFFFFF; }

    // ---- menus -------------------------------------------------------------------------------------

    @Test
    public void a_tapOnAMenuRowSelectsAndEntersIt() {
        host = HeadlessHost.start();
        waitMode(3, 40000);
        assertTrue("sound prompt", GameEngine.promptOpen);
        host.tap(24, 335); // the left corner is back, which this prompt does not take
        host.waitFrames(15); // (a confirm would have closed it by now)
        assertTrue("still asking", GameEngine.promptOpen);
        tapRow(1, false); // its second option: no
        assertTrue("prompt answered", HeadlessHost.waitFor(() -> !GameEngine.promptOpen, 3000));
        host.waitFrames(5); // the title takes the answer after the prompt has closed
        assertEquals("sound off", 0, GameEngine.flags[1]);
        host.tap(320, 180); // the title: anywhere
        waitMode(6, 3000);

        assertNotEquals(OPTIONS, item(GameEngine.cursor));
        int at = -1;
        for (int i = 0; i < GameEngine.regionCount; i++) if (item(GameEngine.regionIds[i]) == OPTIONS) at = i;
        int[] r = GameEngine.regionRects[at];
        press(r[0] + r[2] / 2, r[1] + r[3] / 2);
        host.waitFrames(2);
        assertEquals("the row is selected", OPTIONS, item(GameEngine.cursor));
        assertEquals("while it blinks", 6, GameEngine.gameMode);
        release(r[0] + r[2] / 2, r[1] + r[3] / 2);
        waitMode(8, 3000);
    }

    @Test
    public void b_softKeyCornersConfirmRightAndGoBackLeft() {
        assertEquals(25, item(GameEngine.cursor)); // options: sound
        host.tap(615, 335);
        waitMode(9, 3000);
        host.tap(24, 335);
        waitMode(8, 3000);
        host.tap(24, 335);
        waitMode(6, 3000);
    }

    // ---- in play -----------------------------------------------------------------------------------

    @Test
    public void c_directionAreaMovesTheHero() throws Exception {
        tapRow(NEW_GAME, true);
        waitMode(14, 3000);
        tapRow(item(0), true); // first difficulty
        waitMode(15, 3000);
        host.tap(320, 250); // character select: anywhere but the arrows
        waitMode(4, 3000);
        assertTrue("loaded", HeadlessHost.waitFor(() -> GameEngine.loadDone, 20000));
        host.waitFrames(3);
        host.tap(320, 180); // loading screen: anywhere
        waitMode(17, 3000);
        assertTrue("faded in", HeadlessHost.waitFor(() -> GameEngine.transition == -1, 5000));
        host.waitFrames(3);
        hudShots();

        Unit hero = GameEngine.hero;
        int x = hero.screenX + 120, y = hero.screenY - 20, from = hero.posX;
        press(x, y);
        host.waitFrames(15);
        assertTrue("right (keypad 6) held", GameScreen.isKeyHeld(12));
        release(x, y);
        host.waitFrames(5);
        assertTrue("released", !GameScreen.isKeyHeld(12));
        int to = hero.posX;

        // A quick tap: press and release before the next frame. The key goes down, then up.
        press(x, y);
        release(x, y);
        assertTrue("quick tap pressed", HeadlessHost.waitFor(() -> GameScreen.isKeyHeld(12), 1000));
        assertTrue("quick tap released", HeadlessHost.waitFor(() -> !GameScreen.isKeyHeld(12), 1000));

        assertTrue("hero moved right: " + from + " -> " + to, to > from);
    }

    @Test
    public void cc_weaponPanelLeftPartThrowsAGrenade() {
        Unit hero = GameEngine.hero;
        hero.grenades[1] = 3;
        for (int i = 0; i < GameEngine.buttonTotal; i++) {
            if (GameEngine.buttonKeyCodes[i] == HeadlessHost.STAR) {
                int[] r = GameEngine.buttonRects[i];
                host.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
                assertEquals("thrown as by '*'", 2, hero.grenades[1]);
                return;
            }
        }
        throw new AssertionError("no weapon panel");
    }

    @Test
    public void d_pauseIconOpensThePause() {
        assertEquals(17, GameEngine.gameMode);
        host.tap(24, 348);
        waitMode(10, 3000);
    }

    /** The in-game screen, and a copy with the hit areas outlined and labelled by raw key. */
    static void hudShots() throws Exception {
        assertTrue("hud areas laid out", GameEngine.buttonTotal >= 13);
        SHOTS.mkdirs();
        BufferedImage shot = host.image();
        ImageIO.write(shot, "png", new File(SHOTS, "touch-hud.png"));
        Graphics2D g = shot.createGraphics();
        for (int i = 0; i < GameEngine.buttonTotal; i++) {
            int[] r = GameEngine.buttonRects[i];
            g.setColor(i < 5 ? Color.RED : Color.WHITE);
            g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
            g.drawString(i + ":" + GameEngine.buttonKeyCodes[i], Math.max(r[0], 0) + 3, Math.max(r[1], 0) + 13);
        }
        g.dispose();
        ImageIO.write(shot, "png", new File(SHOTS, "touch-hud-areas.png"));
    }
}
