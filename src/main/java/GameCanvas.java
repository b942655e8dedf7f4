import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: draws the board in its isometric view, turns keys into the player's moves and
 * shots, and starts the next round once a TankGameLoop has ended.
 */
public class GameCanvas extends Canvas {
    GameWorld board = new GameWorld();
    int level;
    /** The levels that ship, /level1.txt to /level2.txt. */
    int levelCount = 2;
    int speed;
    boolean started;
    private TankMidlet midlet;
    TankGameLoop loop;

    public GameCanvas(TankMidlet midlet) {
        this.midlet = midlet;
    }

    protected void showNotify() {
        GameWorld.viewWidth = this.getWidth();
        GameWorld.viewHeight = this.getHeight();
        this.started = true;
    }

    /** After a won level the next level, else the same again; past the last level the loop runs outside a match. */
    void nextRound() {
        if (this.board.gameOver) {
            ++this.level;
        }
        this.board.inGame = false;
        if (this.level < this.levelCount) {
            this.board.loadLevel(this.level);
        }
        this.loop = new TankGameLoop(this.midlet);
        this.loop.start();
    }

    protected void keyPressed(int keyCode) {
        if (!this.board.running && !this.loop.isAlive()) {
            this.nextRound();
            return;
        }
        int action = this.getGameAction(keyCode);
        int dir = action == LEFT ? 1 : action == UP ? 2 : action == RIGHT ? 3 : action == DOWN ? 4 : 0;
        if (action == FIRE) {
            this.board.player.canFire = true;
        } else if (dir != 0) {
            this.board.player.dir = dir;
            this.board.player.shotDir = dir;
        }
    }

    protected void keyReleased(int keyCode) {
        if (this.getGameAction(keyCode) == FIRE) {
            this.board.player.canFire = false;
        } else {
            this.board.player.dir = 0;
        }
    }

    protected void paint(Graphics g) {
        synchronized (this.board) {
            GameWorld board = this.board;
            g.setColor(0x304020);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0x909090);
            for (int x = 2; x < 80; x += 4) {
                for (int y = 2; y < 80; y += 4) {
                    if (board.grid[x][y] == GameWorld.WALL) {
                        this.paintAt(g, x, y, 28, 16);
                    }
                }
            }
            if (board.player.alive) {
                g.setColor(0x40c040);
                this.paintAt(g, board.player.x, board.player.y, 22, 12);
            }
            g.setColor(0xe0e040);
            this.paintPieces(g, board.visibleBonuses, 10, 6);
            g.setColor(0xd04040);
            this.paintPieces(g, board.visibleEnemies, 22, 12);
            g.setColor(0xffffff);
            this.paintPieces(g, board.visiblePlayerShells, 3, 3);
            g.setColor(0xff9020);
            this.paintPieces(g, board.visibleEnemyShells, 3, 3);
            g.setColor(0xffffff);
            g.drawString("L" + (this.level + 1) + " HP " + board.player.hp + " E " + board.remaining, 2, 2, Graphics.TOP | Graphics.LEFT);
            String word = !board.inGame ? "THE END" : board.levelWon ? "LEVEL WON" : board.dying ? "DESTROYED" : "";
            if (!board.running) {
                word += " - PRESS A KEY";
            }
            g.drawString(word, 2, 16, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintPieces(Graphics g, Vector pieces, int halfWidth, int halfHeight) {
        for (int i = pieces.size() - 1; i >= 0; --i) {
            Piece piece = (Piece) pieces.elementAt(i);
            diamond(g, piece.screenX - this.board.cameraX, piece.screenY - this.board.cameraY, halfWidth, halfHeight);
        }
    }

    /** A diamond at grid cell x, y, projected as the loop projects pieces. */
    private void paintAt(Graphics g, int x, int y, int halfWidth, int halfHeight) {
        diamond(g, (x - y) * 7 + 560 - this.board.cameraX, (x + y) * 4 - this.board.cameraY, halfWidth, halfHeight);
    }

    /** A filled diamond in the middle of the 56 x 32 box whose top-left is x, y: the placeholder shape of every piece and wall. */
    private static void diamond(Graphics g, int left, int top, int halfWidth, int halfHeight) {
        int x = left + 28;
        int y = top + 16;
        g.fillTriangle(x - halfWidth, y, x + halfWidth, y, x, y - halfHeight);
        g.fillTriangle(x - halfWidth, y, x + halfWidth, y, x, y + halfHeight);
    }
}
