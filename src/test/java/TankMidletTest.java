/*
 * Plays TankMidlet inside MicroEmulator's headless host and checks the game through the shared
 * midlet, canvas and board that startHost keeps in static fields. Before each test, freshLevel1
 * stops the running loop, waits for its thread and presses a key so that GameCanvas.nextRound
 * loads /level1.txt again. The helpers change the board only while holding its lock, the same lock
 * paint takes, so the loop thread never sees half-made changes. Each test then steers the game
 * through keys, helper calls or MIDlet lifecycle calls and waits on board fields, because the loop
 * runs on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Plays TankMidlet in MicroEmulator's headless host; each test starts a fresh round as a key does. */
public class TankMidletTest {
    static TankMidlet midlet;
    static GameCanvas canvas;
    static GameWorld board;

    @BeforeClass
    public static void startHost() {
        Headless.main(new String[] {"--appclassloader", "system", "TankMidlet"});
        midlet = (TankMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        board = canvas.board;
    }

    /** Ends the running round and starts level 1 on a key, the way a player goes on after a round. */
    @Before
    public void freshLevel1() throws InterruptedException {
        // join would wait forever if the loop kept going, so the round must be told to stop first.
        board.running = false;
        canvas.loop.join();
        // With gameOver false, nextRound keeps the level instead of moving up. Level 0 makes
        // loadLevel read /level1.txt.
        board.gameOver = false;
        canvas.level = 0;
        // keyPressed only calls nextRound when running is false and the loop is dead; it returns
        // right after, so FIRE sets no canFire. The release then clears canFire.
        key(Canvas.FIRE, true);
        key(Canvas.FIRE, false);
        int tick = board.tick;
        // Waiting for tick to pass its old value shows that the new loop has finished at least one
        // pass on the reloaded board.
        await("a pass of the new round", () -> board.tick > tick);
    }

    static void key(int action, boolean down) {
        if (down) {
            // getKeyCode turns the game action into a key code, and getGameAction in the canvas
            // turns it back.
            canvas.keyPressed(canvas.getKeyCode(action));
        } else {
            canvas.keyReleased(canvas.getKeyCode(action));
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with the given message once 15 seconds are gone.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
        }
    }

    /** Puts an enemy of type at x, y the way the loop's spawn does. */
    static Enemy placeEnemy(int x, int y, int type) {
        synchronized (board) {
            // Takes an enemy from the level's pending list, so the pool counts in other tests
            // still add up to 30.
            Enemy enemy = (Enemy) board.pendingEnemies.elementAt(0);
            board.pendingEnemies.removeElementAt(0);
            enemy.spawn(x, y, type, board);
            board.activeEnemies++;
            board.enemies.addElement(enemy);
            return enemy;
        }
    }

    static void launchEnemyShell(int x, int y, int dir) {
        synchronized (board) {
            Block shell = (Block) board.enemyShellPool.elementAt(0);
            board.enemyShellPool.removeElementAt(0);
            // A range of 11 gives 11 moves of 2 cells, 22 cells in all, before its hp runs out.
            shell.launch(x, y, 11, board, dir);
            board.enemyShells.addElement(shell);
        }
    }

    @Test
    public void theHostShowsTheCanvasAndARoundRuns() throws InterruptedException {
        assertTrue(Display.getDisplay(midlet).getCurrent() == canvas);
        assertTrue(canvas.started);
        assertEquals(canvas.getWidth(), GameWorld.viewWidth);
        int tick = board.tick;
        await("the loop advances the board", () -> board.tick > tick + 1);
    }

    @Test
    public void level1LoadsAsItsFileSays() {
        // The 'P' tile at column 9, row 17 gives x = 9*4+2 = 38 and y = 17*4+2 = 70. Cell [36][68]
        // is the top corner of the player's marked footprint, x-2 and y-2.
        assertEquals(38, board.player.x);
        assertEquals(70, board.player.y);
        assertEquals(1, board.grid[36][68]);
        assertEquals(GameWorld.WALL, board.grid[36][56]);
        assertEquals(0, board.grid[0][0]);
        // The spawn table has four rows; row 4 holds -1 in column 1, so four enemies wait.
        assertEquals(4, board.remaining);
        assertEquals(4, board.pendingEnemies.size());
        assertEquals(2, board.bonuses.size());
        assertEquals(2, board.spawnTable[0][2]);
        assertEquals(1, board.spawnTable[2][0]);
        assertEquals(-1, board.spawnTable[4][1]);
    }

    @Test
    public void paintDrawsTheBoardAroundThePlayer() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1);
        // The camera centers the player's 56 x 32 box, and diamond draws at box corner +28, +16,
        // so the player's diamond covers the middle pixel.
        assertEquals("the player in the middle", 0x40c040, rgb[0] & 0xffffff);
        image.getRGB(rgb, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2 - 32, 1, 1);
        assertEquals("the wall a tile up the screen", 0x909090, rgb[0] & 0xffffff);
    }

    @Test
    public void arrowKeysDriveThePlayerUntilAWallBlocks() throws InterruptedException {
        key(Canvas.UP, true);
        // Going up (dir 2) from y 70 one cell at a time, the footprint's top row y-2 stops at 60.
        // The wall tile fills rows 56..59, so canMove refuses y 61.
        await("the player drives up to the wall", () -> board.player.y == 62);
        Thread.sleep(500);
        assertEquals(62, board.player.y);
        assertEquals(1, board.grid[36][60]);
        assertEquals(0, board.grid[36][68]);
        key(Canvas.UP, false);
        // keyReleased for any action other than FIRE stops the tank.
        assertEquals(0, board.player.dir);
        key(Canvas.LEFT, true);
        await("the player drives left", () -> board.player.x < 36);
        key(Canvas.LEFT, false);
        int x = board.player.x;
        Thread.sleep(500);
        assertEquals(x, board.player.x);
    }

    static void fireOneShell() throws InterruptedException {
        key(Canvas.FIRE, true);
        await("a shell is launched", () -> board.playerShells.size() == 1);
        key(Canvas.FIRE, false);
        await("the shell is spent", () -> board.playerShells.size() == 0);
    }

    @Test
    public void fireLaunchesAShellThatTakesTheWallAwayAndTheNextRunsOutOfRange() throws InterruptedException {
        fireOneShell();
        // Both cells are corners of the same 4 x 4 wall tile, so the sum is 0 only when eraseAt
        // has cleared the whole tile.
        assertEquals(0, board.grid[36][56] + board.grid[39][59]);
        fireOneShell();
        assertEquals("the next wall up, 40 cells away", GameWorld.WALL, board.grid[38][30]);
        // All three player shells are back in the pool after the two shots.
        assertEquals(3, board.playerShellPool.size());
    }

    @Test
    public void playerShellKillsAnEnemyInRange() throws InterruptedException {
        // The enemy's footprint, y 62..65, sits straight above the player's. Type 0 has 1 hp and 0
        // armor, so a power 2 shell kills it.
        Enemy enemy = placeEnemy(38, 64, 0);
        key(Canvas.FIRE, true);
        await("the enemy is removed", () -> board.enemies.size() == 0);
        key(Canvas.FIRE, false);
        assertFalse(enemy.alive);
        assertEquals(3, board.remaining);
        assertEquals(0, board.activeEnemies);
        assertEquals(0, board.grid[enemy.x][enemy.y]);
    }

    @Test
    public void aHitTakesPowerLessArmorAndAnEnemyAtZeroHpLivesOn() throws InterruptedException {
        // Type 1 has armor 1, so a shell of power 2 does 2-1 = 1, taking hp from 1 to 0.
        Enemy enemy = placeEnemy(38, 64, 1);
        enemy.hp = 1;
        fireOneShell();
        assertEquals(0, enemy.hp);
        assertTrue(enemy.alive);
        assertEquals(1, board.enemies.size());
    }

    @Test
    public void shellsOfTheTwoSidesCancel() throws InterruptedException {
        // The enemy shell flies down (dir 4) toward the player while the player's shell flies up,
        // so the two meet below the wall.
        launchEnemyShell(38, 60, 4);
        fireOneShell();
        assertEquals("gone in the same pass", 0, board.enemyShells.size());
        assertEquals("the player shell stopped short of the wall", GameWorld.WALL, board.grid[36][56]);
        assertEquals(30, board.player.hp);
    }

    @Test
    public void enemiesComeOutByTheTableAndFire() throws InterruptedException {
        // With spawnX at 2, enemies come out at column 78.
        int column = 80 - board.spawnX;
        assertEquals(0, board.enemies.size());
        await("the first row's enemy", () -> board.enemies.size() == 1);
        assertTrue(board.tick >= 16);
        Enemy enemy = (Enemy) board.enemies.elementAt(0);
        assertEquals(column, enemy.x);
        assertEquals(1, board.activeEnemies);
        assertEquals(3, board.pendingEnemies.size());
        await("it drives", () -> enemy.y > 2);
        await("it fires", () -> board.enemyShells.size() > 0);
    }

    @Test
    public void aFatalHitLosesTheLifeAndAKeyPlaysTheLevelAgain() throws InterruptedException {
        // Each enemy shell does 22 - 2 = 20: hp goes 30, then 10, then -10.
        launchEnemyShell(38, 66, 4);
        launchEnemyShell(38, 66, 4);
        await("the player is dying", () -> board.dying);
        assertTrue(board.player.hp <= -10);
        await("the round ends", () -> !board.running && !canvas.loop.isAlive());
        assertTrue(board.lifeLost);
        // After the lost round every enemy shell is back in its pool of 12.
        assertEquals(12, board.enemyShellPool.size());
        key(Canvas.UP, true);
        key(Canvas.UP, false);
        // gameOver stays false after a loss, so nextRound loads level 0 again and loadLevel resets
        // hp to 30.
        assertEquals(0, canvas.level);
        assertEquals(30, board.player.hp);
        assertTrue(board.running && board.inGame);
    }

    /** Ends the enemy table, waits for the won round to end and presses a key. */
    static void winTheLevel() throws InterruptedException {
        synchronized (board) {
            // Marks every table row as spawned. No enemy is on the field, so the loop can call the
            // level won.
            board.spawnIndex = board.remaining;
        }
        await("the level is won", () -> board.levelWon);
        await("the round ends", () -> !board.running && !canvas.loop.isAlive());
        assertTrue(board.gameOver);
        key(Canvas.FIRE, true);
        key(Canvas.FIRE, false);
    }

    @Test
    public void wonLevelsLeadToTheNextAndTheLastEndsTheMatch() throws InterruptedException {
        canvas.speed = 0;
        winTheLevel();
        assertEquals(1, canvas.level);
        // The second level file lists six enemies.
        assertEquals(6, board.remaining);
        await("a run below levelCount raises speed by one", () -> canvas.speed == 1);
        winTheLevel();
        // Once level equals levelCount, nextRound loads nothing and inGame stays false.
        assertEquals(canvas.levelCount, canvas.level);
        assertFalse(board.inGame);
        await("a run at levelCount sets 400", () -> canvas.speed == 400);
        int tick = board.tick;
        Thread.sleep(500);
        // Outside a match the tick stops even though running stays true.
        assertEquals(tick, board.tick);
        assertTrue(board.running);
    }

    @Test
    public void bonusesCountDownAndVanish() throws InterruptedException {
        Bonus bonus = (Bonus) board.bonuses.elementAt(0);
        int hp = bonus.hp;
        await("it counts down", () -> bonus.hp < hp);
        synchronized (board) {
            // Set under the lock so the loop sees the whole change in one pass.
            bonus.hp = 0;
        }
        await("it vanishes", () -> board.bonuses.size() == 1);
        // Level 1 took 2 of the 10 bonuses, and the one that ran out went back: 8 + 1.
        assertEquals(9, board.bonusPool.size());
    }

    @Test
    public void pauseHoldsTheLoopResumeGoesOnDestroyRecyclesEveryPiece() throws InterruptedException {
        midlet.pauseApp();
        // Gives a pass already under way time to finish before the tick is sampled.
        Thread.sleep(300);
        int tick = board.tick;
        Thread.sleep(500);
        assertEquals(tick, board.tick);
        // With gameCanvas already set, startApp only clears paused.
        midlet.startApp();
        await("the loop goes on", () -> board.tick > tick);
        placeEnemy(10, 10, 0);
        launchEnemyShell(10, 30, 4);
        midlet.destroyApp(true);
        canvas.loop.join(2000);
        assertFalse(canvas.loop.isAlive());
        assertEquals(0, board.enemies.size() + board.enemyShells.size() + board.bonuses.size());
        // Enemies come back to the pool or stay pending, so together they make 30.
        assertEquals(30, board.enemyPool.size() + board.pendingEnemies.size());
        assertEquals(12, board.enemyShellPool.size());
        assertEquals(10, board.bonusPool.size());
        assertEquals(3, board.playerShellPool.size());
    }

    @Test
    public void edgesAndOtherTanksBlockAMove() {
        // A fresh GameWorld on no host, so only canMove and mark are tested.
        GameWorld world = new GameWorld();
        Tank tank = world.player;
        tank.x = 3;
        tank.y = 40;
        tank.step = 2;
        tank.dir = 1;
        world.mark(3, 40, 1);
        // Step 2 left from x 3 gives x 1, below the lowest center, 2.
        assertFalse("the edge", world.canMove(tank));
        tank.step = 1;
        // Step 1 gives x 2 and cells x 0..3. Cells 1..3 are the tank's own, and column 0 is free.
        assertTrue("its own cells", world.canMove(tank));
        world.mark(3, 36, 1);
        tank.dir = 2;
        // Going up to y 39 needs row 37, which the other tank's footprint, rows 34..37, fills.
        assertFalse("another tank", world.canMove(tank));
    }

    @Test
    public void optionsNeedTheResourceAndTheEntry() {
        // Enabled only when the resource exists and its text holds the entry.
        assertTrue(new GameOptions("/qy", "n73").enabled);
        assertFalse(new GameOptions("/qy", "missing").enabled);
        assertFalse(new GameOptions("/missing", "n73").enabled);
    }
}
