/*
 * Runs a MIDP bubble puzzle on its own thread, which updates state and then repaints once per
 * frame while moving through loading, title, menu, options, help, credits and game screens. init
 * reads application properties and parameters and numbers the credits and help screens after the
 * fixed screen ids. start then queues images, strings and sounds on the loader and starts the
 * thread. The loading screen polls the loader until loadMedia can take the media, build the
 * commands and switch to the start screen. Key and command callbacks record input in fields and in
 * the board's FlagBuffer, and updateState reads them on the game thread. setScreen and setSubState
 * swap the canvas commands and clear the pending input, while the Game board ticks each frame and
 * reports bursts back through onEvent.
 */
package com.pelvoza.J2ME.engine;

import com.pelvoza.J2ME.BubbleRenderer;
import com.pelvoza.J2ME.CheekyCanvas;
import com.pelvoza.J2ME.CheekyMIDlet;
import com.pelvoza.J2ME.FrameLimiter;
import com.pelvoza.J2ME.GameJ2ME;
import com.pelvoza.J2ME.TextWrapper;
import com.pelvoza.J2MEShared.CheekySoundBank;
import com.pelvoza.J2MEShared.FlagBuffer;
import com.pelvoza.J2MEShared.game.Creature;
import com.pelvoza.J2MEShared.game.Game;
import com.pelvoza.J2MEShared.game.GameListener;
import com.pelvoza.J2MEShared.game.Grid;
import com.pelvoza.J2MEShared.util.FixedClock;
import com.pelvoza.J2MEShared.ckyLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements the various game screens (menus, options, and the actual action).
 */
