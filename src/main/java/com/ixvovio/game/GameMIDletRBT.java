/*
 * Runs the game as a MIDlet that owns the display, the screen state machine and the saved
 * settings. The first startApp call builds everything once: the display, a default high-score
 * table, a loading form, the resource and sound managers, the stored options, unlocked cards and
 * scores, and the HudScreen canvas. Later startApp calls only resume. User commands arrive in
 * commandAction, which maps the current screen number and selected index to a next screen and
 * passes it to showScreen, the single switch that builds list, text or form content and sets the
 * soft commands. Frames run through requestRepaint and run via Display.callSerially, and each
 * frame updates the canvas and ticks the level. Options, unlocked cards and high scores are stored
 * under record ids 1, 2 and 3 of "config".
 */
package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.RandomUtil;
import unnamed.HudScreen;
import unnamed.AnimationTable;
import unnamed.SoundManager;
import unnamed.ResourceManager;
import unnamed.LevelScreen;
import unnamed.TextTable;

/**
 * The GameMIDlet is the entry class of the game (extends javax.microedition.midlet.MIDlet).
 * It is responsible for several tasks:
 * <ul>
 * <li> Accessing resources (e.g. streams etc.) </li>
 * <li> Instantiating the main game class </li>
 * <li> Receiving AMS (application manager system) system events and forwarding the events to the main game class </li>
 * </ul>
 */
public final class GameMIDletRBT extends MIDlet implements CommandListener, Runnable
{

	// ********* FRAME RATE VARIABLES **********
	
	// Time frame variable.
	public long previousFrameTime = -1;
	/**
	 * Time of the latest frame. It stays -1 until the first frame, so run can pass -1 as the
	 * elapsed time for that frame.
	 */
	public long frameTime = -1;
	
	// ********* FRAME RATE VARIABLES **********

    /** Controls a two-step process to schedule a repaint request. */
    public boolean repaintScheduled = false;

    /**
     * Synchronization variable. True while a repaint has been requested and has not been run yet.
     */
    public boolean repaintPending = false;

    /**
     * Last name entered for a high score. It is saved with the table and prefills the text field
     * on the name-entry form (screen 20).
     */
    private String playerName;

    /**
     * Five names ordered from highest to lowest score, parallel to scoreValues. Both arrays are
     * created in startApp, so the score methods can only run after the first activation.
     */
    private String [] scoreNames;
    /**
     * Scores matching scoreNames index by index. Index 4 holds the lowest listed score, which
     * isHighScore compares against.
     */
    private int [] scoreValues;
	
	
	/**
	 * The paused flag tells whether the game is in paused or running state.
	 */
	public boolean paused = false;
    /**
     * Set on the first startApp call. A null value is how startApp tells the first activation from
     * a resume.
     */
    private Display display;
	private ResourceManager resourceManager;
  
	/**
	 * The main reference to the sound manager.
	 */
	public SoundManager soundManager = null;

  
	private static final StringBuffer scratchBuffer = new StringBuffer( 256);


    /**
     * Refers to the same object as gameCanvas once startApp has run. showScreen uses this field
     * for menu and text layout, and gameCanvas for game-view work.
     */
    private HudScreen screen;

    /** The default font. */
    public Font defaultFont;

    /** A boldface system font used to draw text on the screen. */
    public Font boldFont;

    public final Command quitCommand = new Command("Quit", Command.CANCEL, 1000);

    public final Command optionsCommand = new Command("Options", Command.SCREEN, 1000);

    public final Command okCommand = new Command("Ok", Command.OK, 1000);

