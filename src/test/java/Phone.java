/*
 * Test helpers that run the game in MicroEmulator's headless mode and drive it like a user. They
 * send key presses and holds through the display, wait on conditions, read private fields by
 * reflection and check pixels in the canvas's off-screen buffer. Every key helper waits after the
 * release until the game loop has taken the key and run another tick, so a following assertion
 * sees its effect.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

class Phone
{
	/**
	 * Key codes fed to the emulator; -6 and -7 are the soft keys that AppMain.keyBits maps to its
	 * own bits.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start( String... options ) throws Exception
	{
		// Loading MID through the system class loader lets the tests read the game's static fields
		// directly.
		List<String> args = new ArrayList<String>( Arrays.asList( "--appclassloader", "system" ) );
		args.addAll( Arrays.asList( options ) );
		args.add( "MID" );
		Headless.main( args.toArray( new String[0] ) );
	}

	static void startAtLanguageList( String... options ) throws Exception
	{
		start( options );
		waitFor( () -> AppMain.currentScene instanceof GameScreen && screenState() == 2, 40000 );
	}

	static void waitFor( Callable<Boolean> condition, long timeout ) throws Exception
	{
		long end = System.currentTimeMillis() + timeout;
		while( !condition.call() )
		{
			// The condition is polled every 50 ms, and the test fails once the timeout passes.
			assertTrue( "timed out", System.currentTimeMillis() < end );
			Thread.sleep( 50 );
		}
	}

	static void hold( int code, long millis ) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed( code );
		Thread.sleep( millis );
		release( display, code );
	}

	static void holdUntil( int code, Callable<Boolean> condition ) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed( code );
		waitFor( condition, 30000 );
		release( display, code );
	}

	static void release( DisplayAccess display, int code ) throws Exception
	{
		display.keyReleased( code );
		long end = System.currentTimeMillis() + 5000;
		// Waits for updateWorld to take the release, then for one more tick, then 200 ms, with
		// each wait bounded by 5 seconds.
		while( AppMain.displayHolder.lastKeyReleased != 0 && System.currentTimeMillis() < end )
			Thread.sleep( 10 );
		int tick = AppMain.tickCount;
		while( AppMain.tickCount == tick && System.currentTimeMillis() < end )
			Thread.sleep( 10 );
		Thread.sleep( 200 );
	}

	static void press( int... codes ) throws Exception
	{
		for( int code : codes )
			hold( code, 130 );
	}

	static Object get( Object owner, String name ) throws Exception
	{
		// A Class argument reads a static field; any other object reads its own field.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField( name );
		field.setAccessible( true );
		return field.get( owner instanceof Class ? null : owner );
	}

	static int screenState() throws Exception
	{
		return ((Number) get( AppMain.currentScene, "state" )).intValue();
	}

	static int selection() throws Exception
	{
		return (Integer) get( AppMain.currentScene, "selection" );
	}

	static int[] screen() throws Exception
	{
		// Reads the GameCanvas's private off-screen image, which holds the frame the game drew.
		Field buffer = GameCanvas.class.getDeclaredField( "offscreenBuffer" );
		buffer.setAccessible( true );
		Image image = (Image) buffer.get( AppMain.displayHolder );
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB( pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
		return pixels;
	}

	static int pixel( int x, int y ) throws Exception
	{
		// Uses AppMain.width as the row length and masks off alpha.
		return screen()[y * AppMain.width + x] & 0xFFFFFF;
	}

	static int count( int rgb, int x, int y, int w, int h ) throws Exception
	{
		int[] pixels = screen();
		int n = 0;
		for( int row = y; row < y + h; ++row )
			for( int column = x; column < x + w; ++column )
				if( (pixels[row * AppMain.width + column] & 0xFFFFFF) == rgb )
					++n;
		return n;
	}

	static int count( int rgb ) throws Exception
	{
		return count( rgb, 0, 0, AppMain.width, AppMain.height );
	}

	static void choose( int entry ) throws Exception
	{
		// Presses DOWN until the selection matches, failing after eight presses with state and
		// selection in the message, then presses FIRE.
		for( int i = 0; selection() != entry; ++i )
		{
			assertTrue( "state " + screenState() + " selection " + selection(), i < 8 );
			press( DOWN );
		}
		press( FIRE );
	}
}