public class BubbleGame
		implements Runnable, GameListener, GameJ2ME, CommandListener
{
	private static final boolean DEBUG = false;

	//
	//	GAME STATE
	//

	private CheekyMIDlet	midlet;
	/**
	 * Set only when the canvas is a CheekyCanvas and null otherwise, so every vibration call
	 * checks it first.
	 */
	private CheekyCanvas	cheekyCanvas;
	protected Canvas		canvas;
	protected ckyLoader		loader;
	/**
	 * The run loop polls this field and destroy clears it from another thread; volatile makes that
	 * write visible to the loop.
	 */
	private volatile Thread	thread;

	// frame rate tweaks
	private FrameLimiter	frameLimiter		= new FrameLimiter( 30 );
	private long			frameIntervalMillis	= 1000 / 30;
	/**
	 * Zero until the first update, so the first frame reports zero elapsed time instead of the
	 * whole time since the epoch.
	 */
	private long			lastFrameTime;

	// time / background animation state
	protected FixedClock	clock				= new FixedClock( 1000 );

	// loading state
	private boolean			loadComplete;

	/**
	 * Counts the exits from the loading screen. While it is zero, paint fills the clip with
	 * CheekyCanvas.BACKGROUND_COLOR instead of the game background.
	 */
	private int				transitionCount		= 0;

	// bubble game state
	public Image[][]		images;
	private Game			board;
	private int				bubsHoriz;
	private int				bubsVert;
	private int				bubTypes;
	private int				explosionBubs;
	private int				bubAnimFrames;
	private int				bubExplAnimFrames;

	// settings
	private int				vibrateDuration	= 100;

	// game commands
	private static final int			CMD_START		= 0, CMD_SELECT = 1, CMD_NEXT = 2, CMD_PAUSE = 3, CMD_DROP	= 4;
	/**
	 * Indexes commands and commandLabels. The Command objects are created only in loadMedia, so
	 * the array holds nulls until loading completes.
	 */
	private static final int			COMMAND_COUNT	= 5;
	private Command[]		commands		= new Command[ COMMAND_COUNT ];
	/**
	 * Resource keys used as labels by default. loadMedia replaces them with the lines of
	 * uicommand.txt when useUIComStrings is set, and those lines must follow the CMD_ order.
	 */
	private String[]		commandLabels	= new String[] { "com_Start", "com_Select", "com_Next", "com_Pause", "com_Drop" };

	// game visual elements
	private static final char	PATH_SEPARATOR	= '/';
	private int					spareIndex;
	private int					titleImage;
	private int					numbersImage;
	private int[]			menuSelectedImages, menuUnselectedImages;
	private int[]			optionSelectedImages, optionUnselectedImages;
	/**
	 * A value of -1 means the image was not queued. The drawing code then falls back to uiStrings
	 * text, which happens in text-menu mode because start loads these images only for graphical
	 * menus.
	 */
	private int				creditsTitleImage	= -1, gameOverImage = -1, yesSelectedImage = -1, yesUnselectedImage = -1, noSelectedImage = -1, noUnselectedImage = -1, quitGameImage = -1, pausedImage = -1;
	private int[]			creditScreenImages;
	private int[]			helpScreenImages;
	private int				bubsImage;
	private int				bubsXImage;
	protected int					backgroundImage	= -1;
	protected int[]					bgObjectImages;
	/**
	 * The default 0xffffffff is -1 as an int, so drawBackground skips the fill, while its nonzero
	 * top byte makes start load the background image. A value parsed in init is never negative,
	 * because Integer.parseInt with radix 16 rejects anything above 7fffffff.
	 */
	protected int					backgroundColor	= 0xffffffff;
	protected int		shadowColor		= 0;
	protected int		selectedColor	= 0xff0000;
	protected int		unselectedColor	= 0xffff00;
	protected int		titleColor		= unselectedColor;
	protected int		highlightColor	= selectedColor;
	/**
	 * Taken once from the canvas size in init. drawBackground centres the background image here
	 * whatever the current clip is.
	 */
	protected int					centerX, centerY, anchorFlags;

	// sound IDs
	private CheekySoundBank					soundBank;
	private int					burstSoundId;
	private int					startSoundId;
	private int					endSoundId;

	/**
	 * Static and created on the first switch to the game screen from the numbers image frames, so
	 * every later game reuses the same renderer.
	 */
	private static BubbleRenderer bubbleRenderer;

	//
	//	INPUT STATE
	//

	// input flags for use in gameplay
	private boolean				leftHeld		= false;
	private boolean				rightHeld		= false;
	private boolean				upHeld			= false;
	private boolean				downHeld		= false;
	/**
	 * Holds only the direction of the latest press, -1 or +1, so two presses within one frame
	 * count as a single step. Menu, options and prompt handling set it back to zero once consumed.
	 */
	private int					pendingHorizontalMove;
	private int					pendingVerticalMove;
	private boolean				actionPressed	= false;
	private boolean				pauseRequested	= false;

	/**
	 * STATE_NONE is set just before a new board enters play. setSubState then takes its "not
	 * leaving play" branch and adds Pause and Drop.
	 */
	private static final int	STATE_NONE	= -1, STATE_PLAYING = 0, STATE_GAME_OVER = 2, STATE_QUIT_PROMPT = 3;

	//	INSTANCE FIELDS - game logic - sub states while gaming

	private int					subState;
	private Image				quitPromptImage;
	private Image[]				yesNoSelectedImages;
	private Image[]				yesNoUnselectedImages;
	private String[]			quitPromptText;
	private String[]			quitPromptLabels;
	private int					promptSelection;
	/**
	 * Number of prompt buttons, either two images or two labels. updateSubState clamps
	 * promptSelection to this range instead of wrapping.
	 */
	private int					promptOptionCount;

	//	INSTANCE FIELDS - game logic - game's screens between main and in-game

	private static int			SCREEN_NONE			= -1;
	/**
	 * Fixed ids 0 to 4. The credits and help screens are numbered after them from nextScreenId in
	 * init. For example, two credit screens and three help screens get ids 5–6 and 7–9.
	 */
	private static int			SCREEN_LOADING		= 0, SCREEN_TITLE = 1;
	private static int			SCREEN_MENU			= 2, SCREEN_OPTIONS = 3, SCREEN_GAME = 4;
	private static int			creditsFirstScreen;
	private static int			creditsLastScreen;
	private static int			helpFirstScreen;
	private static int			helpLastScreen;
	private int					nextScreenId		= SCREEN_GAME + 1;
	private int					creditScreenCount;
	private int					helpScreenCount;

	/**
	 * Time spent on a screen before the title starts the automatic sequence, and after that the
	 * interval between its steps.
	 */
	private static final long	ATTRACT_DELAY_MS	= 5000;

	/**
	 * True while the title, help and credits pages cycle by themselves. An action press clears it
	 * and opens the menu.
	 */
	private boolean				autoAdvance			= false;
	private short[][] shortTable;

	//	INSTANCE FIELDS - game logic - timing

	private int					currentScreen		= SCREEN_NONE;
	/**
	 * Screen shown once loadMedia finishes. setScreen resets it to SCREEN_NONE when the loading
	 * screen is left.
	 */
	private int					startScreen			= SCREEN_NONE;
	/**
	 * Target after the last help or credits page. The menu sets it to the title screen, not back
	 * to the menu.
	 */
	private int					menuReturnScreen	= SCREEN_NONE;
	private long				lastSwitchTime;

	// menus

	private static final String	SELECTED_SUFFIX		= "selected";
	private static final String	UNSELECTED_SUFFIX	= "unselected";

	private int					paintOffsetX		= 0;
	private int					paintOffsetY		= 0;

	/**
	 * Order matches the MENU_ constants, and the names form the image paths such as
	 * "gamemenu/start_selected".
	 */
	private static final String[]		menuNames			= new String[] { "start", "help", "options", "credits", "quit" };
	private static final int			MENU_START			= 0, MENU_HELP = 1, MENU_OPTIONS = 2, MENU_CREDITS = 3, MENU_QUIT = 4;
	private static final int			MENU_COUNT			= 5;
	private int					selectedMenuItem;

	// options

	private static final String[]		optionNames			= new String[] { "sound", "vibrate", null };
	private static final int			OPTION_SOUND		= 0, OPTION_VIBRATE = 1, OPTION_BACK = 2;
	private static final int			OPTION_ITEM_COUNT	= 3;
	private int					selectedOption;
	/**
	 * Zero means off. Sound and vibration stay off unless an option_ parameter sets them, and
	 * playSound and onEvent check these values.
	 */
	private int[]				optionValues		= new int[ OPTION_ITEM_COUNT ];
	private boolean[]			optionToggleable	= new boolean[ OPTION_ITEM_COUNT ];

	// background

	protected int					backgroundObjectTypes;
	protected int					backgroundObjectCount;
	protected int					bgMinSpeed, bgMaxSpeed;
	protected int[]					backgroundX, backgroundY;
	protected int[]					backgroundSpeeds;
	protected int[]					backgroundPhases;
	protected int					bgEntranceX;
	protected int					bgExitX;
	protected int					bgMinY;
	protected int					bgMaxY;
	/**
	 * Per object, the index into bgObjectImages. paint uses it to pick the image to draw.
	 */
	protected char[]				backgroundIndices;

	protected Font				smallFont;
	protected Font				font;

	// game logic instance fields

	private FlagBuffer			inputBuffer;

	// resources

	private static boolean		graphicalMenus;
	private static boolean		useUiComStrings;
	protected static String[]uiStrings;
	protected static String[][]helpLines;
	private static int			uiStringsId		= -1, helpTextId = -1, uiCommandTextId = -1;

	/**
	 * Indices into uiStrings. The menu labels use 6 to 10 (UI_TEXT_MENU plus the menu index) and
	 * the option labels use 11 to 13.
	 */
	private static final int	UI_TEXT_CREDITS_TITLE	= 0;
	private static final int	UI_TEXT_GAME_OVER		= 1;
	private static final int	UI_TEXT_YES				= 2;
	private static final int	UI_TEXT_NO				= 3;
	private static final int	UI_TEXT_QUIT_LINE_2		= 4;
	private static final int	UI_TEXT_QUIT_LINE_1		= 5;
	private static final int	UI_TEXT_MENU			= 6;
	private static final int	UI_TEXT_OPTIONS			= 11;

	/**
	 * Must run before start: it sets the counts and screen ids that start uses to queue resources,
	 * and it creates the thread that start launches.
	 */
	public void init(CheekyMIDlet midlet, Canvas canvas)
	{
		this.midlet = midlet;
		this.canvas = canvas;
		this.loader = midlet.m_loader;

		if (canvas instanceof CheekyCanvas)
			this.cheekyCanvas = (CheekyCanvas) canvas;

		// set up game

		thread = new Thread(this);

		// set up timing

		clock.update(System.currentTimeMillis());

		// get screen definitions

		creditScreenCount = midlet.getAppPropertyInt("numCreditsScreens");
		// The first credits screen is the built-in logo page, so at least one exists and only the
		// remaining pages get images. For example, numCreditsScreens 3 gives ids 5–7 and two
		// entries in creditScreenImages.
		if (creditScreenCount == 0)
			creditScreenCount = 1;

		creditsFirstScreen = nextScreenId;
		nextScreenId += creditScreenCount;
		creditsLastScreen = nextScreenId - 1;

		creditScreenImages = new int[creditScreenCount - 1];

		// Help count is not clamped. With zero, helpFirstScreen is one past helpLastScreen, and
		// the range checks on help screens match no screen.
		helpScreenCount = midlet.getAppPropertyInt("numHelpScreens");
		helpFirstScreen = nextScreenId;
		nextScreenId += helpScreenCount;
		helpLastScreen = nextScreenId - 1;

		// game board parameters

		nextScreenId = helpLastScreen + 1;

		// Board size, colour count, burst size and sprite sheet layout. drawBoard divides the
		// bubble sheet by bubAnimFrames across and by bubTypes down.
		bubsHoriz = midlet.getAppPropertyInt("numBubsHoriz");
		bubsVert = midlet.getAppPropertyInt("numBubsVert");
		explosionBubs = midlet.getAppPropertyInt("numExplosionBubs");
		bubTypes = midlet.getAppPropertyInt("numBubTypes");
		bubAnimFrames = midlet.getAppPropertyInt("numBubAnimFrames");
		bubExplAnimFrames = midlet.getAppPropertyInt("numBubExplAnimFrames");

		backgroundObjectTypes = midlet.getAppPropertyInt("numBackgroundObjectTypes");

		// animation tweaks

		String s = midlet.getParameter("bubAnimSpeed");
		// Expects "a,b" and passes both numbers to Creature.setTimings. A value without a comma is
		// ignored, while a non-numeric part makes Integer.parseInt throw out of init.
		if (s != null)
		{
			int comma = s.indexOf(",");
			if (comma != -1)
			{
				String speed1 = s.substring(0, comma);
				String speed2 = s.substring(comma + 1);

				Creature.setTimings(Integer.parseInt(speed1), Integer.parseInt(speed2));
			}
		}

		// UI drawing parameters

		paintOffsetX = midlet.getAppPropertyInt("gamePaintOffsetX");
		paintOffsetY = midlet.getAppPropertyInt("gamePaintOffsetY");

		// Parsed as hexadecimal without a prefix, for example "336699".
		s = midlet.getParameter("backgroundColor");
		if (s != null)
			backgroundColor = Integer.parseInt(s, 16);

		// choose between image-based and text-based menus

		graphicalMenus = midlet.getAppPropertyInt("graphicalMenus") != 0;
		// When set, the command labels come from uicommand.txt instead of the built-in keys.
		useUiComStrings = midlet.getAppPropertyInt("useUIComStrings") != 0;

		// options

		for (int i = 0; i < OPTION_ITEM_COUNT; ++i)
		{
			// Back has no stored value, so no parameter is read for it.
			if (i == OPTION_BACK)
				continue;

			// Reads "option_sound" and "option_vibrate" in the form "value,toggleable". For
			// example, "1,0" turns the option on and leaves it fixed on the options screen.
			String param = "option_" + optionNames[i];
			s = midlet.getParameter(param);

			if (s != null)
			{
				int comma = s.indexOf(',');

				if (comma == -1)
				{
					System.out.println("Invalid option parameter: " + param + ": " + s);
				}
				else
				{
					String valueString = s.substring(0, comma);
					String toggleableString = s.substring(comma + 1);

					optionValues[i] = Integer.parseInt(valueString);
					optionToggleable[i] = Integer.parseInt(toggleableString) != 0;
				}
			}
		}

		s = midlet.getParameter("vibDuration");
		// Milliseconds passed to the vibration on each burst event.
		if (s != null)
			vibrateDuration = Integer.parseInt(s);

		// find fonts to use

		if (!graphicalMenus)
		{
			// Fonts are created only for text menus. In graphical mode font stays null, and paint
			// does not set it.
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}

		// init drawing

		centerX = canvas.getWidth() / 2;
		centerY = canvas.getHeight() / 2;
		// Used with centerX and centerY, so the background image is centred on the canvas.
		anchorFlags = Graphics.VCENTER | Graphics.HCENTER;

		// set screen

		startScreen = SCREEN_TITLE;
		// startScreen is set first because loadMedia switches to it once the loading screen has
		// finished.
		setScreen(SCREEN_LOADING);
	}

	/**
	 * Queues an image on the loader and returns its index, which later selects the frame array in
	 * images. A frame count above one uses the multi-frame addImage overload.
	 */
	private int loadImage(String name, int frames, boolean transparent)
	{
		String resourceName = name;
		if (frames > 1)
		{
			// the result of this concatenation is discarded
			resourceName.concat("_");
		}

		int index;
		if (frames == 1)
			index = loader.addImage(resourceName, transparent);
		else
			index = loader.addImage(resourceName, frames, transparent);
		return index;
	}

	private int loadImage(String name, boolean transparent)
	{
		return loadImage(name, 1, transparent);
	}

	/**
	 * Draws the current screen. The game thread calls repaint and serviceRepaints after each
	 * update, so this reads the state that update left.
	 */
	public void paint(Graphics graphics)
	{
		if (!graphicalMenus)
			graphics.setFont(font);

		// get drawing region

		int screenX = graphics.getClipX();
		int screenY = graphics.getClipY();
		int screenW = graphics.getClipWidth();
		int screenH = graphics.getClipHeight();
		int screenCenterX = screenX + screenW / 2;
		int screenCenterY = screenY + screenH / 2;

		// Until the loading screen has been left, the loader screen is drawn over a plain fill
		// because the background images are not yet available.
		if (transitionCount == 0)
		{
			graphics.setColor(CheekyCanvas.BACKGROUND_COLOR);
			graphics.fillRect(screenX, screenY, screenW, screenH);
		}
		else if (isActiveScreen(currentScreen))
		{
			drawBackground(graphics, screenX, screenY, screenW, screenH);

			// draw background objects

			if (backgroundObjectTypes > 0)
			{
				// Background object positions are stored multiplied by the clock scale and divided
				// back to pixels here.
				int timeScale = clock.getScale();

				for (int i = 0; i < backgroundObjectCount; ++i)
				{
					Image img = images[bgObjectImages[backgroundIndices[i]]][0];

					graphics.drawImage(
							img,
							backgroundX[i] / timeScale,
							backgroundY[i] / timeScale,
							Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}

		if (currentScreen == SCREEN_LOADING)
		{
			// draw loading screen

			midlet.paintLoaderScreen(graphics);
		}
		else if (currentScreen == SCREEN_TITLE)
		{
			graphics.drawImage(images[titleImage][0], screenCenterX, 0, Graphics.HCENTER | Graphics.TOP);
		}
		else if (currentScreen == SCREEN_MENU)
		{
			int y;

			// Graphical menus use images and text menus use uiStrings, depending on whether start
			// loaded menu images.
			if (menuSelectedImages != null)
			{
				// determine offset - assume all images are the same size

				int f = 0;
				int itemHeight = images[menuSelectedImages[f]][0].getHeight();
				int itemSpacing = 0;

				// Centres the block of items vertically. For example, five items 20 px tall with
				// no spacing give 100 px, so on a 160 px clip the first item starts at y 30.
				int totalHeight = MENU_COUNT * itemHeight + (MENU_COUNT - 1) * itemSpacing;
				y = (screenH - totalHeight) / 2;

				for (int i = 0; i < MENU_COUNT; ++i)
				{
					Image image;

					if (i == selectedMenuItem)
						image = images[menuSelectedImages[i]][f];
					else
						image = images[menuUnselectedImages[i]][f];

					graphics.drawImage(image, screenCenterX, y, Graphics.HCENTER | Graphics.TOP);
					y += itemHeight + itemSpacing;
				}
			}
			else
			{
				Font textFont = font;

				int itemHeight = textFont.getHeight();
				int itemSpacing = 0;

				int totalHeight = MENU_COUNT * itemHeight + (MENU_COUNT - 1) * itemSpacing;
				y = (screenH - totalHeight) / 2;

				graphics.setFont(textFont);

				for (int i = 0; i < MENU_COUNT; ++i)
				{
					int color;
					if (i == selectedMenuItem)
						color = selectedColor;
					else
						color = unselectedColor;

					drawShadowedText(graphics, uiStrings[UI_TEXT_MENU + i], screenCenterX, y, Graphics.HCENTER | Graphics.TOP, color);

					y += itemHeight + itemSpacing;
				}
			}
		}
		else if (currentScreen == SCREEN_OPTIONS)
		{
			if (optionSelectedImages != null)
			{
				// determine offset - assume all images are the same size

				int f = 0;
				// Height comes from the first option image. Every option is assumed to be the same
				// height.
				int itemHeight = images[optionSelectedImages[f]][f].getHeight();
				int textSpacing = itemHeight / 4;
				int itemSpacing = 2 * itemHeight + textSpacing;

				// Each option takes a title line, a value line and a quarter-line gap, but Back
				// has no value line, so one line and one gap are subtracted. With 16 px lines: gap
				// 4, step 36, total 3·36−20 = 88, first y (160−88)/2 = 36.
				int totalHeight = OPTION_ITEM_COUNT * itemSpacing - (itemHeight + textSpacing);
				int y = (screenH - totalHeight) / 2;

				for (int i = 0; i < OPTION_ITEM_COUNT; ++i)
				{
					boolean selected = i == selectedOption;

					Image image;

					if (selected)
						image = images[optionSelectedImages[i]][f];
					else
						image = images[optionUnselectedImages[i]][f];

					graphics.drawImage(image, screenCenterX, y, Graphics.HCENTER | Graphics.TOP);

					if (i != OPTION_BACK)
					{
						// The value image shows yes or no and follows the selection highlight of
						// its row.
						boolean on = optionValues[i] != 0;

						if (on)
							image = images[selected ? yesSelectedImage : yesUnselectedImage][f];
						else
							image = images[selected ? noSelectedImage : noUnselectedImage][f];

						graphics.drawImage(image, screenCenterX, y + itemHeight, Graphics.HCENTER | Graphics.TOP);
					}

					y += itemSpacing;
				}
			}
			else
			{
				Font textFont = font;

				int itemHeight = textFont.getHeight();
				int textSpacing = itemHeight / 4;
				int itemSpacing = 2 * itemHeight + textSpacing;

				int totalHeight = OPTION_ITEM_COUNT * itemSpacing - (itemHeight + textSpacing);
				int y = (screenH - totalHeight) / 2;

				graphics.setFont(textFont);

				for (int i = 0; i < OPTION_ITEM_COUNT; ++i)
				{
					boolean selected = i == selectedOption;

					int titleColor;
					if (selected)
						titleColor = selectedColor;
					else
						titleColor = unselectedColor;

					// Option titles use uiStrings 11 to 13, and the value line uses the shared yes
					// and no strings.
					drawShadowedText(graphics, uiStrings[UI_TEXT_OPTIONS + i], screenCenterX, y, Graphics.HCENTER | Graphics.TOP, titleColor);

					if (i != OPTION_BACK)
					{
						boolean on = optionValues[i] != 0;

						drawShadowedText(
								graphics,
								uiStrings[on ? UI_TEXT_YES : UI_TEXT_NO],
								screenCenterX,
								y + itemHeight,
								Graphics.HCENTER | Graphics.TOP,
								titleColor);
					}

					y += itemSpacing;
				}
			}
		}
		else if (currentScreen >= creditsFirstScreen && currentScreen <= creditsLastScreen)
		{
			// The first credits page shows the loader's first preloaded image centred, with the
			// credits title ending 10 px above the logo.
			if (currentScreen == creditsFirstScreen)
			{
				Image logo = (Image) loader.getPreloadedMedia(0);
				int logoY = screenCenterY - logo.getHeight() / 2;
				int titleGap = 10;

				if (creditsTitleImage != -1)
					graphics.drawImage(images[creditsTitleImage][0], screenCenterX, logoY - titleGap, Graphics.HCENTER | Graphics.BOTTOM);
				else
					drawShadowedText(graphics, uiStrings[UI_TEXT_CREDITS_TITLE], screenCenterX, logoY - titleGap, Graphics.HCENTER | Graphics.BASELINE, titleColor);

				graphics.drawImage(logo, screenCenterX, logoY, Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				// The second credits page uses creditScreenImages[0], because the first page has
				// no entry.
				Image image = images[creditScreenImages[currentScreen - creditsFirstScreen - 1]][0];
				graphics.drawImage(image, screenCenterX, screenCenterY, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		else if (currentScreen == SCREEN_GAME)
		{
			drawBoard(graphics);
		}
		else if (currentScreen >= helpFirstScreen && currentScreen <= helpLastScreen)
		{
			// get screen

			int screenIndex = currentScreen - helpFirstScreen;

			if (helpScreenImages != null)
			{
				// draw screen

				graphics.drawImage(images[helpScreenImages[screenIndex]][0], screenCenterX, screenCenterY, Graphics.VCENTER | Graphics.HCENTER);
			}
			else
			{
				// get text

				Font textFont = smallFont;
				// Each help screen shows the wrapped lines of one paragraph from help.txt, indexed
				// by its position after helpFirstScreen.
				String[] lines = helpLines[screenIndex];

				// get positioning

				int ySpacing = textFont.getHeight() + 2;
				// Centres the lines within the clip. For example, a 12 px font gives a 14 px step,
				// and four lines on a 160 px clip starting at 0 begin at y 52.
				int y = screenY + (screenH - ySpacing * lines.length) / 2;

				// draw text

				graphics.setFont(smallFont);

				for (int i = 0; i < lines.length; ++i)
				{
					drawShadowedText(graphics, lines[i], screenCenterX, y + i * ySpacing, Graphics.HCENTER | Graphics.TOP, highlightColor);
				}
			}
		}
	}

	/**
	 * A backgroundColor of -1 skips the fill, and backgroundImage -1 skips the image.
	 */
	protected void drawBackground(Graphics graphics, int screenX, int screenY, int screenW, int screenH)
	{
		// draw background

		if (backgroundColor != -1)
		{
			graphics.setColor(backgroundColor);
			graphics.fillRect(screenX, screenY, screenW, screenH);
		}

		if (backgroundImage != -1)
			graphics.drawImage(images[backgroundImage][0], centerX, centerY, anchorFlags);
	}

	/**
	 * Lays the grid out around the clip centre shifted by the paint offsets, then draws the score,
	 * the grid, the dropping and active pieces, and finally the dialog for the current sub-state.
	 */
	private void drawBoard(Graphics graphics)
	{
		int screenX = graphics.getClipX();
		int screenY = graphics.getClipY();
		int screenW = graphics.getClipWidth();
		int screenH = graphics.getClipHeight();
		int screenCenterX = screenX + screenW / 2;
		int screenCenterY = screenY + screenH / 2;
		int cx = screenCenterX + paintOffsetX;
		int cy = screenCenterY + paintOffsetY;

		// Moves the grid up by half the digit image height, which leaves room for the score drawn
		// along the bottom edge.
		cy -= images[numbersImage][0].getHeight() / 2;

		bubbleRenderer.drawNumber(board.getScore(), screenCenterX, screenY + screenH, graphics, Graphics.BOTTOM | Graphics.HCENTER, true, 5);

		Grid grid = board.getGrid();

		int w = grid.getWidth();
		int h = grid.getHeight();

		Image bubsImg = images[bubsImage][0];
		// One cell of the sprite sheet: the width is split by animation frames and the height by
		// bubble colours.
		int bubbleW = bubsImg.getWidth() / bubAnimFrames;
		int bubbleH = bubsImg.getHeight() / bubTypes;

		// Centre of column 0. For example, cx 88, six columns and 20 px cells give 88 − 60 + 10 =
		// 38.
		int xStart = cx - w * bubbleW / 2 + bubbleW / 2;
		int yStart = cy - h * bubbleH / 2 + bubbleH / 2;

		// bubbles in grid

		for (int col = 0; col < w; ++col)
		{
			for (int row = 0; row < h; ++row)
			{
				Creature b = grid.getCell(col, row);

				if (b != null)
					drawBubble(graphics, b, xStart, yStart, bubbleW, bubbleH);
			}
		}

		// The next and current pieces are drawn after the grid so they appear on top of the
		// settled bubbles.
		Creature[] nextBubs = board.getNextPieces();
		Creature[] currentBubs = board.getCurrentPieces();

		// bubbles dropping

		for (int i = 0; i < nextBubs.length; ++i)
			drawBubble(graphics, nextBubs[i], xStart, yStart, bubbleW, bubbleH);

		// active bubbles

		for (int i = 0; i < currentBubs.length; ++i)
			drawBubble(graphics, currentBubs[i], xStart, yStart, bubbleW, bubbleH);

		// restore clipping

		graphics.setClip(screenX, screenY, screenW, screenH);

		// dialogs

		if (subState == STATE_PLAYING)
		{
		}
		else if (subState == STATE_GAME_OVER)
		{
			// The game-over message is an image when one was loaded and shadowed text otherwise.
			if (gameOverImage != -1)
			{
				graphics.drawImage(images[gameOverImage][0], screenCenterX, screenCenterY, Graphics.VCENTER | Graphics.HCENTER);
			}
			else
			{
				drawShadowedText(graphics, uiStrings[UI_TEXT_GAME_OVER], screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.BASELINE, titleColor);
			}
		}
		else if (isQuitPrompt(subState))
		{
			// The image prompt uses a box one third of the clip height, with the message at its
			// top and the buttons along its bottom. The buttons are spread across the width at
			// count+1 even steps. With a 176 px width and two buttons, they are centred at x 58
			// and 116.
			if (quitPromptImage != null)
			{
				// vertical offset applied to the prompt and its buttons

				int yIncrement = 0;
				int count = yesNoSelectedImages.length;
				int topH = quitPromptImage.getHeight();
				int bottomH = yesNoSelectedImages[0].getHeight();

				yIncrement = 0;
				int boxW = screenW;
				int boxH = screenH / 3;
				int spaceX = boxW / (count + 1);

				int buttonY = screenCenterY + boxH / 2 - bottomH / 2 - yIncrement;
				int promptAnchor = Graphics.VCENTER | Graphics.HCENTER;

				graphics.drawImage(
						quitPromptImage,
						screenCenterX,
						(screenCenterY - boxH / 2) + yIncrement + topH / 2,
						promptAnchor);

				for (int i = 0; i < count; ++i)
				{
					int x = screenCenterX - boxW / 2 + spaceX + i * spaceX;

					Image image;
					if (i == promptSelection)
						image = yesNoSelectedImages[i];
					else
						image = yesNoUnselectedImages[i];

					graphics.drawImage(image, x, buttonY, promptAnchor);
				}
			}
			else
			{
				Font textFont = font;
				int count = quitPromptLabels.length;

				int yIncrement = 0;
				int textH = textFont.getHeight();
				int charH = textFont.getHeight();
				int boxW = screenW;
				int spaceX = boxW / (count + 1);
				int spaceY = textH / 3;

				int blocks = quitPromptText.length + 1;
				// Counts the text lines plus one row for the buttons and centres the block on cy.
				// With 15 px lines and two text lines there are three blocks and 5 px spacing, so
				// the height is 55 and drawing starts at cy−27.
				int y = cy - (textH * blocks + spaceY * (blocks - 1) + yIncrement * 2) / 2 + yIncrement;

				graphics.setFont(textFont);

				for (int i = 0; i < quitPromptText.length; ++i)
				{
					drawShadowedText(graphics, quitPromptText[i], screenCenterX, y, Graphics.HCENTER | Graphics.TOP, titleColor);
					y += spaceY + charH;
				}

				// The labels share the row below the last text line, using the same even
				// horizontal spacing as the image buttons.
				for (int i = 0; i < count; ++i)
				{
					int x = screenCenterX - boxW / 2 + spaceX + i * spaceX;
					int color;

					if (i == promptSelection)
						color = selectedColor;
					else
						color = unselectedColor;

					drawShadowedText(
							graphics,
							quitPromptLabels[i],
							x,
							y,
							Graphics.HCENTER | Graphics.TOP,
							color);
				}
			}
		}
	}

	/**
	 * Draws one creature from the plain or bursting sprite sheet through a one-cell clip. The clip
	 * it leaves behind is why drawBoard restores the full clip afterwards.
	 */
	private void drawBubble(
			Graphics graphics,
			Creature b,
			int xStart,
			int yStart,
			int bubbleW,
			int bubbleH)
	{
		if (b == null)
			return;

		int color = b.getColor();
		int frame = b.getFrame();
		int state = b.getState();

		// A done bubble draws nothing; a waiting one bursts, using bubs_x and its frame count.
		if (state == Creature.STATE_DONE)
			return;

		boolean exploding = state == Creature.STATE_WAITING;

		Image bubImg = exploding ? images[bubsXImage][0] : images[bubsImage][0];
		int timeScale = clock.getScale();
		// Creature positions are in grid cells times the clock scale. For example, with scale
		// 1000, getScreenX 2500 and 20 px cells, the centre lies 50 px past xStart, and
		// subtracting half a cell gives the left edge.
		int x = xStart + b.getScreenX() * bubbleW / timeScale - bubbleW / 2;
		int y = yStart + b.getScreenY() * bubbleH / timeScale - bubbleH / 2;

		int animFrames = exploding ? bubExplAnimFrames : bubAnimFrames;

		// clip to one cell so that only a single frame of the sprite sheet is drawn
		graphics.setClip(x, y, bubbleW, bubbleH);
		// The sheet has bubTypes rows and several frame columns. Offsetting the whole sheet places
		// the chosen cell under the clip: the colour picks the row and the frame the column.
		graphics.drawImage(
				bubImg,
				x - frame * bubbleW,
				y - color * bubbleH,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns true for every screen, so paint always draws the background once loaded and
	 * updateState always calls onUpdate.
	 */
	private static boolean isActiveScreen(int screen)
	{
		return true;
	}

	/**
	 * Queues every resource the chosen UI mode needs. Nothing is decoded here: the loading screen
	 * processes the queue on the game thread started at the end.
	 */
	public void start()
	{
		titleImage = loadImage("title", false);

		if (graphicalMenus)
		{
			// menu images

			menuSelectedImages = new int[menuNames.length];
			menuUnselectedImages = new int[menuNames.length];

			for (int i = 0; i < menuSelectedImages.length; ++i)
			{
				// Names follow "gamemenu/<item>_selected" and "gamemenu/<item>_unselected".
				menuSelectedImages[i] = loadImage("gamemenu" + PATH_SEPARATOR + menuNames[i] + '_' + SELECTED_SUFFIX, true);
				menuUnselectedImages[i] = loadImage("gamemenu" + PATH_SEPARATOR + menuNames[i] + '_' + UNSELECTED_SUFFIX, true);
			}

			// option images

			optionSelectedImages = new int[optionNames.length];
			optionUnselectedImages = new int[optionNames.length];

			for (int i = 0; i < optionSelectedImages.length; ++i)
			{
				// fill in null choice image with Back option

				if (i == OPTION_BACK)
				{
					// The Back item reuses the quit menu images instead of loading its own.
					optionSelectedImages[i] = menuSelectedImages[MENU_QUIT];
					optionUnselectedImages[i] = menuUnselectedImages[MENU_QUIT];
				}
				else
				{
					optionSelectedImages[i] = loadImage("options" + PATH_SEPARATOR + optionNames[i] + '_' + SELECTED_SUFFIX, true);
					optionUnselectedImages[i] = loadImage("options" + PATH_SEPARATOR + optionNames[i] + '_' + UNSELECTED_SUFFIX, true);
				}
			}

			// in-game messages

			quitGameImage = loadImage("message" + PATH_SEPARATOR + "quitgame", true);
			pausedImage = loadImage("message" + PATH_SEPARATOR + "paused", true);
			gameOverImage = loadImage("message" + PATH_SEPARATOR + "gameover", true);
			yesSelectedImage = loadImage("message" + PATH_SEPARATOR + "yes_" + SELECTED_SUFFIX, true);
			noSelectedImage = loadImage("message" + PATH_SEPARATOR + "no_" + SELECTED_SUFFIX, true);
			yesUnselectedImage = loadImage("message" + PATH_SEPARATOR + "yes_" + UNSELECTED_SUFFIX, true);
			noUnselectedImage = loadImage("message" + PATH_SEPARATOR + "no_" + UNSELECTED_SUFFIX, true);

			// the credits title

			creditsTitleImage = loadImage("credits" + PATH_SEPARATOR + "designedby", true);

			// help screen images

			helpScreenImages = new int[helpScreenCount];

			// Help pages are named with a two-digit index, from "help/screen_00" onwards.
			for (int i = 0; i < helpScreenImages.length; ++i)
				helpScreenImages[i] = loadImage(appendIndex("help" + PATH_SEPARATOR + "screen_", i), true);
		}
		else
		{
			// text-based UI - initiate string loading

			uiStringsId = loader.addString();
			// In text mode, help.txt supplies one paragraph per help screen, and loadMedia wraps
			// them to the canvas width.
			helpTextId = loader.addString("help.txt", true);
		}

		if (useUiComStrings)
			uiCommandTextId = loader.addString("uicommand.txt", true);

		// The digit images are loaded in both modes because drawBoard always shows the score with
		// them.
		numbersImage = loadImage("numbers", false);

		// load the background image when the colour has any alpha bits set
		if ((backgroundColor & (0xff << 24)) != 0)
			backgroundImage = loadImage("background", false);

		// One image per background object type, named "bgobj_0", "bgobj_1" and so on.
		bgObjectImages = new int[backgroundObjectTypes];
		for (int i = 0; i < backgroundObjectTypes; ++i)
			bgObjectImages[i] = loadImage("bgobj_" + i, false);

		// credit screens

		for (int i = 0; i < creditScreenImages.length; ++i)
		{
			// Covers the credits pages after the logo page, named "credits/screen_00" and onwards.
			creditScreenImages[i] = loadImage(appendIndex("credits" + PATH_SEPARATOR + "screen_", i), true);
		}

		// game images

		bubsImage = loadImage("bubs", false);
		bubsXImage = loadImage("bubs_x", false);

		// sounds

		burstSoundId = loader.addSound("burst", 0);
		// The returned ids are kept, and playSound does nothing when it receives -1.
		startSoundId = loader.addSound("startgame", 0);
		endSoundId = loader.addSound("endgame", 0);

		// run main loop
		thread.start();
	}

	/**
	 * Stops the game thread and waits for the frame in progress to end. Any Throwable from the
	 * join is printed, not thrown.
	 */
	public void destroy()
	{
		// end main loop (i.e. thread)
		try
		{
			// The field is cleared before joining so the run loop's null check ends the loop. join
			// waits for the current frame to finish, unless the game thread itself quits.
			Thread t = thread;
			thread = null;
			if (t != Thread.currentThread())
				t.join();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Moves a running game into the quit prompt. On any other screen it has no effect.
	 */
	public void pause()
	{
		pauseGame();
	}

	private void pauseGame()
	{
		if (currentScreen == SCREEN_GAME)
			setSubState(STATE_QUIT_PROMPT);
	}

	/**
	 * Runs one frame of logic on the game thread: the automatic screen sequence, then loading,
	 * then the per-screen handling of the pending input.
	 */
	private void updateState()
	{
		long systemTimestamp = System.currentTimeMillis();
		long timeInScreen = systemTimestamp - lastSwitchTime;
		long frameElapsed = lastFrameTime == 0 ? 0 : systemTimestamp - lastFrameTime;
		lastFrameTime = systemTimestamp;

		// switch screens as necessary

		if (timeInScreen >= ATTRACT_DELAY_MS)
		{
			// pause on title screen before switching to automatic sequence

			if (currentScreen == SCREEN_TITLE && !autoAdvance)
				autoAdvance = true;

			if (autoAdvance)
				setScreen(nextScreen(currentScreen));
		}

		// an action on the title screen or during the automatic sequence opens the menu

		if ((autoAdvance || currentScreen == SCREEN_TITLE) && actionPressed)
		{
			actionPressed = false;
			autoAdvance = false;
			setScreen(SCREEN_MENU);
		}

		// update state

		if (isActiveScreen(currentScreen))
		{
			onUpdate();
		}

		// screen-specific updates

		if (currentScreen == SCREEN_LOADING)
		{
			// loading screen - load

			loadComplete = loader.process(200);
			// Runs garbage collection between loading slices, each of which is capped by
			// loader.process(200).
			System.gc();

			// keep loading until the loader reports completion
			if (!loadComplete)
				return;

			// loadMedia switches to the start screen, and the checks below then run for that
			// screen in the same frame.
			loadMedia();
		}

		if (currentScreen == SCREEN_MENU)
		{
			// move through menu

			if (pendingVerticalMove != 0)
			{
				// Wraps around the menu. For example, up from Start gives −1 + 5 = 4, which
				// selects Quit.
				selectedMenuItem += pendingVerticalMove;
				if (selectedMenuItem < 0)
					selectedMenuItem += MENU_COUNT;
				else if (selectedMenuItem >= MENU_COUNT)
					selectedMenuItem -= MENU_COUNT;

				pendingVerticalMove = 0;
			}

			// activate

			if (actionPressed)
			{
				actionPressed = false;

				switch (selectedMenuItem)
				{
				case MENU_START:
					setScreen(SCREEN_GAME);
					break;

				case MENU_HELP:
					// Help and credits both return to the title screen when their last page is
					// passed.
					menuReturnScreen = SCREEN_TITLE;
					setScreen(helpFirstScreen);
					break;

				case MENU_OPTIONS:
					setScreen(SCREEN_OPTIONS);
					break;

				case MENU_CREDITS:
					menuReturnScreen = SCREEN_TITLE;
					setScreen(creditsFirstScreen);
					break;

				case MENU_QUIT:
					// The MIDlet is destroyed from the game thread, and the run loop then sees the
					// cleared thread field.
					midlet.destroyApp(true);
					midlet.notifyDestroyed();
					break;
				}
			}
		}
		else if (currentScreen == SCREEN_OPTIONS)
		{
			// move through options

			if (pendingVerticalMove != 0)
			{
				selectedOption += pendingVerticalMove;

				if (selectedOption < 0)
				{
					selectedOption += OPTION_ITEM_COUNT;
				}
				else if (selectedOption >= OPTION_ITEM_COUNT)
				{
					selectedOption -= OPTION_ITEM_COUNT;
				}

				pendingVerticalMove = 0;
			}

			// activate

			if (actionPressed)
			{
				actionPressed = false;

				if (selectedOption == OPTION_BACK)
				{
					setScreen(SCREEN_MENU);
				}
				else
				{
					int i = selectedOption;

					// Options that are not toggleable ignore the press and keep the value from
					// their parameter.
					if (optionToggleable[i])
					{
						if (optionValues[i] == 0)
						{
							optionValues[i] = 1;
						}
						else
						{
							optionValues[i] = 0;
						}
					}
				}
			}
		}
		else if (currentScreen == SCREEN_GAME)
		{
			updateSubState(frameElapsed);
		}
		else if (currentScreen >= creditsFirstScreen && currentScreen <= creditsLastScreen)
		{
			// activate

			if (actionPressed)
			{
				actionPressed = false;

				// An action steps through the pages in order, and the last page goes to
				// menuReturnScreen.
				if (currentScreen == creditsLastScreen)
					setScreen(menuReturnScreen);
				else
					setScreen(currentScreen + 1);
			}
		}
		else if (currentScreen >= helpFirstScreen && currentScreen <= helpLastScreen)
		{
			// activate

			if (actionPressed)
			{
				actionPressed = false;

				if (currentScreen == helpLastScreen)
					setScreen(menuReturnScreen);
				else
					setScreen(currentScreen + 1);
			}
		}
	}

	/**
	 * Handles the quit prompt or normal play, ticks the board unless the prompt is open or the
	 * game was just left, and then applies a pending pause request.
	 */
	private void updateSubState(long timeElapsed)
	{
		boolean update = true;
		boolean canPause = true;

		// The prompt freezes the board and blocks a second pause request.
		if (isQuitPrompt(subState))
		{
			update = false;
			canPause = false;

			// move through options

			if (pendingHorizontalMove != 0)
			{
				promptSelection += pendingHorizontalMove;

				pendingHorizontalMove = 0;

				// The selection is clamped at both ends, so pressing left on Yes keeps Yes
				// selected.
				if (promptSelection < 0)
				{
					promptSelection = 0;
				}
				else if (promptSelection >= promptOptionCount)
				{
					promptSelection = promptOptionCount - 1;
				}
			}

			// activate

			if (actionPressed)
			{
				actionPressed = false;

				handlePromptSelection(promptSelection);

				// Choosing yes has already switched to the title screen, so the board is not
				// ticked again.
				if (currentScreen != SCREEN_GAME)
					return;
			}
		}
		else
		{
			switch (subState)
			{
			case STATE_PLAYING:
				// the action is passed to the board as a press and release of the drop flag
				if (actionPressed)
				{
					actionPressed = false;

					inputBuffer.setFlag(Game.KEY_FIRE, true);
					inputBuffer.setFlag(Game.KEY_FIRE, false);
				}
				break;

			case STATE_GAME_OVER:
				if (actionPressed)
				{
					// setScreen clears actionPressed through resetInput, so it is not reset here.
					update = false;
					setScreen(SCREEN_TITLE);
				}

				canPause = false;
				break;
			}
		}

		// update state

		if (update)
		{
			// Ticks the board once per frame with the current key flags. A status of 1 enters game
			// over only once, because of the sub-state check.
			board.tick(inputBuffer);

			if (board.getStatus() == 1 && subState != STATE_GAME_OVER)
				setSubState(STATE_GAME_OVER);
		}

		// specified pause check

		if (pauseRequested)
		{
			pauseRequested = false;
			if (canPause)
				setSubState(STATE_QUIT_PROMPT);
		}
	}

	/**
	 * Loops update then repaint until destroy or quit clears the thread field. An exception ends
	 * the loop and the thread after printing.
	 */
	public void run()
	{
		try
		{
			while (thread != null)
			{
				frameLimiter.begin();
				updateState();
				// Quit from the menu destroys the MIDlet in updateState, and its display paints no more.
				if (thread == null)
					break;
				// serviceRepaints waits for the pending paint, so each frame's drawing finishes
				// before the next update changes the state.
				canvas.repaint();
				canvas.serviceRepaints();
				frameLimiter.end();
			}
		}
		catch (Exception e)
		{
			System.out.println("BubbleTots thread exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Runs once when the loader reports completion. The images must be in place before the
	 * commands are created and setScreen shows the start screen.
	 */
	protected void loadMedia()
	{
		images = (Image[][]) loader.getMedia();

		if (uiStringsId != -1)
			uiStrings = loader.getMedia(uiStringsId);

		if (helpTextId != -1)
		{
			// get wrapped lines

			String[] paragraphs = loader.getMedia(helpTextId);
			String[][] lines = new String[paragraphs.length][];
			// Wraps each help paragraph to the canvas width minus 20 px, leaving a 10 px margin on
			// each side.
			int wrapW = canvas.getWidth() - 20;

			for (int i = 0; i < paragraphs.length; ++i)
				lines[i] = TextWrapper.wrapText(smallFont, paragraphs[i], wrapW, ' ');

			helpLines = lines;
		}

		if (uiCommandTextId != -1)
			commandLabels = loader.getMedia(uiCommandTextId);

		commands[CMD_START] = new Command(commandLabels[CMD_START], Command.OK, 1);
		commands[CMD_SELECT] = new Command(commandLabels[CMD_SELECT], Command.OK, 1);
		commands[CMD_NEXT] = new Command(commandLabels[CMD_NEXT], Command.OK, 1);
		// Pause uses the BACK type and the others use OK, so the device can place them on
		// different soft keys.
		commands[CMD_PAUSE] = new Command(commandLabels[CMD_PAUSE], Command.BACK, 1);
		commands[CMD_DROP] = new Command(commandLabels[CMD_DROP], Command.OK, 1);

		canvas.setCommandListener(this);

		soundBank = (CheekySoundBank) loader.getSoundBank();

		initBackground();

		setScreen(startScreen);
	}

	/**
	 * Clears the pending input and resets the screen timer on every switch. Entering the game
	 * screen builds a new board and runs one update at once.
	 */
	private boolean setScreen(int screen)
	{
		int lastScreen = currentScreen;

		// Removes every command first, and each branch below adds only the commands its screen
		// uses.
		clearCommands();

		// count transitions out of the loading screen

		if (lastScreen == SCREEN_LOADING)
		{
			++transitionCount;
			startScreen = SCREEN_NONE;
		}
		else if (lastScreen == SCREEN_GAME)
		{
		}

		currentScreen = screen;

		// In automatic mode, Start stays on every screen so that a press can return to the menu.
		if (autoAdvance)
		{
			canvas.addCommand(commands[CMD_START]);
		}

		// start screen

		if (currentScreen == SCREEN_LOADING)
		{
			loadComplete = false;
		}
		else if (currentScreen == SCREEN_TITLE)
		{
			canvas.addCommand(commands[CMD_START]);
		}
		else if (currentScreen == SCREEN_MENU)
		{
			selectedMenuItem = MENU_START;
			canvas.addCommand(commands[CMD_SELECT]);
		}
		else if (currentScreen == SCREEN_OPTIONS)
		{
			selectedOption = 0;
			canvas.addCommand(commands[CMD_SELECT]);
		}
		else if (currentScreen == SCREEN_GAME)
		{
			if (bubbleRenderer == null)
				bubbleRenderer = new BubbleRenderer(images[numbersImage]);

			// create a fresh board

			board = new Game(bubsHoriz, bubsVert, bubTypes, explosionBubs, clock, this);
			inputBuffer = new FlagBuffer(5);
			subState = STATE_NONE;

			setSubState(STATE_PLAYING);
			// This nested update gives the board its first tick during the switch, before
			// lastSwitchTime and the input are reset below.
			updateState();

			playSound(startSoundId);
		}
		else if (currentScreen >= helpFirstScreen && currentScreen <= helpLastScreen)
		{
			if (!autoAdvance)
				canvas.addCommand(commands[CMD_NEXT]);
		}
		else if (currentScreen >= creditsFirstScreen && currentScreen <= creditsLastScreen)
		{
			if (!autoAdvance)
				canvas.addCommand(commands[CMD_NEXT]);
		}

		// Resets the timer and input, so a press that caused the switch does not also act on the
		// new screen.
		lastSwitchTime = System.currentTimeMillis();
		resetInput();
		System.gc();

		return true;
	}

	/**
	 * Order of the automatic sequence: title, each help page, each credits page, then title again.
	 * Any screen outside it leads to the title.
	 */
	private int nextScreen(int screen)
	{
		if (screen == SCREEN_TITLE)
		{
			return helpFirstScreen;
		}
		else if (screen >= helpFirstScreen && screen < helpLastScreen)
		{
			return screen + 1;
		}
		else if (screen == helpLastScreen)
		{
			return creditsFirstScreen;
		}
		else if (screen >= creditsFirstScreen && screen < creditsLastScreen)
		{
			return screen + 1;
		}
		else if (screen == creditsLastScreen)
		{
			return SCREEN_TITLE;
		}

		return SCREEN_TITLE;
	}

	// game commands

	private void clearCommands()
	{
		// Removes all five commands whichever screen added them.
		for (int i = 0; i < commands.length; ++i)
			canvas.removeCommand(commands[i]);
	}

	/**
	 * The commands depend on the state being left. Leaving play swaps Pause and Drop for Select,
	 * and any other previous state does the reverse. For example, play to game over shows Select,
	 * and prompt to play shows Pause and Drop again.
	 */
	private void setSubState(int state)
	{
		// swap commands according to the state being left
		if (subState == STATE_PLAYING)
		{
			canvas.removeCommand(commands[CMD_PAUSE]);
			canvas.removeCommand(commands[CMD_DROP]);

			canvas.addCommand(commands[CMD_SELECT]);
		}
		else
		{
			canvas.removeCommand(commands[CMD_SELECT]);

			canvas.addCommand(commands[CMD_PAUSE]);
			canvas.addCommand(commands[CMD_DROP]);
		}

		this.subState = state;

		switch (subState)
		{
		case STATE_GAME_OVER:
			playSound(endSoundId);
			break;

		case STATE_QUIT_PROMPT:
			if (quitGameImage != -1)
			{
				quitPromptImage = images[quitGameImage][0];
			}
			else
			{
				String[] labels = new String[] { uiStrings[UI_TEXT_QUIT_LINE_1], uiStrings[UI_TEXT_QUIT_LINE_2] };
				this.quitPromptText = labels;
			}

			if (yesSelectedImage != -1)
			{
				yesNoSelectedImages = new Image[] { images[yesSelectedImage][0], images[noSelectedImage][0] };
				yesNoUnselectedImages = new Image[] { images[yesUnselectedImage][0],
						images[noUnselectedImage][0] };

				promptOptionCount = yesNoSelectedImages.length;
			}
			else
			{
				String[] labels = new String[] { uiStrings[UI_TEXT_YES], uiStrings[UI_TEXT_NO] };

				this.quitPromptLabels = labels;
				promptOptionCount = quitPromptLabels.length;
			}

			// Starts on the second button, which handlePromptSelection treats as resuming the
			// game.
			promptSelection = 1;

			break;
		}

		// reset input

		resetInput();

		// Any running vibration stops whenever the sub-state changes.
		if (cheekyCanvas != null)
			cheekyCanvas.stopVibrate();
	}

	private static boolean isQuitPrompt(int state)
	{
		return state == STATE_QUIT_PROMPT;
	}

	/**
	 * In the quit prompt, button 0 ends the game and returns to the title, and any other button
	 * resumes play.
	 */
	private void handlePromptSelection(int selection)
	{
		switch (subState)
		{
		case STATE_QUIT_PROMPT:
			if (selection == 0)
				setScreen(SCREEN_TITLE);
			else
				setSubState(STATE_PLAYING);
			break;
		}
	}

	// background

	protected void initBackground()
	{
		// Without background object types, the arrays stay null and paint skips the object loop.
		if (backgroundObjectTypes == 0)
			return;

		backgroundObjectCount = midlet.getAppPropertyInt("numBackgroundObjects");
		backgroundX = new int[backgroundObjectCount];
		backgroundY = new int[backgroundObjectCount];
		backgroundSpeeds = new int[backgroundObjectCount];
		backgroundPhases = new int[backgroundObjectCount];
		backgroundIndices = new char[backgroundObjectCount];
	}

	protected void onUpdate()
	{
	}

	protected void randomizeBackgroundObject(int i)
	{
		backgroundIndices[i] = (char) clock.nextInt(backgroundObjectTypes);
	}

	// image loading

	private String appendIndex(String name, int index)
	{
		// Pads to two digits: 3 becomes "screen_03" and 12 becomes "screen_12". From 100 upwards
		// the full number is appended.
		if (index < 10)
			name += '0';

		return name + index;
	}

	// input

	public void keyPressed(int keyCode)
	{
		handleKey(keyCode, true);
	}

	public void keyReleased(int keyCode)
	{
		handleKey(keyCode, false);
	}

	/**
	 * One key updates both the board's flags and the menu fields, so the same press both moves the
	 * piece and is recorded as a pending move.
	 */
	protected void handleKey(int keyCode, boolean pressed)
	{
		int action = canvas.getGameAction(keyCode);

		// forward the action to the game's input flags
		dispatchGameAction(action, pressed);

		if (action == Canvas.LEFT)
		{
			leftHeld = pressed;
			if (pressed)
			{
				// Only the latest direction is kept. A press of left then right within one frame
				// leaves +1.
				pendingHorizontalMove = -1;
			}
		}
		else if (action == Canvas.RIGHT)
		{
			rightHeld = pressed;
			if (pressed)
			{
				pendingHorizontalMove = +1;
			}
		}
		else if (action == Canvas.UP)
		{
			upHeld = pressed;
			if (pressed)
			{
				pendingVerticalMove = -1;
			}
		}
		else if (action == Canvas.DOWN)
		{
			downHeld = pressed;
			if (pressed)
			{
				pendingVerticalMove = +1;
			}
		}
		else if (action == Canvas.FIRE)
		{
			if (pressed)
			{
				actionPressed = true;
			}
		}
		else if (action == Canvas.GAME_A)
		{
			if (pressed)
			{
				// GAME_A counts as an action and GAME_B requests a pause, matching the Drop and
				// Pause commands.
				actionPressed = true;
			}
		}
		else if (action == Canvas.GAME_B)
		{
			if (pressed)
			{
				pauseRequested = true;
			}
		}
	}

	private void dispatchGameAction(int action, boolean pressed)
	{
		// Board flags change only during play. A key released in another sub-state leaves its flag
		// as it was.
		if (inputBuffer == null)
			return;

		if (subState != STATE_PLAYING)
			return;

		// The fire flag is the same flag updateSubState pulses for the Drop command.
		if (action == Canvas.FIRE || action == Canvas.GAME_A)
		{
			inputBuffer.setFlag(Game.KEY_FIRE, pressed);
		}
		else if (action == Canvas.LEFT)
		{
			inputBuffer.setFlag(Game.KEY_LEFT, pressed);
		}
		else if (action == Canvas.RIGHT)
		{
			inputBuffer.setFlag(Game.KEY_RIGHT, pressed);
		}
		else if (action == Canvas.UP)
		{
			inputBuffer.setFlag(Game.KEY_UP, pressed);
		}
		else if (action == Canvas.DOWN)
		{
			inputBuffer.setFlag(Game.KEY_DOWN, pressed);
		}
	}

	/**
	 * Clears only the one-shot input. The held flags and the board's FlagBuffer are left as they
	 * are.
	 */
	private void resetInput()
	{
		this.pendingHorizontalMove = 0;
		this.pendingVerticalMove = 0;
		this.actionPressed = false;
		this.pauseRequested = false;
	}

	// sound

	private void playSound(int soundId)
	{
		// Stays silent until the sound bank is loaded, for ids of -1, and while the sound option
		// is off.
		if (soundBank == null || soundId == -1 || optionValues[OPTION_SOUND] == 0)
			return;

		soundBank.play(soundId, CheekySoundBank.SOUND_LOOP);
	}

	private void stopSound(int soundId)
	{
		if (soundBank == null || soundId == -1)
			return;

		soundBank.stop(soundId);
	}

	// drawing - text

	protected void drawShadowedText(
			Graphics graphics,
			String text,
			int x,
			int y,
			int anchorFlags,
			int color)
	{
		// Draws the shadow one pixel down and to the right first, so the coloured text sits on top
		// of it.
		graphics.setColor(shadowColor);
		graphics.drawString(text, x + 1, y + 1, anchorFlags);

		graphics.setColor(color);
		graphics.drawString(text, x, y, anchorFlags);
	}

	/**
	 * During play, Pause and Drop become a pause request and an action. On other screens Start,
	 * Select and Next act like the fire key.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (currentScreen == SCREEN_GAME && subState == STATE_PLAYING)
		{
			if (c == commands[CMD_PAUSE])
			{
				pauseRequested = true;
				return;
			}
			else if (c == commands[CMD_DROP])
			{
				actionPressed = true;
				return;
			}
		}

		if (c == commands[CMD_START] || c == commands[CMD_SELECT] || c == commands[CMD_NEXT])
			actionPressed = true;
	}

	// listener

	public void onEvent(Game sender, int event)
	{
		// A burst event plays the burst sound and, when the vibrate option is on and the canvas
		// can vibrate, vibrates for vibrateDuration.
		if (event == EVENT_NONE)
		{
		}
		else if (event == EVENT_DONE)
		{
			playSound(burstSoundId);

			if (cheekyCanvas != null && optionValues[OPTION_VIBRATE] != 0)
				cheekyCanvas.vibrate(CheekyCanvas.VIB_FREQ_MAX, vibrateDuration);
		}
	}
}
