/** An enemy tank. Its type, column 0 of the spawn table, picks a row of TYPES. */
public class Enemy extends Tank {
    /** hp, armor, step and reloadDelay of each enemy type. */
    static final int[][] TYPES = {{1, 0, 1, 15}, {2, 1, 1, 12}, {0, 0, 2, 20}};

    /** Places the enemy at x, y in world, facing dir 4 with its reload cleared, and marks its footprint. */
    public void spawn(int x, int y, int type, GameWorld world) {
        this.x = x;
        this.y = y;
        this.world = world;
        this.alive = true;
        this.hp = TYPES[type][0];
        this.armor = TYPES[type][1];
        this.step = TYPES[type][2];
        this.reloadDelay = TYPES[type][3];
        this.dir = 4;
        this.shotDir = 4;
        this.reloading = false;
        this.reloadCount = 0;
        world.mark(x, y, 1);
    }
}
