package app.quiz;

/**
 * Shooter side of each of the 40 levels, read into Board.mode when a level loads: 0 top, 1 left,
 * 2 right, 3 bottom, 4 top with falling leaves and wind.
 */
public final class LevelType {
    public static final int[] directions = {
            0, 0, 0, 1, 2, 0, 2, 1, 3, 0,
            4, 4, 1, 4, 2, 0, 4, 3, 1, 4,
            0, 3, 1, 2, 3, 0, 1, 3, 2, 3,
            1, 2, 3, 4, 0, 2, 1, 4, 3, 0 };
}
