package unnamed;

/**
 * Sound numbers and frame tables of the game.
 */
public final class AnimationTable {
    /** Sound number of the menu music, apart from the effect numbers 0 to 11 and 250. */
    public static final int MENU_MUSIC = 12;

    /** Sound number of the game music. */
    public static final int GAME_MUSIC = 13;

    /** Volume of the menu music, 0 to 100. */
    public static final int MENU_MUSIC_VOLUME = 60;

    /** Volume of the game music, 0 to 100. */
    public static final int GAME_MUSIC_VOLUME = 60;

    /** The cycle of road sign frames, each a frame of the three-frame sign strip. */
    public static final int[] frameCycle = { 0, 1, 2, 1 };
}
