/*
 * Drives the game through a HeadlessHost from start-up into the first level, then presses keys and
 * reads the game's static fields (GameEngine, Unit, Sprite) directly. newGame walks the menus
 * once, and each test starts where the previous one left the hero. The tests therefore depend on
 * name order, which runs aHero before aaEvery because 'H' sorts before 'a'. waitFor and walk poll
 * those statics with time limits and do not fail themselves, so a timeout is caught by the
 * assertions that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing the first level of a new game with the keys: walking into a wall, picking up ammunition
 * and coins, shooting an enemy dead, dying and coming back at the checkpoint, using the objective.
 * One MIDlet for the class, the tests in name order on the same level (level 0 of
 * tools/make_levels.py).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest {
    /**
     * Directory for the PNG screenshots; HeadlessHost.screenshot creates it when it is missing.
     */
    static final File SHOTS = new File("target/screens");
    /**
     * Set once in newGame; the hero read from it there is the unit every test moves.
     */
    static HeadlessHost host;
    static Unit hero;

    @BeforeClass
    public static void newGame() {
        // Each step waits for the game mode the next key is meant for, so that a key does not land
        // on the wrong screen.
        host = HeadlessHost.start();
        assertTrue("title", waitFor(3, 30000));
        host.waitFrames(3);
        host.key(HeadlessHost.SELECT); // sound prompt: No
        host.waitFrames(15);
        host.key(HeadlessHost.SELECT);
        assertTrue("main menu", waitFor(6, 3000));
        host.waitFrames(5);
        host.key(HeadlessHost.SELECT); // new game, difficulty, character
        assertTrue("difficulty", waitFor(14, 3000));
        host.key(HeadlessHost.SELECT);
        assertTrue("character", waitFor(15, 3000));
        host.key(HeadlessHost.SELECT);
        // Loading has no assertion of its own: after 15 s without mode 4 and loadDone, SELECT is
        // sent anyway and the wait for mode 17 fails instead.
        long end = System.currentTimeMillis() + 15000;
        while (!(GameEngine.gameMode == 4 && GameEngine.loadDone) && System.currentTimeMillis() < end) HeadlessHost.sleep(5);
        host.waitFrames(3);
        host.key(HeadlessHost.SELECT); // the loading screen waits for fire
        assertTrue("in game", waitFor(17, 3000));
        end = System.currentTimeMillis() + 5000;
        while (GameEngine.transition != -1 && System.currentTimeMillis() < end) HeadlessHost.sleep(5);
        host.waitFrames(3);
        hero = GameEngine.hero;
        assertEquals("level 0", 0, GameEngine.levelIndex);
    }

    /**
     * Polls gameMode every 5 ms and returns the final comparison, so false means the mode was not
     * reached within ms.
     */
    static boolean waitFor(int mode, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameEngine.gameMode != mode && System.currentTimeMillis() < end) HeadlessHost.sleep(5);
        return GameEngine.gameMode == mode;
    }

    /**
     * Positions are fixed point with 8 fraction bits, so posX 5120 is pixel 20. Shifting a pixel
     * right by 4 gives the 16-pixel tile that isPassable takes.
     */
    static int px(int fixed) { return fixed >> 8; }

    /** Holds the arrow toward x (or y) until the hero reaches it, at most 4 s. */
    static void walk(boolean alongX, int to) {
        // The direction is fixed from the start position, and the loop stops once the coordinate
        // reaches or passes to. When to equals the start, LEFT or UP is pressed and released at
        // once, because the loop condition is already false.
        int at = px(alongX ? hero.posX : hero.posY);
        int key = alongX ? (to > at ? HeadlessHost.RIGHT : HeadlessHost.LEFT) : (to > at ? HeadlessHost.DOWN : HeadlessHost.UP);
        boolean up = to > at;
        host.press(key);
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end && (up ? px(alongX ? hero.posX : hero.posY) < to : px(alongX ? hero.posX : hero.posY) > to))  HeadlessHost.sleep(2);
        host.release(key);
        // Lets the release take effect before the caller reads positions.
        host.waitFrames(2);
    }

    @Test
    public void aHeroWalksUntilAWallStopsHim() throws Exception {
        int x = hero.posX, y = hero.posY;
        host.press(HeadlessHost.LEFT);
        host.waitFrames(40);
        // Sampled after 40 frames and compared after 10 more while LEFT is still held, so an
        // unchanged posX shows that the wall, not the release, stopped him.
        int stopped = hero.posX;
        host.waitFrames(10);
        host.release(HeadlessHost.LEFT);
        host.waitFrames(2);
        host.screenshot(new File(SHOTS, "play-wall.png"));
        // 20 << 8 is 20 pixels in fixed point.
        assertTrue("walked left", stopped < x - (20 << 8));
        assertEquals("stopped by the wall", stopped, hero.posX);
        assertEquals("on his row", y, hero.posY);
        // (px - 16) >> 4 is the tile one to the left: at pixel 40 the hero stands on tile 2 and
        // the check reads tile 1.
        assertTrue("the wall is left of him", !GameEngine.isPassable((px(hero.posX) - 16) >> 4, px(hero.posY) >> 4));
        assertTrue("he stands on floor", GameEngine.isPassable(px(hero.posX) >> 4, px(hero.posY) >> 4));
        // A few steps back to the right, near the map's left edge: the view leads him but stays on the edge.
        host.press(HeadlessHost.RIGHT);
        host.waitFrames(6);
        host.release(HeadlessHost.RIGHT);
        host.waitFrames(20);
        assertTrue("walked right", hero.posX > stopped);
        // Layer 1's x offset staying 0 means the view did not scroll, although the hero moved
        // right.
        assertEquals("the view on the left edge, the hero on screen", 0, Sprite.getLayerX(1));
    }

    @Test
    public void aaEveryPoundPressTogglesTheMinimapSize() {
        for (int i = 0; i < 6; i++) {
            boolean was = GameEngine.bottomHud;
            host.key(HeadlessHost.POUND);
            assertEquals("press " + i, !was, GameEngine.bottomHud);
        }
        boolean was = GameEngine.bottomHud;
        // keyRepeated goes straight through DisplayAccess with no keyPressed before it; the four
        // frames let the game process it.
        host.displayAccess().keyRepeated(HeadlessHost.POUND); // a repeat of a key that is not held
        host.waitFrames(4);
        assertEquals("taken as a press", !was, GameEngine.bottomHud);
    }

    @Test
    public void bPickupsAddAmmunitionAndCoins() throws Exception {
        // The units are found by id, so the test takes their positions from the level rather than
        // from fixed coordinates.
        Unit rifle = Unit.findById(20), gold = Unit.findById(21);
        int rounds = Unit.ammoCounts[5], coins = GameEngine.coins;
        // Walks along x first, then y, so the path along the target's column must be open.
        walk(true, px(rifle.posX));
        walk(false, px(rifle.posY));
        host.waitFrames(2);
        host.screenshot(new File(SHOTS, "play-pickup.png"));
        assertTrue("taken", !rifle.active);
        // Picking up weapon slot 5 adds 60 rounds to the shared count, puts that weapon in hand
        // and loads a clip of getEntry(5, 2).
        assertEquals("rifle rounds", rounds + 60, Unit.ammoCounts[5]);
        assertEquals("rifle in hand", 5, hero.weapon[0]);
        assertEquals("a full clip", Unit.getEntry(5, 2), hero.weapon[1]);
        walk(true, px(gold.posX));
        walk(false, px(gold.posY));
        host.waitFrames(2);
        assertTrue("taken", !gold.active);
        assertEquals("coins", coins + 25, GameEngine.coins);
    }

    @Test
    public void cShotsHurtAnEnemyAndKillIt() throws Exception {
        Unit enemy = Unit.findById(10);
        walk(false, px(enemy.posY));
        host.press(HeadlessHost.RIGHT);
        // Holding RIGHT on the enemy's row turns the hero until Unit.target is that enemy; SELECT
        // is then held down, so the hero keeps firing.
        HeadlessHost.waitFor(() -> Unit.target == enemy, 4000);
        host.release(HeadlessHost.RIGHT);
        assertSame("aimed at", enemy, Unit.target);
        int full = enemy.health, clip = hero.weapon[1];
        host.press(HeadlessHost.SELECT);
        // Busy-waits for the first hit, so the hurt check sees health between 0 and full.
        for (long end = System.currentTimeMillis() + 2000; enemy.health == full && System.currentTimeMillis() < end; ) HeadlessHost.sleep(1);
        host.screenshot(new File(SHOTS, "play-shot.png"));
        assertTrue("hurt", enemy.health < full && enemy.health > 0);
        // a hit takes the health below 0 first, then the fall sets it to 0 and the action last
        HeadlessHost.waitFor(() -> enemy.action == 7, 3000);
        host.release(HeadlessHost.SELECT);
        assertEquals("fallen (no blip)", 7, enemy.action);
        assertEquals("dead", 0, enemy.health);
        assertTrue("rounds spent", hero.weapon[1] < clip);
        host.waitFrames(50);
        assertTrue("corpse gone", enemy.hidden);
    }

    @Test
    public void dTheHeroDiesAndComesBackAtTheCheckpoint() throws Exception {
        Unit enemy = Unit.findById(11);
        int[] checkpoint = GameEngine.checkpointPos;
        // The test reads bossLevel as the flag that the checkpoint was taken.
        assertTrue("checkpoint taken", GameEngine.bossLevel);
        // Read before dying so that the ammunition restored at respawn can be compared.
        int rounds = GameEngine.checkpointAmmo[5];
        walk(false, 400); // below the wall block that hides the second enemy
        // With one point of health, the first hit from the second enemy kills him.
        hero.health = 1; // after a long fight
        host.press(HeadlessHost.RIGHT); // into its sight
        // respawnPhase leaves 0 when death starts the respawn and returns to 0 when it ends.
        for (long end = System.currentTimeMillis() + 5000; GameEngine.respawnPhase == 0 && System.currentTimeMillis() < end; ) HeadlessHost.sleep(1);
        host.release(HeadlessHost.RIGHT);
        assertTrue("respawn started", GameEngine.respawnPhase > 0);
        assertEquals("dead", 0, hero.health);
        host.screenshot(new File(SHOTS, "play-dead.png"));
        HeadlessHost.waitFor(() -> GameEngine.respawnPhase == 0, 5000);
        host.waitFrames(3);
        host.screenshot(new File(SHOTS, "play-respawn.png"));
        assertEquals("back at the checkpoint", checkpoint[0], hero.posX);
        assertEquals(checkpoint[1], hero.posY);
        // Respawn sets health back to hits.
        assertEquals("health", hero.hits, hero.health);
        assertEquals("coins of the checkpoint", GameEngine.checkpointCoins, GameEngine.coins);
        assertEquals("rifle rounds of the checkpoint", rounds, Unit.ammoCounts[5]);
        assertEquals("playing", 17, GameEngine.gameMode);
        assertEquals(0, GameEngine.state);
    }

    @Test
    public void eUsingTheObjectiveEndsTheLevel() throws Exception {
        Unit objective = Unit.findById(30);
        // The route passes the wall block at y = 72 px, then goes along x, then along y.
        walk(false, 72); // round the wall block, along the top row
        walk(true, px(objective.posX));
        walk(false, px(objective.posY));
        host.waitFrames(3);
        // The test reads stats[22] == 1 as the objective being used, shown by the HUD bar.
        assertEquals("using it (the HUD bar)", 1, hero.stats[22]);
        host.screenshot(new File(SHOTS, "play-use.png"));
        // The level counts as ended once mode 23 is reached within 4 s.
        assertTrue("its cinematic ends the level", waitFor(23, 4000));
        host.waitFrames(3);
        host.screenshot(new File(SHOTS, "play-complete.png"));
    }
}
