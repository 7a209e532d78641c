package unnamed;

/**
 * The texts of the menus, help, cards and level screens.
 */
public final class TextTable {
    /** Title and question of the quit screen 2. */
    public static final String[] titles = { "Quit", "Really quit?" };

    /** Answers of the quit screen 2: index 1 returns, any other exits. */
    public static final String[] mainMenuItems = { "Yes", "No" };

    /** The top menu 3, in the order of GameMIDletRBT.menuScreens. */
    public static final String[] newGameItems = { "Play", "Collector Cards", "High Scores", "Options", "Help",
            "About", "Quit" };

    /** Labels of the sound and music options, each followed by On or Off. */
    public static final String[] optionLabels = { "Sound: ", "Music: " };

    /** Menu 24, paused on the road. */
    public static final String[] gameMenuItems = { "Continue", "Main Menu", "Options" };

    /** Menu 26, paused in a level. */
    public static final String[] pauseMenuItems = { "Continue", "End", "Options", "Help", "Main Menu" };

    /** Follows the score in the title of screen 28, then its question. */
    public static final String[] levelEndTitles = { " points", "Play again?" };

    /** Answers of screen 28: yes restarts at stage 1, no goes to the scores. */
    public static final String[] levelEndItems = { "Yes", "No" };

    /** The five collector cards, by levelUnlocked slot. */
    public static final String[] cardNames = { "Rodney", "Fender", "Piper", "Crank", "The Wonderbot" };

    /** The texts of the five cards, screens 201 to 205. */
    public static final String[] cardTexts = {
            "Rodney Copperbottom\n\nA young inventor with big dreams. He builds the Wonderbot from any spare part he can catch.",
            "Fender\n\nRodney's friend who keeps falling apart. He never misses a step once he has seen it.",
            "Piper Pinwheeler\n\nFast, fearless and always ready to drop in where the action is.",
            "Crank Casey\n\nPiper's gloomy pal. He says nothing will work, and then helps anyway.",
            "The Wonderbot\n\nRodney's newest invention, rebuilt with the help of all his friends." };

    /** The first scroll offset of each card's text. */
    public static final int[] cardScrollY = { 0, 0, 0, 0, 0 };

    /** The picture of each card, an image number no other image uses. */
    public static final int[] cardImages = { 80, 81, 82, 83, 84 };

    /** The help topics of screen 301, in the order of screens 311 to 314. */
    public static final String[] helpItems = { "How to Play", "Rodney's Level", "Piper & Crank's Level",
            "Fender's Level" };

    /** The help texts of screens 311 to 314. */
    public static final String[] helpTexts = {
            "How to Play\n\nMove the Robot Finder over the city with the arrow keys. When a friend's name shows, press Fire or OK to join that friend's level.\n\nThe Options key pauses the game.",
            "Rodney's Level\n\nCatch the falling parts before they hit the ground. Rodney moves right; hold Left to move him left.\n\nMissing a part costs an attempt.",
            "Piper & Crank's Level\n\nMove the marker under a post with Left and Right. Press Fire or OK, or wait for the time to run out, and the ball drops from the start post. It follows every bar it meets and must end under the marker.",
            "Fender's Level\n\nWatch the sequence of directions, then repeat it with the arrow keys before the time runs out. A wrong direction costs an attempt." };

    /** The level intros of screen 101, for states 1, 2 and 3. */
    public static final String[] statusTexts = {
            "Rodney needs parts for the Wonderbot! Catch them as they fall.\n\nHold Left to move left.",
            "Piper & Crank are racing down the posts! Put the marker where the ball will land.\n\nLeft and Right move the marker, Fire drops the ball.",
            "Fender wants to dance! Watch his moves, then repeat them.\n\nUse the arrow keys." };

    /** The retry titles of screen 27, for states 1, 2 and 3. */
    public static final String[] titleTexts = { "Rodney missed a part!", "Wrong post!", "Fender lost the beat!" };

    /** The cards won in states 1, 2 and 3 on screen 102, then the text once all five are earned. */
    public static final String[] winTexts = { "You earned Rodney's Collector Card!",
            "You earned Piper's and Crank's Collector Cards!", "You earned Fender's Collector Card!",
            "You have all five cards! The Wonderbot is ready." };
}
