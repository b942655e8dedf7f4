import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * The board that TankGameLoop runs: the 80 x 80 grid (0 free, 1 tank, WALL wall), the pieces, their
 * pools and the level loaded from a resource. A level file /levelN.txt holds 20 rows of 20 tiles,
 * each tile 4 x 4 cells ('#' wall, 'P' the player's start, 'B' a bonus, '.' free), then the spawn
 * table, three numbers a row, ended by a row with -1 in column 1.
 */
public class GameWorld {
    static final int WALL = 2;
    static final int BONUS_LIFETIME = 150;
    static int viewWidth;
    static int viewHeight;
    boolean running;
    boolean paused;
    boolean inGame;
    boolean lifeLost;
    boolean gameOver;
    boolean levelWon;
    boolean dying;
    boolean allSpawned;
    Tank player = new Tank();
    Vector playerShells = new Vector();
    Vector enemyShells = new Vector();
    Vector enemies = new Vector();
    Vector bonuses = new Vector();
    Vector playerShellPool = new Vector();
    Vector enemyShellPool = new Vector();
    Vector enemyPool = new Vector();
    Vector bonusPool = new Vector();
    Vector pendingEnemies = new Vector();
    Vector visibleBonuses = new Vector();
    Vector visibleEnemies = new Vector();
    Vector visiblePlayerShells = new Vector();
    Vector visibleEnemyShells = new Vector();
    int[][] grid = new int[80][80];
    int[][] spawnTable = new int[30][3];
    Random random = new Random();
    int tick;
    int spawnIndex;
    int activeEnemies;
    int spawnX = 2;
    int remaining;
    int cameraX;
    int cameraY;

    /**
     * Fills the pools. Player shells do 2 less an enemy's armor (0 or 1). Enemy shells do 22 less the
     * player's armor of 2, so the player's 30 hp go to 10, then to -10: never into -9..0, where the
     * loop holds the world still.
     */
    public GameWorld() {
        this.player.world = this;
        for (int i = 0; i < 3; ++i) {
            this.playerShellPool.addElement(new Block(2));
        }
        for (int i = 0; i < 12; ++i) {
            this.enemyShellPool.addElement(new Block(22));
        }
        for (int i = 0; i < 30; ++i) {
            this.enemyPool.addElement(new Enemy());
        }
        for (int i = 0; i < 10; ++i) {
            this.bonusPool.addElement(new Bonus());
        }
    }

    public void recycleShell(Block block) {
        this.playerShellPool.addElement(block);
    }

    public void recycleEnemyShell(Block block) {
        this.enemyShellPool.addElement(block);
    }

    public void recycleEnemy(Enemy enemy) {
        this.enemyPool.addElement(enemy);
    }

    public void recycleBonus(Bonus bonus) {
        this.bonusPool.addElement(bonus);
    }

    /**
     * Empties the visible lists and puts the player in the middle of the view. A piece's projected
     * point is the top-left corner of the 56 x 32 box that it is drawn in, so the loop lists a piece
     * while that box overlaps the view; the camera centers the player's box.
     */
    public void refresh() {
        this.visibleBonuses.removeAllElements();
        this.visibleEnemies.removeAllElements();
        this.visiblePlayerShells.removeAllElements();
        this.visibleEnemyShells.removeAllElements();
        this.cameraX = (this.player.x - this.player.y) * 7 + 560 + 28 - viewWidth / 2;
        this.cameraY = (this.player.x + this.player.y) * 4 + 16 - viewHeight / 2;
    }

    /** True when one move of step cells along dir keeps the footprint on the grid and enters only free cells. */
    public boolean canMove(Piece piece) {
        int x = piece.x + Piece.DX[piece.dir] * piece.step;
        int y = piece.y + Piece.DY[piece.dir] * piece.step;
        if (x < 2 || y < 2 || x > 78 || y > 78) {
            return false;
        }
        for (int i = x - 2; i < x + 2; ++i) {
            for (int j = y - 2; j < y + 2; ++j) {
                boolean own = i >= piece.x - 2 && i < piece.x + 2 && j >= piece.y - 2 && j < piece.y + 2;
                if (!own && this.grid[i][j] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Sets the 4 x 4 cells from x - 2 to x + 1 and from y - 2 to y + 1. */
    void mark(int x, int y, int value) {
        for (int i = x - 2; i < x + 2; ++i) {
            for (int j = y - 2; j < y + 2; ++j) {
                this.grid[i][j] = value;
            }
        }
    }

    public void clearEnemyCells(int x, int y) {
        this.mark(x, y, 0);
    }

    /** Takes away the wall tile that holds cell x, y; any other cell stays as it is. */
    public void eraseAt(int x, int y) {
        if (this.grid[x][y] == WALL) {
            this.mark(x / 4 * 4 + 2, y / 4 * 4 + 2, 0);
        }
    }

    /** Loads level number level (0 is /level1.txt) and places the player, the bonuses and the enemies to come. */
    public void loadLevel(int level) {
        while (this.pendingEnemies.size() > 0) {
            this.recycleEnemy((Enemy) this.pendingEnemies.elementAt(0));
            this.pendingEnemies.removeElementAt(0);
        }
        Vector tokens = new Vector();
        String text = readResource("/level" + (level + 1) + ".txt");
        for (int i = 0, start = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) <= ' ') {
                if (i > start) {
                    tokens.addElement(text.substring(start, i));
                }
                start = i + 1;
            }
        }
        this.grid = new int[80][80];
        for (int row = 0; row < 20; ++row) {
            String tiles = (String) tokens.elementAt(row);
            for (int col = 0; col < 20; ++col) {
                int x = col * 4 + 2;
                int y = row * 4 + 2;
                char tile = tiles.charAt(col);
                if (tile == '#') {
                    this.mark(x, y, WALL);
                } else if (tile == 'P') {
                    this.player.x = x;
                    this.player.y = y;
                } else if (tile == 'B') {
                    Bonus bonus = (Bonus) this.bonusPool.elementAt(0);
                    this.bonusPool.removeElementAt(0);
                    bonus.x = x;
                    bonus.y = y;
                    bonus.hp = BONUS_LIFETIME;
                    bonus.alive = true;
                    this.bonuses.addElement(bonus);
                }
            }
        }
        for (int row = 0; row < 30; ++row) {
            for (int col = 0; col < 3; ++col) {
                this.spawnTable[row][col] = Integer.parseInt((String) tokens.elementAt(20 + row * 3 + col));
            }
            if (this.spawnTable[row][1] == -1) {
                break;
            }
            this.pendingEnemies.addElement(this.enemyPool.elementAt(0));
            this.enemyPool.removeElementAt(0);
        }
        this.remaining = this.pendingEnemies.size();
        this.tick = 0;
        this.spawnIndex = 0;
        this.activeEnemies = 0;
        this.allSpawned = false;
        this.levelWon = false;
        this.dying = false;
        this.lifeLost = false;
        this.gameOver = false;
        Tank player = this.player;
        player.alive = true;
        player.hp = 30;
        player.armor = 2;
        player.step = 1;
        player.reloadDelay = 10;
        player.reloadCount = 0;
        player.reloading = false;
        player.canFire = false;
        player.dir = 0;
        player.shotDir = 2;
        this.mark(player.x, player.y, 1);
        this.inGame = true;
    }

    /** The text of a resource in the jar, or null when it is not there. */
    static String readResource(String path) {
        InputStream in = GameWorld.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        try {
            for (int c = in.read(); c >= 0; c = in.read()) {
                text.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }
}
