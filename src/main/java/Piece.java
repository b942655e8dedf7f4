/**
 * Anything on the 80 x 80 grid: a tank, a shell or a bonus. x and y are grid cells; dir is 0 for
 * still, 1 for x-, 2 for y-, 3 for x+ and 4 for y+.
 */
public class Piece {
    /** The x and y change of one cell along each dir. */
    static final int[] DX = {0, -1, 0, 1, 0};
    static final int[] DY = {0, 0, -1, 0, 1};
    int x;
    int y;
    int hp;
    int armor;
    int dir;
    int step;
    int frame;
    int mapCol;
    int mapRow;
    int screenX;
    int screenY;
    boolean alive;
    GameWorld world;
}
