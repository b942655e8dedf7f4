/**
 * A tank's shooting state; the player is a Tank. reloading true means a shot is ready; the player's
 * shot leaves while canFire is held.
 */
public class Tank extends Piece {
    boolean reloading;
    boolean canFire;
    int reloadCount;
    int reloadDelay;
    int shotDir;
}
