package com.pelvoza.J2ME;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import com.pelvoza.J2ME.engine.BubbleGame;
import com.pelvoza.J2MEShared.game.Game;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CheekyMIDlet once per test JVM in MicroEmulator's headless mode, with the shipped
 * descriptor and any overriding "key: value" lines, and drives it as a person would.
 */
public class Phone
{
	public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static final int TITLE = 0xE8A020, LOGO = 0xC02060, CREDITS = 0x60A0C0, BAR = 0xADFF10;
	public static final int RED = 0xFF0000, YELLOW = 0xFFFF00, DIGIT_ZERO = 0xFFB0B0;
	public static final int LINE = 14;

	/** Everything printed since the start, the vibrator's lines among it. */
	public static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private static CheekyMIDlet midlet;

	public static synchronized CheekyMIDlet start(String... overrides) throws Exception
	{
		if (midlet != null)
			return midlet;
		StringBuilder jad = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("src/main/BubbleTots.jad")))
		{
			boolean replaced = false;
			for (String o : overrides)
				replaced |= line.startsWith(o.substring(0, o.indexOf(':') + 1));
			if (!replaced)
				jad.append(line).append('\n');
		}
		for (String o : overrides)
			jad.append(o).append('\n');
		File file = File.createTempFile("phone", ".jad");
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		w.write(jad.toString());
		w.close();

		final PrintStream console = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream()
		{
			public void write(int b)
			{
				out.write(b);
				console.write(b);
			}
		}, true));
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", CheekyMIDlet.class.getName(), "--propertiesjad", file.getPath() });
		midlet = (CheekyMIDlet) MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	public static CheekyCanvasNokia canvas()
	{
		return (CheekyCanvasNokia) midlet.getCurrentCanvas();
	}

	public static void press(int keyCode)
	{
		canvas().keyPressed(keyCode);
		canvas().keyReleased(keyCode);
	}

	/** The canvas painted into an offscreen image, as ARGB pixels. */
	public static int[] shot()
	{
		CheekyCanvasNokia c = canvas();
		int w = c.getWidth(), h = c.getHeight();
		Image img = Image.createImage(w, h);
		c.paint(img.getGraphics());
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		return px;
	}

	public static int count(int[] px, int rgb)
	{
		int n = 0;
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xffffff) == rgb)
				n++;
		return n;
	}

	/** First (or with last, the final) row or column holding the colour; -1 when absent. */
	public static int edge(int[] px, int rgb, boolean rows, boolean last)
	{
		int w = canvas().getWidth();
		int found = -1;
		for (int i = 0; i < px.length; i++)
		{
			if ((px[i] & 0xffffff) != rgb)
				continue;
			int v = rows ? i / w : i % w;
			if (found == -1 || (last ? v > found : v < found))
				found = v;
		}
		return found;
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		RuntimeException last = null;
		while (true)
		{
			try
			{
				// a paint from this thread may meet the game thread half way through a switch
				if (condition.call())
					return;
			}
			catch (RuntimeException e)
			{
				last = e;
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what, last);
			Thread.sleep(10);
		}
	}

	/** Presses the key, then waits until the screen shows what the condition looks for. */
	public static void pressUntil(int keyCode, final String what, final Callable<Boolean> condition) throws Exception
	{
		press(keyCode);
		waitFor(what, condition);
	}

	public static Object field(Object owner, Class type, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	public static void setField(Object owner, Class type, String name, Object value) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	static boolean title(int[] s)
	{
		return count(s, TITLE) > 4000;
	}

	static boolean help(int[] s)
	{
		return count(s, RED) > 0 && count(s, YELLOW) == 0 && count(s, TITLE) == 0 && count(s, LOGO) == 0;
	}

	/** Text menus and options: the selected item is red, the others yellow. */
	static boolean selectedLines(int[] s, int lines)
	{
		int height = edge(s, RED, true, true) - edge(s, RED, true, false);
		return count(s, YELLOW) > 0 && count(s, RED) > 0 && height > (lines - 1) * LINE && height < lines * LINE;
	}

	static boolean firstSelected(int[] s)
	{
		return selectedLines(s, 1) && edge(s, RED, true, false) < edge(s, YELLOW, true, false);
	}

	static boolean lastSelected(int[] s)
	{
		return selectedLines(s, 1) && edge(s, RED, true, true) > edge(s, YELLOW, true, true);
	}

	/** The same text where it was; the background objects move behind it. */
	static boolean same(int[] a, int[] b)
	{
		return count(a, RED) == count(b, RED) && count(a, YELLOW) == count(b, YELLOW)
				&& edge(a, RED, true, false) == edge(b, RED, true, false) && count(a, TITLE) == count(b, TITLE);
	}

	static void pressChange(int key) throws Exception
	{
		final int[] before = shot();
		pressUntil(key, "the screen to change", () -> !same(shot(), before));
	}

	static void openMenu() throws Exception
	{
		waitFor("the title", () -> title(shot()));
		pressUntil(FIRE, "the menu", () -> firstSelected(shot()));
	}

	/** From the menu on Start, through the help screens, to the title. */
	static void menuToTitle() throws Exception
	{
		pressChange(DOWN);
		pressUntil(FIRE, "help", () -> help(shot()));
		pressChange(FIRE);
		pressUntil(FIRE, "the title", () -> title(shot()));
	}

	static void startGame() throws Exception
	{
		openMenu();
		pressUntil(FIRE, "the board", () -> count(shot(), DIGIT_ZERO) > 0);
	}

	static Game board() throws Exception
	{
		return (Game) field(game(), BubbleGame.class, "board");
	}

	static Object game() throws Exception
	{
		return field(canvas(), CheekyCanvasNokia.class, "m_gameCanvas");
	}

	static void quitGame() throws Exception
	{
		pressUntil(SOFT_RIGHT, "the quit prompt", () -> count(shot(), RED) > 0);
		pressUntil(LEFT, "Yes", () -> edge(shot(), RED, false, true) < canvas().getWidth() / 2);
		pressUntil(FIRE, "the title", () -> title(shot()));
	}
}