    public final Command backCommand = new Command("Back", Command.BACK, 1000);
    /**
     * A second Back with SCREEN type. commandAction turns it into backCommand before anything
     * else, and showScreen adds it to every view whose left command is backCommand.
     */
    public final Command backToMenuCommand = new Command("Back", Command.SCREEN, 1000);
    public final Command yesCommand = new Command("Yes", Command.OK, 1000);
    public final Command noCommand = new Command("No", Command.CANCEL, 1000);
    public final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1000);
    /**
     * Has an empty label, like nextCommand. On the options screen (5), either one flips the
     * selected option.
     */
    public final Command previousCommand = new Command("", Command.SCREEN, 2000);
    public final Command nextCommand = new Command("", Command.SCREEN, 2000);
    /**
     * Always null. Passing it to setCommands, or using it as leftCommand or centerCommand, leaves
     * that soft-key slot empty.
     */
    public final Command nullCommand = null;


    /** The game's main canvas object. */
    public HudScreen gameCanvas;
	
	/** The game object. */
    public LevelScreen game;
	
    /**
     * Declared volatile because shutdown polls it in a sleep loop. It stays true until
     * onInitResult receives a zero result.
     */
    private volatile boolean initializing = true;
    private boolean soundEnabled = true;
    /**
     * Created only when screen 20 is shown, and read by commandAction when OK arrives on that
     * screen.
     */
    private TextField nameField = null;




    /**
     * Uses two flags so that repaint requests coalesce. repaintPending means a frame is wanted,
     * and repaintScheduled means run is already queued with callSerially. A second request before
     * run clears repaintPending does nothing. A request made while run is working only sets
     * repaintPending, which run then sees so it queues itself again. The method shares this
     * object's lock with the blocks in run, so both flags change together.
     */
    public final synchronized void requestRepaint()
    {
    	if (repaintPending == false) {
    		repaintPending = true;
    		
    		if (repaintScheduled == false) {
    			repaintScheduled = true;
    			// Relies on display, which is set on the first startApp call.
    			display.callSerially(this);
    		}
    	}
    }

    /**
     * Runs one frame when called through callSerially: clear repaintPending, measure the elapsed
     * time, update the canvas, tick the level, then repaint and flush. Exceptions from the frame
     * are swallowed so that the scheduling step below always runs.
     */
    public final void run()
    {
    	if (repaintPending) {
    		try {
    			synchronized (this) {
    				// Cleared before the frame work, so a request made during the update or the
    				// paint is kept and causes the run to be queued again below.
    				repaintPending = false;
    			}

    			// Update frame rate data.
    			previousFrameTime = frameTime;
    			frameTime = System.currentTimeMillis();
    			// Gives the milliseconds since the previous frame, or -1 on the first frame. For
    			// example, frames stamped 1000 and 1050 give 50.
    			int elapsed = (previousFrameTime < 0) ? -1 : (int) (frameTime - previousFrameTime);
    			gameCanvas.update(elapsed);
    			// Copied to a local so that the null check and the tick use the same reference,
    			// even if game is replaced or released meanwhile.
    			LevelScreen gameScreen = game;
    			if (gameScreen != null) {
    				gameScreen.tick(elapsed);
    			}
    			gameCanvas.repaint();
    			// serviceRepaints makes the paint finish before this run returns, so a frame's
    			// drawing is complete before the next queued run starts.
    			gameCanvas.serviceRepaints();
    		} catch (Exception e) {
    		}

    		synchronized (this) {
    			if (repaintPending) {
    				// Another repaint was requested meanwhile, so schedule again.
    				try { Thread.sleep(10); } catch (Exception ignore) {}
    				// The 10 ms sleep above comes before run queues itself again for the pending
    				// request.
    				display.callSerially(this);
    			}
    			else {
    				// Cleared only when nothing is pending, so requestRepaint queues a new run
    				// only once the previous chain has ended.
    				repaintScheduled = false;
    			}
    		}
    	}
    }

    /**
     * Returns: true if the score is high enough for the high score list.
     * @param score The score
     * @return Whether it beats the lowest listed score
     */
    public boolean isHighScore(int score)
    {
        // The comparison is strict, so a score equal to the fifth entry does not qualify. With the
        // default table of zeros, any positive score qualifies.
        return score > scoreValues[4];
    }

    /**
     * Inserts the entry into the descending table, drops the old fifth entry and saves. The new
     * name also becomes playerName. The save result is returned, and commandAction uses it to
     * decide whether to show the score list.
     */
    private boolean addHighScore(String name, int score)
    {
    	//
		// Find the slot for the new record and shift the lower
		// records down by one.
		//
		int pos = 0;

        // Finds the first slot with a lower score, so ties go below existing entries. Example:
        // with values 50, 40, 30, 20, 10 and score 30, the loop passes 50, 40 and 30 (30 <= 30)
        // and stops at pos 3.
        while ((pos < 5) && (score <= scoreValues[pos])) {
            pos++;
		}

        // Copies from the bottom up so that no entry is overwritten before it is moved. In the
        // example, slot 4 gets the old slot 3 (20), and 10 falls off.
        for (int k = 4; k > pos; --k) {
            scoreNames[k] = scoreNames[k - 1];
            scoreValues[k] = scoreValues[k - 1];
        }
		
        scoreNames[pos] = playerName = name;
        scoreValues[pos] = score;
		
        return saveHighScores();
    }

    /**
     * If the record doesn't exist, build one with the default record. Then load the data from the record.
     */
    public void loadHighScores()
    {
        try {
            // Record id 3 holds five name/score pairs followed by the player name, in the order
            // saveHighScores writes them.
            DataInputStream dis = RandomUtil.readRecord("config", 3);
			
            if (dis == null) {
                // No record. Save the record with default value.
                saveHighScores();
            }
            else {
                // Read the stored data.
                for(int i = 0; i < 5; ++i)
                {
                    scoreNames[i] = dis.readUTF();
                    scoreValues[i] = dis.readInt();
                }
				
                playerName = dis.readUTF();
                dis.close();
            }
        } catch (Exception e) {
            // Any read failure, such as a short record, calls deleteRecord on "config". Values
            // read before the failure stay in memory, and the rest keep their defaults.
            RandomUtil.deleteRecord("config");
        }
    }
	
    /** Save the high scores as an RMS record. */
    public boolean saveHighScores()
    {
		// Writes writeUTF then writeInt for each rank, then playerName. loadHighScores must read
		// the fields in exactly this order.
		boolean ok = false;
		
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(output);

            for (int i = 0; i < 5; ++i) {
                dos.writeUTF(scoreNames[i]);
                dos.writeInt(scoreValues[i]);
            }
			
            dos.writeUTF(playerName);
			
			// A false result from writeRecord also calls deleteRecord on "config". An exception
			// only returns false.
			ok = RandomUtil.writeRecord("config", 3, output.toByteArray());
			
			if (!ok) {
				RandomUtil.deleteRecord("config");
			}
        } catch (Exception exp) {
		}
		
		return ok;
	}

	/**
	 * Tells whether the game is in the clearing state.
	 */
	public boolean isClearing()
	{
		// True only while resetBoard runs its forced repaint, so code called during that paint can
		// tell it is a clearing pass.
		return clearing;
	}

	/**
	 * Removes the game commands from the canvas and repaints it.
	 */
	public void resetBoard()
	{
		// Remove the game commands.
		clearing = true;

        // clearing was set just before this call. serviceRepaints makes the paint happen while the
        // flag is still true, and the flag is reset right after.
        gameCanvas.setCommands(nullCommand, nullCommand);
		gameCanvas.removeCommand(backToMenuCommand);
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
		clearing = false;
	}

	/**
	 * The one and only constructor.
	 */
	public GameMIDletRBT()
	{
        // Only fonts are created here. Everything that needs the Display waits for startApp.
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		defaultFont = Font.getDefaultFont();
	}
  
    /**
     * This method will be called when the MIDlet enters the Active state.
     *
     * @exception MIDletStateChangeException if the state change is not allowed.
     */
    public void startApp() throws MIDletStateChangeException
    {
		try
		{
			// display is null only on the first activation. Every later call takes the resume
			// branch below.
			if (display == null) {
				display = Display.getDisplay(this);                               

                game = new LevelScreen(this);

                scoreNames = new String[5];
                scoreValues = new int[5];

                for (int i = 0; i < 5; ++i) {
                    scoreNames[i] = "XXX";
                    scoreValues[i] = 0;
                }

                playerName = "";

                //
				// Show a loading screen.
				//
				Form loadingScreen = new Form(null);

				loadingScreen.append("Initializing...");
				display.setCurrent(loadingScreen);


				//
				// Create the resource and sound managers.
				//
				resourceManager = new ResourceManager(this);
				// SoundManager takes the resource manager, so it must be created after it.
				// loadOptions needs soundManager because it applies the sound flags.
				soundManager = new SoundManager(this, resourceManager);

                loadOptions();
                loadLevels();
                // Must follow the array creation above, because loading fills scoreNames and
                // scoreValues in place.
                loadHighScores();
				
                gameCanvas = new HudScreen( this);
                screen = gameCanvas;

				//
				// Load the resources.
				//
				resourceManager.load();
				
				// Leaves no level object after startup. Screen 23 and getGameCanvas start a fresh
				// game when game is null.
				game = null;
			}
			else {
				paused = false;
				// Resumes the canvas only if it is the current displayable. The level resumes only
				// when the play screen 23 was showing.
				if (gameCanvas != null && display.getCurrent() == gameCanvas) {
                    gameCanvas.resumeScreen();

                    if (currentScreen == 23 && game != null) {
						game.resume();
					}
				}
			}
        } catch (Exception e) {
		}
    }

    /**
     * This method will be called when the MIDlet enters the Paused state. This happens when the user terminates the
     * application or receives a phone call and a few other device-dependent events. It pauses the game.
     */
    public void pauseApp()
    {
		// Sets the paused flag and pauses the level, if one exists. The level then resumes in
		// startApp's resume branch, or when screen 23 is shown again.
		paused = true;

		if (game != null)
		{
			game.pause();
		}
		
		Thread.yield();
    }

    /**
     * This method will be called when the MIDlet enters the Destroyed state.
     *
     * @param unconditional A flag to set if the Mobile Interface Device (MID) must be ready to destroy the MIDlet
     *     immediately
     */
    public void destroyApp(boolean unconditional)
    {
        // Release the resources.
		if (resourceManager != null) {
			// Releases the resources and then calls notifyDestroyed itself, which is why
			// commandAction can also use this method as its quit path.
			resourceManager.release();
			resourceManager = null;
		}
		
		notifyDestroyed();
    }

    public int getPlayScreen()
    {
        // Picks the in-game menu: list 24 when the level state is 0, otherwise the pause list 26.
        return game.state == 0 ? 24 : 26;
    }

    /**
     * The previous screen, which showScreen records only when the screen changes. Back and the OK
     * on options return here. Some screens overwrite it to send Back to a fixed parent, such as 3
     * or 200.
     */
    private int lastScreen;
    
    /**
     * Two 0/1 flags. saveOptions applies index 0 as the sound-effects switch and index 1 as the
     * music switch.
     */
    public int[] options = { 1, 1 };
    /**
     * One 0/1 flag per collector card. Screen 200 sums these flags to count earned cards, so each
     * value is expected to be 0 or 1.
     */
    public int[] levelUnlocked = { 0, 0, 0, 0, 0 };
    /**
     * Snapshot taken when the options screen is entered from 3, 24 or 26. Back on screen 5 copies
     * it back into options.
     */
    public int[] savedOptions = new int[options.length];
    
    private boolean clearing = false;

    /**
     * Stack of list selections used to restore the cursor on return. OK pushes an (index, 0) pair,
     * and showScreen pops one entry per list or text screen. Example: index 1 on screen 3 opens
     * 200 and pushes 1 and 0. Screen 200 pops the 0 and starts at the top, and Back pops the 1 so
     * the cursor returns to the second item.
     */
    private byte [] inputHistory = new byte[16];
    private byte historyIndex = 0;
    
    /**
     * This is the event handler of command events.
     *
     * @param commandReceived The received command
     * @param currentDisplay The displayable the command came from
     */
    public synchronized void commandAction(Command commandReceived, Displayable currentDisplay)
    {
        // From here on, both Back commands share one code path.
        if (backToMenuCommand == commandReceived) {
            commandReceived = backCommand;
        }

        //
		// No command processing before the first real screen is shown.
		//
		if (currentScreen == 0 ||
			currentScreen == -1)
		{
			return;
		}

		try
		{
			boolean haveInput = false;
			boolean consumed = false;
			int nextScreen = currentScreen;
			int currentIndex = 0;
			
			// The selection comes from the List or the canvas. Any other displayable, such as the
			// name form, gives -1.
			if (currentDisplay instanceof List) {
				currentIndex = ((List)currentDisplay).getSelectedIndex();
			}
			else if (currentDisplay instanceof HudScreen) {
				currentIndex = ((HudScreen)currentDisplay).getSelectedIndex();
			}
			else {
				currentIndex = -1;
			}

			// List.SELECT_COMMAND is the implicit select on a List, and it is handled the same as
			// OK.
			if (commandReceived == okCommand || commandReceived == List.SELECT_COMMAND)
			{
				//
				// OK button
				//
				haveInput = true;

                switch (currentScreen)
                {
                    // Screen 2 is reached through quitCommand. Index 1 turns the command into
                    // Back, and any other index exits the MIDlet.
                    case 2:
                        if (currentIndex == 1) {
                            commandReceived = backCommand;
                            break;
                        }
                        destroyApp(true);
                        consumed = true;
                        break;
                    case 3:
                        // The top menu: the list index selects the next screen.
                        nextScreen = menuScreens[currentIndex];

                        // Index 5 of the top menu maps to 7. The board is cleared before that text
                        // screen is shown.
                        if (7 == nextScreen) {
                            resetBoard();
                        }
                        break;
                    case 5:
                        // On the options screen, the list select flips the selected option and
                        // stays on the screen. Only okCommand leaves, returning to lastScreen.
                        if (commandReceived != okCommand) {
                            toggleOption(currentIndex, 1);
                            consumed = true;
                            break;
                        }
                        nextScreen = lastScreen;
                        break;
                    case 20:
                        {
							String name = nameField.getString();
							
							if (name.length() != 0)
							{
								//
								// Add the new record; show the list if it was saved.
								//
								if (addHighScore(nameField.getString(), game.getTotalScore())) {
                                    nextScreen = 303;
								}
								
								// nameField is dropped even when the save returns false. In that
								// case nextScreen is still 20, so the entry form is built again.
								nameField = null;
								break;
							}

							//
							// Need a name to save, so show a warning message.
							//
							message = "Please choose a name.";
							// Screen 1 shows the message. lastScreen becomes 20 on this switch, so
							// Back returns to the entry form.
							nextScreen = 1;
						}
						break;
                    case 21:
                    case 34:
                        // Screens 21 and 34 are dismissed with OK. Their dialog images are cleared
                        // before play continues on 23.
                        clearDialogImages();
                        nextScreen = 23;
                        break;
                    case 23:
						// On the play screen, OK never changes screens. It only sets the level's
						// fireHeld flag.
						game.fireHeld = true;
						consumed = true;
						break;
                    case 24:
                    case 26:
                        // Indices on the in-game menus: 0 returns to play, 2 opens options, and 3
                        // opens the help page for level states 1 to 3 (screens 312 to 314).
                        if (currentIndex == 0) {
                            nextScreen = 23;
                            break;
                        }
                        if (currentIndex == 2) {
                            nextScreen = 5;
                            break;
                        }
                        if (currentIndex == 3) {
                            // Erase game view.
                            resetBoard();

                            if (game.state == 1) {
                                nextScreen = 312;
                                break;
                            }
                            if (game.state == 2) {
                                nextScreen = 313;
                                break;
                            }
                            if (game.state == 3) {
                                nextScreen = 314;
                            }
                            break;
                        }
                        // Any other index on list 24 returns to the top menu and releases the
                        // level. On list 26, the cards are saved first: index 4 quits the same
                        // way, and the rest open the score summary 103.
                        if (currentScreen == 24) {
                            nextScreen = 3;
                            releaseGame();
                            break;
                        }
                        saveLevels();
                        if (currentIndex == 4) {
                            nextScreen = 3;
                            releaseGame();
                            break;
                        }
                        game.clampBestScore();
                        nextScreen = 103;
                        break;
                    case 27:
                    case 102:
                        clearDialogImages();
						// Screens 27 and 102 are level intros. OK restarts the current stage and
						// enters play.
						game.startLevel(game.stage);
                        nextScreen = 23;
						break;
                    case 28:
                        saveLevels();
                        game.clampBestScore();
                        if (currentIndex == 0) {
                            // At the level end, index 0 enters the next level state from level 1
                            // and shows intro 102. Other indices show the score summary 103. The
                            // cards are saved either way.
                            game.enterLevel(game.state);
                            game.startLevel(1);
                            nextScreen = 102;
                            break;
                        }
                        nextScreen = 103;
                        break;
                    case 101:
                        clearDialogImages();
                        nextScreen = 102;
                        break;
                    case 103:
                        // A qualifying total opens the name entry 20. Otherwise the game restarts
                        // straight into play.
                        if (isHighScore(game.getTotalScore())) {
                            nextScreen = 20;
                            break;
                        }
                        resetBoard();
                        game.restart();
                        nextScreen = 23;
                        break;
                    case 200:
                        {
                            // Map the index in the list of earned cards to the card number.
                            int card = currentIndex;

                            // Turns a position in the list of earned cards into a card number by
                            // skipping locked cards. Example: with flags 1,0,1,1,0 and index 1,
                            // count 1 is locked and 1 >= 1, so card becomes 2 and screen 203 opens
                            // for the third card.
                            for (int count = 0; count < 5; ++count) {
                                if (levelUnlocked[count] == 0 && card >= count) {
                                    ++card;
                                }
                            }
                            nextScreen = card + 201;
                        }
                        break;
                    case 301:
                        resetBoard();
                        // The selected index on screen 301 picks help page 311 to 314.
                        nextScreen = helpScreens[currentIndex];
                        break;
                    case 303:
                        resetBoard();
						game.restart();
                        nextScreen = 23;
						break;
                    case 311:
                    case 312:
                    case 313:
                    case 314:
                        // OK on a help page acts exactly like Back.
                        commandReceived = backCommand;
                        break;
                    default:
                        // Screens not listed here swallow OK without changing screens.
                        consumed = true;
                        break;
				}

				//
				// Save the selected index so that Back can restore it,
				// except on the options screen.
				//
				if (!consumed && commandReceived != backCommand && currentScreen != 5)
				{
					// Screens 3 and 23 are roots, so going to either one empties the history. For
					// other targets, the index and a 0 are pushed: showScreen pops the 0 as the
					// new screen's cursor, and the index stays on the stack for Back.
					switch(nextScreen)
					{
                        case 3:
                        case 23:
						//
						// Reset history
						//
						historyIndex = 0;
						break;
					
					default:
						//
						// Save history
						//
						inputHistory[historyIndex++] = (byte) currentIndex;
						inputHistory[historyIndex++] = (byte) 0;
	
						break;
					}
				}
			}
			else if (commandReceived == previousCommand)
			{
				switch (currentScreen)
				{
					case 5:
						haveInput = true;
						// toggleOption ignores the sign of its second argument, so Previous and
						// Next both flip the value.
						toggleOption(currentIndex, -1);
						consumed = true;
						break;
					default:
						consumed = true;
						break;
				}

				if (!consumed) {
					if (nextScreen != currentScreen) {
						inputHistory[historyIndex++] = 0;
					}
					else {
						inputHistory[historyIndex++] = (byte) currentIndex;
					}
				}
			}
			else if (commandReceived == nextCommand)
			{
				switch (currentScreen)
				{
					case 5:
						haveInput = true;
						toggleOption(currentIndex, 1);
						consumed = true;
						break;
					default:
						consumed = true;
						break;
				}

				if (!consumed) {
					if (nextScreen != currentScreen) {
						inputHistory[historyIndex++] = 0;
					}
					else {
						inputHistory[historyIndex++] = (byte) currentIndex;
					}
				}
			}

			// Every command except Back and Cancel is handled in this branch. Back and Cancel go
			// to the else branch, which returns to the previous screen.
			if (commandReceived != backCommand && commandReceived != cancelCommand)
			{
				if (commandReceived == optionsCommand)
				{
					//
					// This is used in the game to enter pause mode.
					//
					if (game != null)
					{
						// Options acts as the pause key during play. It pauses the level and shows
						// menu 24 or 26, as chosen by getPlayScreen.
						game.pause();
						nextScreen = getPlayScreen();
					}
				}
				else if (commandReceived == quitCommand)
				{
					// On screen 33, shown by onInitResult when initialization fails, Quit exits at
					// once. Elsewhere it opens the confirmation list 2.
					if (currentScreen == 33) {
						consumed = true;
						destroyApp(true);
					}
					else {
						nextScreen = 2;
					}
				}
				else if (commandReceived == yesCommand)
				{
					if (currentScreen == 44) {
					}

					nextScreen = 23;
				}
				else if (commandReceived == noCommand)
				{
					// No returns to play only from screen 44. From any other screen it goes to the
					// top menu.
					if (currentScreen == 44) {
						nextScreen = 23;
					}
					else
					{
						nextScreen = 3;
					}
				}
				else
				{
					boolean exited = false;
					boolean saveIndex = false;
					boolean saveZero = false;

					//
					// Exit command for menu screens.
					//
					if (commandReceived == HudScreen.EXIT_COMMAND && !haveInput)
					{
						consumed = true;
					}
					
					if (nextScreen == 23)
					{
						//
						// Reset history.
						//
						historyIndex = 0;
					}
					
					if (saveIndex)
					{
						inputHistory[historyIndex++] = (byte) currentIndex;
					}

					if (saveZero)
					{
						inputHistory[historyIndex++] = (byte) 0;
					}

					if (exited)
					{
						consumed = true;
					}
				}
			}
			else
			{
				// From the in-game menus, Back returns to play. Elsewhere it returns to lastScreen
				// after clearing any dialog images.
				switch (currentScreen)
				{
	                case 24:
	                case 26:
	                    nextScreen = 23;
						break;
	                default:
	                    clearDialogImages();
	                    nextScreen = lastScreen;

	                    if (currentScreen == 5) {
	                        // Back on the options screen restores the saved options.
	                        for (int i = 0; i < options.length; ++i) {
	                            options[i] = savedOptions[i];
	                        }

	                        // Writing the restored values also re-applies them to the sound
	                        // manager.
	                        saveOptions();
	                    }
	                    break;
				}
			}

			if (!consumed)
			{
                // The extra Back is taken off the old view before switching. showScreen adds it
                // again where the new left command is Back.
                currentDisplay.removeCommand(backToMenuCommand);
				
				showScreen(nextScreen);
			}
        }
        catch (Exception e) {
        }
    }

    /**
     * Shows the given screen with the passed message.
     * @param screen The screen to show.
     * @param message The message to display.
     */
    public void showMessageScreen(int screen, String message)
    {
        // Stores the text in the shared message field, which screens 1, 32 and 33 display, and
        // then shows the screen.
        if (null == message)
        {
            message = "";
        }

        this.message = message;
        showScreen(screen);
    }

    
    
    /**
     * Convert the argument to an "On" or "Off" string.
     * @param val The value.
     * @return "On" or "Off"
     */
    private String onOffLabel(int val)
    {
        return val != 0 ? "On" : "Off";
    }
    
    /**
     * Targets of the top menu (screen 3), by selected index. The order has to match the items of
     * TextTable.newGameItems.
     */
    private static final int [] menuScreens = new int[] { 23, 200, 302, 5, 301, 7, 2 };

    /**
     * Indexed by the selection on screen 301. Subtracting the first entry turns screens 311 to 314
     * into indices 0 to 3 of TextTable.helpTexts.
     */
    private static final int [] helpScreens = new int[] { 311, 312, 313, 314 };
    
    /** The currently showing screen. */
    public int currentScreen = -1;

    /** The message shown on the message screens. */
    public String message;
    
    /**
     * The only method that should change the current screen and should
     * perform all the appropriate operations.  This is the main screen
     * switch.
     *
     * @param screen The screen to show
     */
    public void showScreen(int screen)
    {
        try
        {
            Displayable view = null;
            String [] list = null;
            String [] imageLabels = null;
            String text = null;
            String title = null;
            String titleList = null;
            
            // Later decides whether the canvas is resumed and marked dirty. Screen 33 forces it to
            // true.
            boolean changingScreens = currentScreen != screen;
            Command leftCommand = backCommand;
            Command centerCommand = null;
            boolean clearTitles = false;
            boolean exit = false;
            boolean formShown = false;

            // Every showScreen call made while on the play screen pauses the level. Screen 23
            // resumes it when shown again.
            if (currentScreen == 23 && game != null)
            {
                game.pause();
            }

            if (screen != currentScreen)
            {
                // Moves only on a real change, so redrawing the same screen, as toggleOption does
                // for 5, keeps the Back target.
                lastScreen = currentScreen;
            }

			//
			// Default text panel layout.
			//
            if (screen == 7 || screen == 2 ||
                screen > 310 && screen < 315 ||
                historyIndex == 0 && screen != 3)
            {
                // Sets up a full-screen panel with 3-pixel margins. It applies to screens 7 and 2,
                // help pages 311 to 314, and any screen other than 3 reached with an empty
                // history. Other screens keep the previous layout or set their own below.
                this.screen.layoutPanel(3, 3, HudScreen.screenWidth - 6, HudScreen.screenHeight - 6, 3, true, true, 0xFFFFFF, 0xFA191B, 0x000000);
            }

            switch (screen)
            {
                case 0:
                    text = "Initializing...";
                    break;
                case 1:
                    text = message;
                    break;
                case 2:
                    title = TextTable.titles[0];
                    titleList = TextTable.titles[1];
                    list = TextTable.mainMenuItems;
                    centerCommand = okCommand;
                    break;
                case 3:
                    {
                        gameCanvas.setView(0);

                        list = TextTable.newGameItems;

                        this.screen.reset(3);

                        // The list panel starts 58 pixels down and leaves 15 pixels at the bottom.
                        // Screens 200 and 301 repeat the same geometry.
                        this.screen.layoutPanel(3, 58, HudScreen.screenWidth - 3 - 3, HudScreen.screenHeight - 58 - 3 - 15, 3, true, false, 0xFFFFFF, 0xFA191B, 0x000000);

                        this.screen.scrollY = 0;

                        centerCommand = okCommand;
                        leftCommand = quitCommand;
                    }

                    break;
                case 5:
                    // The snapshot is taken only when coming from a menu, not when 5 redraws
                    // itself after a toggle. Back therefore restores the values from before the
                    // first toggle.
                    if (currentScreen == 3 || currentScreen == 24 || currentScreen == 26) {
                        for (int option=0; option<options.length; ++option) {
                            savedOptions[option] = options[option];
                        }
                    }
                    list = new String[options.length];

                    for (int option=0; option<options.length; ++option)
                    {
                        list[option] = TextTable.optionLabels[option];
                        // Each item is the option label with "On" or "Off" appended, depending on
                        // the flag.
                        list[option] += onOffLabel(options[option]);
                    }

                    title = "Options";
                    centerCommand = okCommand;
                    break;
                case 7:
                    text = 
                        "ROBOTS: the movie\n" +
                        "\u00a9 Copyright 2004 Acme Mobile Inc. All Rights Reserved.\n" +
                        "\nv.1.0\n" +
                        "\nFor customer support, go to www.acme-mobile.example using a PC browser.\n" +
                        "\nBy using this service, you agree to the following terms and conditions as well all provisions of our website Terms of Use at www.acme-mobile.example.  Acme Mobile grants you a limited license to download and use the content provided over this service, which is the property of Acme Mobile, Inc. or its licensors, solely to access and play Acme Mobile games.  You may not use the content for any other purpose.  Acme Mobile services should not be used during activities where distractions may be hazardous.  Acme Mobile is not responsible for any damages resulting from your failure to comply with this warning.  Acme Mobile content services are provided on an \"as is\" and \"as available\" basis.  Acme Mobile expressly disclaims all warranties of any kind.  Acme Mobile is not responsible for service provider charges incurred by users while accessing this service.\n" +
                        "\nROBOTS TM & \u00a9 2005 Example Film Studios. All Rights Reserved.\n" +
                        "\n$Name: RBT_20050202_J $\n" +
                        "\nDevice ID: 44" +
                        "\n20050202-1143";
                    // back
                    leftCommand = backCommand;
                    break;
                case 20:
                    {
                        // Uses a Form so that a TextField can take input. formShown makes the
                        // common tail below skip the canvas setup.
                        Form f = new Form("ROBOTS");
                        view = f;
                        f.append("Congratulations! You made the high score list!\n" +
                            "\n" +
                            "Enter your character's name:");

                        // Allows at most 5 characters and is prefilled with the last name entered.
                        nameField = new TextField(null, playerName, 5, TextField.ANY);
                        f.append(nameField);

                        f.removeCommand(backCommand);
                        f.addCommand(okCommand);
                        f.setCommandListener(this);
                        display.setCurrent(f);
                        formShown = true;
                        historyIndex--;	// Don't put on the stack
                    }
                    break;
                case 21:
                    text = "Placeholder text for STR_GUIDE (instructions before starting new game)";
                    centerCommand = okCommand;
                    leftCommand = nullCommand;
                    break;
                case 22:
                case 23:
                    {
                        // Screen 22 is shown as 23, and both reset the history because play is a
                        // root.
                        screen = 23;
                        historyIndex = 0;
                        this.screen.clearMenu();
                        gameCanvas.inGame = true;

                        if (null == game) {
                            resetBoard();
                        }

                        // Start the game music only once.
                        if (!gameMusicStarted) {
                            gameMusicStarted = true;
                            soundManager.playSound(AnimationTable.GAME_MUSIC, AnimationTable.GAME_MUSIC_VOLUME);
                        }

                        // Recorded before a game may be started, so only the very first entry into
                        // play shows the intro dialog below.
                        boolean firstStart = game == null;

                        if (game == null) {
                            startNewGame(screen == 22);
                        }

                        if (game != null) {
                            Displayable gameView;

                            // A paused level is resumed on the existing canvas. If resume returns
                            // false, showScreen returns at once, leaving currentScreen unchanged.
                            if (game.isPaused()) {
                                if (!game.resume()) {
                                    return;
                                }
                                gameView = gameCanvas;
                            } else {
                                gameView = getGameCanvas();

                                if (gameView == null) {
                                    text = "_startGame: error";
                                }
                            }
                            view = gameView;
                        }

                        leftCommand = optionsCommand;

                        // The OK soft key is offered in play only when the level uses fire, which
                        // ties in with the fireHeld handling in commandAction.
                        if (game.usesFire()) {
                            centerCommand = okCommand;
                        }

                        // On the first start, the level is paused and the intro dialog (screen 34)
                        // is shown instead. The early return skips the common tail, because
                        // showDialog's own showScreen call has already set up 34.
                        if (firstStart) {
                            showDialog(new Image[] { getImage(8, 0) },
                                "Hi, I'm Rodney Copperbottom!\n\nMy friends Piper Pinwheeler, Crank Casey, and Fender are helping me collect parts to repair my newest invention: the Wonderbot! We're all in different areas of the City. Help us out, and you can earn each of our ROBOTS: the movie Collector Cards.\n\n- Move the magnetic Robot Finder to locate Rodney and his friends\n- Press OK to join their fun!");
                            game.pause();
                            return;
                        }
                        break;
                    }
                case 24:
                    list = TextTable.gameMenuItems;
                    centerCommand = okCommand;
                    break;
                case 26:
                    list = TextTable.pauseMenuItems;
                    centerCommand = okCommand;
                    break;
                case 27:
                    title = game.getTitleText();
                    text = "Attempts left: " + game.lives + "\n" +
                        "Press OK to start!";
                    // Rounds the round time up to whole seconds. Example: 30001 gives (30001 +
                    // 999) / 1000 = 31, and 30000 gives 30.
                    game.secondsLeft = (game.getRoundTime(game.stage) + 999) / 1000;
                    game.clearTexts();
                    centerCommand = okCommand;
                    leftCommand = null;
                    break;
                case 28:
                    title = game.currentScore + TextTable.levelEndTitles[0];
                    titleList = TextTable.levelEndTitles[1];
                    list = TextTable.levelEndItems;
                    centerCommand = okCommand;
                    leftCommand = null;
                    break;
                case 32:
                    // Releases the level when the error comes from play. lastScreen is forced to
                    // 3, so Back from this screen always leads to the top menu.
                    if (currentScreen == 23) {
                        currentScreen = 32;
                        releaseGame();
                    }
                    lastScreen = 3;
                    text = message == null ? "" : message;
                    break;
                case 33:
                    text = message;
                    changingScreens = true;
                    leftCommand = nullCommand;
                    centerCommand = quitCommand;
                    this.screen.scrollY = 0;
                    break;
                case 34:
                    text = pendingMessage;
                    pendingMessage = null;
                    centerCommand = okCommand;
                    leftCommand = nullCommand;
                    break;
                case 101:
                    setDialogImages(game.getFrontImages());
                    text = game.getStatusText();
                    centerCommand = okCommand;
                    leftCommand = null;
                    break;
                case 102:
                    {
                        String prefix = "";

                        // When a bonus was earned, the intro shows the back images and the win
                        // text above the level line.
                        if (game.bonusEarned)
                        {
                            setDialogImages(game.getBackImages());
                            prefix = game.getWinText() + "\n\n";
                        }

                        text = prefix +
                            "Level " + game.stage + "\n" +
                            "You have " + (game.getRoundTime(game.stage) + 999) / 1000 + " seconds" + "\n" +
                            "Press OK to start!";

                        game.secondsLeft = (game.getRoundTime(game.stage) + 999) / 1000;
                        game.clearTexts();
                        centerCommand = okCommand;
                        leftCommand = null;
                    }

                    break;
                case 103:
                    title = "Scores!";
                    text =
                        "Rodney\n" + game.bestScore1 + "\n\n" +
                        "Fender" + "\n" + game.bestScore3 + "\n\n" +
                        "Piper & Crank" + "\n" + game.bestScore2 + "\n\n" +
                        "Total" + "\n" + (game.bestScore1 + game.bestScore3 + game.bestScore2);
                    centerCommand = okCommand;
                    leftCommand = nullCommand;
                    break;
                case 200:
                {
                    // Adds up the 0/1 flags to size the list of earned cards.
                    int cardCount = levelUnlocked[0] + levelUnlocked[1] + levelUnlocked[2] + levelUnlocked[3] + levelUnlocked[4];

                    if (cardCount > 0)
                    {
                        String[] cardNames = new String[cardCount];

                        int progress = 0;

                        for (int i=0; i<5; ++i)
                        {
                            // Keeps the card order, so list position and card number differ by the
                            // number of locked cards before it. commandAction undoes this for case
                            // 200.
                            if (levelUnlocked[i] == 1)
                            {
                                cardNames[progress++] = TextTable.cardNames[i];
                            }
                        }

                        list = cardNames;
                        this.screen.reset(3);

                        this.screen.layoutPanel(3, 58, HudScreen.screenWidth - 3 - 3, HudScreen.screenHeight - 58 - 3 - 15, 3, true, false, 0xFFFFFF, 0xFA191B, 0x000000);

                        this.screen.scrollY = 0;

                        centerCommand = okCommand;
                    }
                    else
                    {
                        text = "Complete game levels to earn Collector Cards of Rodney Copperbottom and his friends!";

                        this.screen.reset(3);

                        this.screen.layoutPanel(3, 3, HudScreen.screenWidth - 6, HudScreen.screenHeight - 6 - 15, 3, true, true, 0xFFFFFF, 0xFA191B, 0x000000);

                        this.screen.scrollY = 0;

                        centerCommand = nullCommand;
                    }

                    // Back from the card list always returns to the top menu.
                    lastScreen = 3;
                    leftCommand = backCommand;
                    
                    break;
                }
                case 201:
                case 202:
                case 203:
                case 204:
                case 205:
                    // screen - 201 gives the card index 0 to 4. A locked card shows the hint text
                    // instead of its own text.
                    if (levelUnlocked[screen - 201] != 0)
                    {
                        text = TextTable.cardTexts[screen - 201];

                        this.screen.scrollY = TextTable.cardScrollY[screen - 201];
                        this.screen.setCardImage(TextTable.cardImages[screen - 201], 3, 3, Graphics.TOP | Graphics.LEFT);

                        Image cardImage = this.screen.getCardImage();
                        int cardTextY = 3;
                        int cardTextX = 3;

                        // Place the text below the card image.
                        if (cardImage != null)
                        {
                            // Example: a 40-pixel-high image puts the text at y = 3 + 40 + 3 = 46.
                            cardTextY += cardImage.getHeight() + 3;
                        }

                        this.screen.layoutPanel(cardTextX, cardTextY, HudScreen.screenWidth - 3 - cardTextX, HudScreen.screenHeight - 3 - cardTextY, 3, true, true, 0xFFFFFF, 0xFA191B, 0x000000);
                    }
                    else
                    {
                        text = "Complete game levels to earn Collector Cards of Rodney Copperbottom and his friends!";

                        this.screen.layoutPanel(3, 3, HudScreen.screenWidth - 6, HudScreen.screenHeight - 6, 3, true, true, 0xFFFFFF, 0xFA191B, 0x000000);
                        this.screen.scrollY = 0;
                    }

                    // Back from a card returns to the card list.
                    lastScreen = 200;
                    centerCommand = nullCommand;
                    leftCommand = backCommand;

                    break;
                case 301:
                {
                    list = TextTable.helpItems;

                    lastScreen = 3;

                    this.screen.layoutPanel(3, 58, HudScreen.screenWidth - 3 - 3, HudScreen.screenHeight - 58 - 3 - 15, 3, true, false, 0xFFFFFF, 0xFA191B, 0x000000);

                    this.screen.scrollY = 0;

                    centerCommand = okCommand;
                    leftCommand = backCommand;
                }
                break;
                case 302:
                {
                    title = "High Scores";
                    text = highScoreText(true);
                    lastScreen = 3;
                    centerCommand = nullCommand;
                    leftCommand = backCommand;
                    break;
                }
                case 303:
                {
                    title = "High Scores";
                    text = highScoreText(true);
                    // Unlike 302, this copy of the table is reached after a name entry. Its OK
                    // restarts the game through commandAction.
                    centerCommand = okCommand;
                    leftCommand = nullCommand;
                }
                break;
                case 311:
                case 312:
                case 313:
                case 314:
                    // Subtracting 311 turns help screens 311 to 314 into text indices 0 to 3.
                    text = TextTable.helpTexts[screen - helpScreens[0]];
                    centerCommand = okCommand;
                    leftCommand = backCommand;
                    break;
                default:
                    break;
            }

            
            // Three outcomes follow. A Form made current above is left alone. A view with no list
            // or text, which is the play canvas, only gets its commands. List or text content is
            // drawn on the HudScreen, which then becomes the view.
            if (!formShown)
            {
                if (list == null && text == null)
                {
                    if (view != null)
                    {
                        // The HudScreen takes both soft keys through setCommands. Other
                        // displayables get standard addCommand calls.
                        if (view == this.screen)
                        {
                            this.screen.setCommands(leftCommand, centerCommand);
                        }
                        else
                        {
                            if (leftCommand != null)
                            {
                                view.addCommand(leftCommand);
                            }

                            if (centerCommand != null)
                            {
                                view.addCommand(centerCommand);
                            }
                        }
                    }
                }
                else
                {
                    if (changingScreens)
                    {
                        this.screen.resumeScreen();
                        gameCanvas.dirty = true;
                    }

                    if (clearTitles)
                    {
                        titleList = "";
                        title = "";
                    }

                    // Pops one history entry as the initial selection. With an empty history, the
                    // cursor starts at 0.
                    byte selectedItemIndex = 0;
                    
                    // Restore the selection saved in the history.
                    if (historyIndex > 0)
                    {
                        --historyIndex;
                        selectedItemIndex = inputHistory[historyIndex];
                    }
                    else
                    {
						historyIndex = 0;
                    }

                    if (list != null)
                    {
                        this.screen.showList(title, titleList, list, imageLabels, exit, selectedItemIndex);
                    }
                    else
                    {
                        this.screen.showText(title, titleList, text, selectedItemIndex);
                    }

                    this.screen.setCommands(leftCommand, centerCommand);
                    view = this.screen;
                }

                // Every view with Back on the left also gets the SCREEN-type Back, which
                // commandAction treats as the same command.
                if (null != view && backCommand == leftCommand)
                {
                    view.addCommand(backToMenuCommand);
                }

				// Calls setCurrent only when the view changes, so redrawing the canvas does not
				// reset it.
				if (display.getCurrent() != view)
				{
					display.setCurrent(view);
				}
					
                view.setCommandListener(this);

                requestRepaint();
			}
			
            // Updated last, so every check above still sees the previous screen.
            currentScreen = screen;
        }
        catch (Exception e)
        {
            // Any failure while building a screen shows screen 32 with the exception's message.
            showMessageScreen(32, e.getMessage());
		}
    }
	
	/**
	 * Builds name, score and a dashed line for each of the five ranks, for example
	 * "XXX\n0\n----------\n" for a default entry. It returns an empty string when isActive is
	 * false.
	 */
	private String highScoreText(boolean isActive)
	{
        String scoreText = "";

		if (isActive) {
            for (int rank=0; rank<5; ++rank)
            {
                scoreText += (
                    scoreNames[rank] + "\n" +
                    scoreValues[rank]
                    + "\n----------\n");
            }
        }

		return scoreText;
	}

	/**
	 * Drops the level and its header images, releases the canvas and empties the image cache. When
	 * no level exists, a call does nothing.
	 */
	private void releaseGame()
	{
		if (game != null) {
			game.unloadHeaderImages();
			game = null;
			gameCanvas.release();
			clearImageCache();
            System.gc();
        }
	}

	/**
	 * Receives the initialization result. A 0 finishes startup: it unloads a startup image, starts
	 * the menu music, sets the canvas images, starts the canvas transition and clears
	 * initializing. Any other result shows screen 33, where Quit exits.
	 */
	public void onInitResult(int result, String filename)
	{
		if (result == 0)
		{
            unloadImage(1, 1);

			// Start the menu music.
            soundManager.playSound(AnimationTable.MENU_MUSIC, AnimationTable.MENU_MUSIC_VOLUME);

            gameCanvas.soundSetting = getImage(3, 0);
            gameCanvas.backgroundImage = getImage(2, 0);

            gameCanvas.startTransition(0, 3000);

            initializing = false;
        }
		else
		{
			String message;
			
			// Results 1, 3 and 4 give an empty message, 2 gives the network text, and any other
			// value gives a generic error.
			switch(result)
			{
				case 1:
					message = "";
					break;
				case 2:
					message = "Network access error. Please check the network settings or try again.";
					break;
				case 3:
				case 4:
					message = "";
					break;
				default:
					message = "Initialization error";
					break;
			}
			
			showMessageScreen(33, message);
		}
	}

	/**
	 * Clears cached images and the canvas before creating and starting a fresh level.
	 */
	private void startNewGame(boolean newEmptyGame)
	{
		clearImageCache();
		gameCanvas.clearScreen();
		game = new LevelScreen(this);
		game.start();
	}

	public void playSound(int id, int volume)
	{
		soundManager.playSound(id, volume);
    }

	/**
	 * Plays music only when the music flag (options[1]) is on, stopping the current playback
	 * first.
	 */
	public void playMusic(int id)
	{
		if (options[1] != 0) {
			soundManager.stop();
			soundManager.playMusic(id);
		}
	}

    /**
     * Unloads two startup images and the canvas images, then blocks, sleeping 100 ms at a time,
     * until initializing is false. Only after that does it show the top menu.
     */
    public void shutdown()
    {
        gameCanvas.setView(0);

        unloadImage(1, 3);
        unloadImage(1, 2);
		
		gameCanvas.soundSetting = null;
		gameCanvas.backgroundImage = null;
		
		// Wait until the initialization has finished.
		while (initializing)
		{
			try
			{
				Thread.sleep(100);
            } catch (Exception ignore) {
            }
		}

		showScreen(3);
        System.gc();
    }

    /**
     * Returns the game canvas, starting a new game first if none is running.
     *
     * @return The canvas reference, or null on error.
     * @exception Exception on exception
     */
    private HudScreen getGameCanvas() throws Exception
    {
        // Starts a game if none exists and returns the shared canvas. A failure while starting
        // returns null, which screen 23 turns into an error text.
        try
        {
            if (game == null)
            {
                //
                // Start a new game.
                //
                startNewGame(false);
            }
            return gameCanvas;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    public void setDialogImages(Image[] images)
    {
        dialogImages = images;
    }
    
    public void clearDialogImages()
    {
        if (dialogImages != null)
        {
            setDialogImages(null);
        }
    }
    
    /**
     * Holds the images shown with the current dialog text. They are set for the intro dialog and
     * for screens 101 and 102, and cleared when those screens are dismissed.
     */
    public Image [] dialogImages;
    private String pendingMessage;

    /**
     * Parks the text in pendingMessage, which screen 34 reads and clears. It then sets the images,
     * marks the canvas as having a dialog open, removes the Options command and shows 34.
     */
    private void showDialog(Image [] dialogImages, String message)
    {
        this.pendingMessage = message;

        setDialogImages(dialogImages);

        gameCanvas.requestRepaint();

        gameCanvas.dialogOpen = true;

        gameCanvas.removeCommand(optionsCommand);
        showScreen(34);
    }


    
    /**
     * Toggles the specified option.
     * 
     * @param option
     * @param adjustment +1 to go forward, -1 to go backward
     */
    public void toggleOption(int option, int adjustment)
    {
		// Flips the flag between 0 and 1, then saves it and applies it to the sound manager. On
		// screen 5 it pushes the option index before redrawing, so the redraw pops it and the
		// cursor stays on that option.
		if (options[option] == 0)
		{
			options[option] = 1;
        }
		else
		{
			options[option] = 0;
		}

		saveOptions();

        if (currentScreen == 5)
		{
            inputHistory[historyIndex++] = (byte) option;
            showScreen(5);
        }
    }

	/**
	 * Load level unlocked rows from persistent storage.
	 */
	public void loadLevels()
	{
		try
		{
            // Record id 2 holds one int per card flag, in array order.
            DataInputStream dis = RandomUtil.readRecord("config", 2);
			
			if (dis == null)
			{
				// No record. Save the record with default value.
				saveLevels();
			}
			else
			{
				// Read the stored data.
                for (int i=0; i<levelUnlocked.length; ++i)
				{
					levelUnlocked[i] = dis.readInt();
				}

				dis.close();
			}

		}
		catch (Exception e)
		{
			// A failed read calls deleteRecord on "config". Flags read before the failure keep
			// their new values.
			RandomUtil.deleteRecord("config");
		}
	}
	
	/**
	 * Save level unlocked rows to persistent storage.
	 */
	public boolean saveLevels()
	{
		boolean ok = false;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			for (int i=0; i<levelUnlocked.length; ++i)
			{
				dos.writeInt(levelUnlocked[i]);
			}

			// Returns false on an exception or a failed write, and a failed write also calls
			// deleteRecord.
			ok = RandomUtil.writeRecord("config", 2, baos.toByteArray());
			
			if (!ok)
			{
				RandomUtil.deleteRecord("config");
			}
		}
		catch (Exception exp)
		{
		}
		
		return ok;
    }

    private boolean saveOptions()
    {
        // Stops the current playback when sound (index 0) is switched off, then applies both flags
        // before writing record id 1 as one int per option.
        if (options[0] == 0)
        {
			soundManager.stop();
		}
		
		soundManager.setSoundEnabled(options[0] != 0);
		soundManager.setMusicEnabled(options[1] != 0);
		
		boolean ok = false;
		
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i=0; i<options.length; ++i)
            {
                dos.writeInt(options[i]);
            }

            ok = RandomUtil.writeRecord("config", 1, baos.toByteArray());
			
			if (!ok) {
				RandomUtil.deleteRecord("config");
			}
        } catch (Exception exp) {
		}
		
		return ok;
    }

    /**
     * If the record doesn't exist, build one with the default record. Then
     * load the data from the record.
     */
    private void loadOptions()
    {
        try
        {
            // When no record exists, the defaults (1, 1) are written, which also applies them to
            // the sound manager.
            DataInputStream dis = RandomUtil.readRecord("config", 1);
			
            if (dis == null)
            {
                // No record. Save the record with default value.
                saveOptions();
            }
            else
            {
                // Read the stored data.
                for (int i = 0; i < options.length; ++i)
                {
                    options[i] = dis.readInt();
                }

                dis.close();
            }
        }
        catch (Exception e)
        {
            RandomUtil.deleteRecord("config");
        }

        // The flags are applied even after a failed load, using whatever options holds at that
        // point.
        soundManager.setSoundEnabled(options[0] != 0);
        soundManager.setMusicEnabled(options[1] != 0);
    }

    /**
     * Set the first time play is shown and never reset, so the game music is requested only once
     * per run.
     */
    private boolean gameMusicStarted = false;
    /**
     * Maps Integer keys built by getImage as category | (id << 16) to loaded images.
     */
    public Hashtable imageCache = new Hashtable(13);
    
    /**
     * A flat list of 21 pairs, each with a first value of 0 and a second value running from 0 to
     * 20.
     */
    public int [] gridCoords =
	{
		0, 0,
		0, 1,
		0, 2,
		0, 3,
		0, 4,
		0, 5,
		0, 6,
		0, 7,
		0, 8,
		0, 9,
		0, 10,
		0, 11,
		0, 12,
		0, 13,
		0, 14,
		0, 15,
		0, 16,
		0, 17,
		0, 18,
		0, 19,
		0, 20
	};

    /**
     * User image loading driver. Images of category 0 are cached.
     * 
     * @param category
     * @param id
     * @return The image.
     */
    public Image getImage(int category, int id)
    {
        try
        {
            Image image;

            // Only category 0 passes this range check, so only those images are cached. Example
            // key: category 0 and id 5 give 0 | (5 << 16) = 327680.
            if (category >= 0 && category <= 0)
            {
                Integer key = new Integer(category | (id << 16));
                Object cached = imageCache.get(key);

                if (cached == null)
                {
                    image = resourceManager.loadImage(category, id);
                    
                    imageCache.put(key, image);
                }
                else
                {
					image = (Image) cached;
                }
            }
            else
            {
                image = resourceManager.loadImage(category, id);
            }
            
            return image;
        }
        catch (Exception e)
        {
            // Any failure while loading, whether cached or not, returns null instead of throwing.
            return null;
        }
    }

    /**
     * Unloads category 1 ids 0 to 50 from the resource manager, then empties the cache of category
     * 0 images and requests a collection.
     */
    public final void clearImageCache()
    {
        for (int i = 0; i < 51; ++i) {
            resourceManager.unload(1, i);
        }

        imageCache.clear();
        System.gc();
    }

    public void unloadImage(int category, int id)
    {
        resourceManager.unload(category, id);
        
        // For category 1, also removes the cache entry keyed by the bare id.
        if (category == 1)
        {
            imageCache.remove(new Integer(id));
        }
    }
}
