/*
 * Holds the program's shared state as static fields: midlet, view, loop, music player, current
 * scene, screen geometry, fonts, score, level locks, counters and key input. It also supplies the
 * key and drawing helpers that scenes call. launch shows the view and starts a GameLoop, and boot
 * then reads the screen size and builds both fonts. Each tick, updateWorld turns the key codes the
 * view recorded into bitmasks, which keyDown and keyHeld read afterwards.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class AppMain
{
	public static MID midlet;
	public static GameView displayHolder;
	public static GameLoop screenManager;
	public static MidiMusicPlayer manager;
	public static Scene currentScene;

	public static boolean paused;
	public static int leftKey;
	public static int rightKey;

	public static int width;
	public static int height;
	public static int left;
	public static int top;
	public static int bgColor;

	public static BitmapFont font;
	public static BitmapFont smallFont;

	public static long score;
	/**
	 * One flag per level, sixteen in all; only the first two start unlocked.
	 */
	public static boolean[] locked = { false, false, true, true, true, true, true, true, true, true, true, true,
		true, true, true, true };

	public static int tickCount;
	public static int frameCount;
	public static int progress;
	public static int progressTotal;
	public static int state;
	/**
	 * Copied into state by a scene that starts running, as Config.start does.
	 */
	public static int runningState = 1;
	public static int keyInput;

	private static int pressedKeys;

	public static void init()
	{
		manager = new MidiMusicPlayer();
	}

	public static void launch( MID m )
	{
		midlet = m;
		displayHolder = new GameView();
		Display.getDisplay( m ).setCurrent( displayHolder );
		displayHolder.initGraphics();
		new GameLoop().start();
	}

	public static void boot()
	{
		width = displayHolder.getWidth();
		height = displayHolder.getHeight();
		left = 0;
		top = 0;
		bgColor = 0xA0C8F0;
		font = new BitmapFont( "f", 0xFFFFFF );
		smallFont = new BitmapFont( "f", 0x000000 );
	}

	public static void refresh()
	{
		System.gc();
	}

	public static void releaseAll()
	{
		if( currentScene != null )
		{
			// The field is cleared before stop runs, so anything reached during stop no longer
			// sees this scene as current.
			Scene scene = currentScene;
			currentScene = null;
			scene.stop();
		}
	}

	/**
	 * Soft keys get their own bits above the GameCanvas key bits, so a value of 65536 or more
	 * marks a soft key in updateWorld and keyDown. Other codes go through the canvas's game-action
	 * mapping, and unmapped ones give 0.
	 */
	private static int keyBits( int code )
	{
		if( code == -6 )
			return 65536;
		if( code == -7 )
			return 131072;
		switch( displayHolder.getGameAction( code ) )
		{
			case GameCanvas.UP:
				return GameCanvas.UP_PRESSED;
			case GameCanvas.LEFT:
				return GameCanvas.LEFT_PRESSED;
			case GameCanvas.RIGHT:
				return GameCanvas.RIGHT_PRESSED;
			case GameCanvas.DOWN:
				return GameCanvas.DOWN_PRESSED;
			case GameCanvas.FIRE:
				return GameCanvas.FIRE_PRESSED;
			default:
				return 0;
		}
	}

	public static void updateWorld()
	{
		GameView view = displayHolder;
		// pressedKeys is reset every tick, so it only ever holds the key pressed since the
		// previous tick; at most one press and one release are taken per tick.
		pressedKeys = 0;
		int code = view.lastKeyPressed;
		if( code != 0 )
		{
			// Zeroing the field keeps the same press from being counted again next tick.
			view.lastKeyPressed = 0;
			keyInput = code;
			pressedKeys = keyBits( code );
			view.heldKeys |= pressedKeys;
			// Example: code -7 gives 131072, which sets softKeyLatched; a FIRE press gives
			// FIRE_PRESSED and sets keyLatched.
			if( pressedKeys >= 65536 )
				view.softKeyLatched = true;
			else
				view.keyLatched = true;
		}
		code = view.lastKeyReleased;
		if( code != 0 )
		{
			view.lastKeyReleased = 0;
			// A release clears only the bits its code maps to; an unmapped code clears nothing.
			view.heldKeys &= ~keyBits( code );
		}
	}

	public static boolean keyDown( int bits )
	{
		// True only in the tick the key went down, and only while the latch of its kind is set;
		// clearKeys drops both latches.
		boolean latch = bits >= 65536 ? displayHolder.softKeyLatched : displayHolder.keyLatched;
		return latch && (pressedKeys & bits) != 0;
	}

	public static boolean keyHeld( int bits )
	{
		// Unlike keyDown, stays true from the press until its release is processed.
		return (displayHolder.heldKeys & bits) != 0;
	}

	public static void clearKeys()
	{
		pressedKeys = 0;
		keyInput = 0;
		displayHolder.heldKeys = 0;
		displayHolder.keyLatched = false;
		displayHolder.softKeyLatched = false;
	}

	public static void drawGlyph( Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy, int transform )
	{
		g.drawRegion( img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT );
	}

	public static void drawText( Graphics g, StringBuffer text, int x, int y, int anchor, BitmapFont face,
		BitmapFont shade, boolean shaded )
	{
		// The shade copy goes first, one pixel down and right, so the face text lands on top of
		// it.
		if( shaded )
			shade.drawAligned( g, text, x + 1, y + 1, anchor );
		face.drawAligned( g, text, x, y, anchor );
	}

	public static void drawText( Graphics g, StringBuffer text, int x, int y, BitmapFont face, BitmapFont shade,
		boolean draw, int width, boolean centred )
	{
		drawText( g, text, x, y, face, shade, draw, width, centred, true );
	}

	public static void drawText( Graphics g, StringBuffer text, int x, int y, BitmapFont face, BitmapFont shade,
		boolean draw, int width, boolean centred, boolean shaded )
	{
		// The shade pass runs only when drawing with shading; the face pass always runs and is
		// handed the draw flag.
		if( draw && shaded )
			shade.drawWrapped( g, text, x + 1, y + 1, width, 0, true, centred );
		face.drawWrapped( g, text, x, y, width, 0, draw, centred );
	}

	public static void drawGradientBox( Graphics g, int x, int y, int w, int h, int r, int gr, int b, int dr, int dg,
		int db, int band )
	{
		// Fills bands that are band pixels tall and trims the last band to the rows left. Each
		// channel is stepped by its delta after every band and clamped to 0..255. Example: h 10
		// with band 4 gives bands of 4, 4 and 2 rows. band must be positive for i to advance.
		for( int i = 0; i < h; i += band )
		{
			g.setColor( r, gr, b );
			g.fillRect( x, y + i, w, Math.min( band, h - i ) );
			r = Math.max( 0, Math.min( 255, r + dr ) );
			gr = Math.max( 0, Math.min( 255, gr + dg ) );
			b = Math.max( 0, Math.min( 255, b + db ) );
		}
	}

	public static void drawBox( Graphics g, int x, int y, int w, int h, int rgb, int dr, int dg, int db, int band )
	{
		// Splits 0xRRGGBB into channels; 0xA0C8F0 gives 160, 200 and 240.
		drawGradientBox( g, x, y, w, h, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, dr, dg, db, band );
	}

	public static void drawProgress( Graphics g, int percent )
	{
		// The clip is reset to the whole canvas because a scene's render may have left a smaller
		// one.
		g.setClip( 0, 0, displayHolder.getWidth(), displayHolder.getHeight() );
		g.setColor( bgColor );
		g.fillRect( 0, 0, displayHolder.getWidth(), displayHolder.getHeight() );
		// The bar is three quarters of the screen wide, centred, and 6 pixels tall around the
		// vertical middle. Example: width 176 gives barWidth 132 at x 22, and percent 50 fills 66
		// pixels.
		int barWidth = width * 3 / 4;
		int x = left + (width - barWidth) / 2;
		int y = top + height / 2 - 3;
		g.setColor( 0xFFFFFF );
		g.fillRect( x, y, barWidth * percent / 100, 6 );
		g.setColor( 0 );
		// The outline is drawn after the fill so it stays visible over the filled part.
		g.drawRect( x, y, barWidth, 6 );
	}

	public static void clearDisplay()
	{
		displayHolder.graphics.setColor( bgColor );
		displayHolder.graphics.fillRect( 0, 0, displayHolder.getWidth(), displayHolder.getHeight() );
	}

	public static void showFrame( Graphics g, int percent )
	{
		drawProgress( g, percent );
		// Copies the off-screen buffer to the display, so the bar shows at once.
		displayHolder.flushGraphics();
	}
}
