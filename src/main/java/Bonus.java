/** A bonus that a level places; its hp is its lifetime in passes. */
public class Bonus extends Piece {
}
