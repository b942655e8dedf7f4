/** A shell. It flies 2 cells a move and each move spends one hp, so its hp at launch is its range. */
public class Block extends Piece {
    int power;

    public Block(int power) {
        this.power = power;
        this.step = 2;
    }

    public void launch(int x, int y, int range, GameWorld world, int dir) {
        this.x = x;
        this.y = y;
        this.hp = range;
        this.world = world;
        this.dir = dir;
        this.alive = true;
    }

    public void move() {
        this.x += DX[this.dir] * this.step;
        this.y += DY[this.dir] * this.step;
        --this.hp;
    }

    /** True once the shell is off the grid or on a wall cell. */
    public boolean hitsWall() {
        return this.x < 0 || this.y < 0 || this.x >= 80 || this.y >= 80 || this.world.grid[this.x][this.y] == GameWorld.WALL;
    }
}
