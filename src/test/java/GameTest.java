/*
 * Drives the whole game in a headless emulator that is started once for the class. The tests run
 * in name order, and each starts from the screen and settings the previous one left, so renaming
 * or reordering them changes what they check. Together they cover splashes, language choice,
 * menus, music, saving and continuing, level select, a level played to its end, name entry, the
 * score table, help, pausing, a failing frame and exit. Screens are identified by the scene's
 * state value and checked through pixel colours and fields read by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GameTest extends Phone
{
	private static int[] splashes = new int[4];

	private static long splashMillis;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		start();
		// Timings below are measured from the moment the first splash colour appears.
		waitFor( () -> AppMain.displayHolder != null && pixel( 88, 90 ) == 0xE63C3C, 10000 );
		long first = System.currentTimeMillis();
		int[] at = { 0, 4500, 7500, 11500 };
		for( int i = 0; i < at.length; ++i )
		{
			// Samples the screen 0, 4.5, 7.5 and 11.5 seconds after the first splash; the last
			// sample is taken lower, at y 212.
			Thread.sleep( Math.max( 0, first + at[i] - System.currentTimeMillis() ) );
			splashes[i] = pixel( 88, i < 3 ? 90 : 212 );
		}
		// State 2 of GameScreen is the language list.
		waitFor( () -> AppMain.currentScene instanceof GameScreen && screenState() == 2, 20000 );
		splashMillis = System.currentTimeMillis() - first;
	}

	private static int track() throws Exception
	{
		Player player = (Player) get( AppMain.manager, "player" );
		// A track counts only while the player is STARTED; otherwise the result is -1, including
		// when no player exists.
		return player != null && player.getState() == Player.STARTED ? AppMain.manager.currentTrack : -1;
	}

	private static int heroX() throws Exception
	{
		return (Integer) get( Config.class, "heroX" );
	}

	@Test
	public void a1_startShowsTheSplashesThenTheLanguageList() throws Exception
	{
		assertArrayEquals( new int[] { 0xE63C3C, 0x2878C8, 0xFAC83C, 0x141E46 }, splashes );
		assertTrue( splashMillis > 12500 );
		assertEquals( 2, screenState() );
	}

	@Test
	public void a2_eachLanguageBringsItsTextsAndTheSoundPrompt() throws Exception
	{
		String[] play = { "Play", "Jouer", "Gioca", "Spielen", "Jugar" };
		String[] select = { "Select", "Choisir", "Scegli", "W\u00e4hlen", "Elegir" };
		String[] sound = { "Turn the sound on?", "Activer le son ?", "Attivare il suono?", "Ton einschalten?",
			"\u00bfActivar el sonido?" };
		// Counts down so the run ends in the first language with sound on, which the later tests
		// rely on.
		for( int language = 4; language >= 0; --language )
		{
			// After the first pass the menu is showing, so the scene is put back on the language
			// list directly.
			if( screenState() != 2 )
				((GameScreen) AppMain.currentScene).setState( (byte) 2 );
			for( int i = 0; i < language; ++i )
				press( DOWN );
			press( FIRE );
			assertEquals( 40, screenState() );
			assertEquals( language, GameScreen.language );
			assertEquals( play[language], ((StringBuffer[]) get( AppMain.currentScene, "menuItems" ))[0].toString() );
			assertEquals( select[language], GameScreen.labels[0].toString() );
			assertEquals( sound[language], GameScreen.operatorTexts[0].toString() );
			// Even languages accept sound with SOFT_LEFT and start track 0; odd ones refuse with
			// SOFT_RIGHT and nothing plays.
			if( language % 2 == 0 )
			{
				press( SOFT_LEFT );
				assertEquals( 1, AppMain.manager.getMode() );
				assertEquals( 0, track() );
			} else
			{
				press( SOFT_RIGHT );
				assertEquals( 0, AppMain.manager.getMode() );
				assertEquals( -1, track() );
			}
			assertEquals( 0, screenState() );
		}
	}

	@Test
	public void a3_mainMenuMovesWrapsAndOpensEachEntry() throws Exception
	{
		assertEquals( 5, ((int[][]) get( AppMain.currentScene, "menuLayout" ))[0][1] );
		assertEquals( 0, selection() );
		press( UP );
		// The selection wraps: UP from the first of five entries lands on index 4.
		assertEquals( 4, selection() );
		press( DOWN );
		assertEquals( 0, selection() );
		assertTrue( count( 0xFFFFFF, 0, 206, 60, 14 ) > 20 );
		assertTrue( count( 0xFFFFFF, 116, 206, 60, 14 ) > 20 );
		// States opened by the entries in order: 3 level select, 1 options, 62 high scores, 60
		// help and 61 about; SOFT_RIGHT returns each to 0.
		int[] opens = { 3, 1, 62, 60, 61 };
		for( int entry = 0; entry < opens.length; ++entry )
		{
			choose( entry );
			assertEquals( opens[entry], screenState() );
			press( SOFT_RIGHT );
			assertEquals( 0, screenState() );
		}
	}

	@Test
	public void a4_musicFollowsTheMenusAndStaysOffWhenOff() throws Exception
	{
		assertEquals( 0, track() );
		choose( 1 );
		// FIRE in options switches music off, so starting level 1 stays silent; leaving the level
		// with SOFT_RIGHT sets hasSave.
		press( FIRE );
		assertEquals( -1, track() );
		press( SOFT_RIGHT );
		choose( 0 );
		press( RIGHT, FIRE );
		assertTrue( AppMain.currentScene instanceof Config );
		assertEquals( -1, track() );
		press( SOFT_RIGHT );
		assertTrue( Config.hasSave );
		choose( 1 );
		press( FIRE );
		assertEquals( 0, track() );
		press( SOFT_RIGHT );
		choose( 0 );
		// With a save, the first entry opens state 4, whose first choice continues level 1. That
		// level plays track 3, which is 2 + 1 % 2 in Config.resume.
		assertEquals( 4, screenState() );
		choose( 0 );
		assertTrue( AppMain.currentScene instanceof Config );
		assertEquals( 3, track() );
	}

	@Test
	public void b1_leaveAndContinueKeepsTheLevelThenNewGameAsks() throws Exception
	{
		hold( RIGHT, 1500 );
		int x = heroX();
		long score = AppMain.score;
		assertTrue( x > 0 );
		press( SOFT_RIGHT );
		assertEquals( 0, screenState() );
		choose( 0 );
		choose( 0 );
		assertTrue( AppMain.currentScene instanceof Config );
		assertEquals( 1, Config.selected );
		// Continuing restores the same level, position and score.
		assertEquals( x, heroX() );
		assertEquals( score, AppMain.score );
		press( SOFT_RIGHT );
		choose( 0 );
		choose( 1 );
		// A new game asks first in state 45; FIRE confirms and opens level select.
		assertEquals( 45, screenState() );
		press( FIRE );
		assertEquals( 3, screenState() );
	}

	@Test
	public void b2_levelSelectStepsAndLocks() throws Exception
	{
		press( LEFT );
		assertEquals( 0, ((Number) get( AppMain.currentScene, "selectedLevel" )).intValue() );
		for( int i = 0; i < 17; ++i )
			press( RIGHT );
		// selectedLevel stops at 0 on the left and at 16 after 17 presses right.
		assertEquals( 16, ((Number) get( AppMain.currentScene, "selectedLevel" )).intValue() );
		for( int i = 0; i < 13; ++i )
			press( LEFT );
		// Index 3 shows the colour 0xE6B428 and FIRE does not open it; index 2 lacks that colour
		// and starts Config with selected 2.
		assertTrue( count( 0xE6B428 ) > 20 );
		press( FIRE );
		assertEquals( 3, screenState() );
		press( LEFT );
		assertEquals( 0, count( 0xE6B428 ) );
		press( FIRE );
		assertTrue( AppMain.currentScene instanceof Config );
		assertEquals( 2, Config.selected );
	}

	@Test
	public void b3_playALevelToItsEndUnlocksTheNextOnly() throws Exception
	{
		Config level = (Config) AppMain.currentScene;
		assertEquals( 2, track() );
		assertTrue( count( 0x785028 ) > 100 );
		assertTrue( count( 0x1E5AC8 ) > 20 );
		int items = 0;
		// Counts the level's items so the final score can be checked at 1000 each.
		for( byte[] row : (byte[][]) get( Config.class, "items" ) )
			for( byte item : row )
				if( item > 0 )
					++items;
		assertEquals( 0, AppMain.score );
		holdUntil( RIGHT, () -> AppMain.score == 1000 );
		// Walking back to 0 and pushing further left keeps heroX at 0, and the score stays at 1000
		// because the item is gone.
		holdUntil( LEFT, () -> heroX() == 0 );
		hold( LEFT, 300 );
		assertEquals( 0, heroX() );
		assertEquals( 1000, AppMain.score );

		holdUntil( RIGHT, () -> (Boolean) get( level, "won" ) );
		TileMap map = (TileMap) get( level, "map" );
		AnimationPlayer hero = (AnimationPlayer) get( level, "hero" );
		// With 16-pixel tiles and a 12-pixel hero, the win is reached at the map width minus 12,
		// with every item collected and the win frames playing.
		assertEquals( map.columns * 16 - 12, heroX() );
		assertEquals( items * 1000, AppMain.score );
		assertSame( ((SpriteAnimation) get( level, "bank" )).getFrames( "win" ), get( hero, "frames" ) );

		waitFor( () -> pixel( 5, 5 ) == 0xFAC83C, 5000 );
		// State 63 is name entry, reached because the score made the table.
		waitFor( () -> AppMain.currentScene instanceof GameScreen && screenState() == 63, 10000 );
		boolean[] locks = { false, false, false, true, true, true, true, true, true, true, true, true, true, true,
			true, true };
		assertArrayEquals( locks, AppMain.locked );
	}

	@Test
	public void b4_nameEntryMultiTapsDeletesAndEntersTheTable() throws Exception
	{
		// Two quick taps on 2 give the second letter and the pause commits it. 3 then adds a
		// letter that LEFT erases, and 4 adds one, so the name is "bg" with the 6000 from six
		// items.
		press( '2', '2' );
		Thread.sleep( 1200 );
		press( '3', LEFT, '4', FIRE );
		assertEquals( 62, screenState() );
		String[] names = new String[6];
		for( int i = 0; i < 6; ++i )
			names[i] = GameScreen.scoreNames[i].toString();
		assertArrayEquals( new String[] { "Frosty", "Snowy", "Icy", "Blizzard", "Flurry", "bg" }, names );
		assertArrayEquals( new long[] { 150000, 100000, 80000, 40000, 20000, 6000 }, GameScreen.scores );
		press( SOFT_RIGHT );
	}

	@Test
	public void b5_aScoreTakesItsPlaceInTheFullTableAndDropsTheLowest() throws Exception
	{
		Method insert = GameScreen.class.getDeclaredMethod( "insertScore", byte[].class, long.class, boolean.class );
		insert.setAccessible( true );
		// 90000 enters at index 2 and drops the lowest entry, "bg"; 100 is below every entry and
		// changes nothing.
		insert.invoke( null, "ace".getBytes(), 90000L, true );
		insert.invoke( null, "low".getBytes(), 100L, true );
		String[] names = new String[6];
		for( int i = 0; i < 6; ++i )
			names[i] = GameScreen.scoreNames[i].toString();
		assertArrayEquals( new String[] { "Frosty", "Snowy", "ace", "Icy", "Blizzard", "Flurry" }, names );
		assertArrayEquals( new long[] { 150000, 100000, 90000, 80000, 40000, 20000 }, GameScreen.scores );
		assertArrayEquals( new boolean[] { false, false, true, false, false, false }, GameScreen.scoreFlags );
	}

	@Test
	public void b6_anOlderMapWithMoreLayersThanTileSetsLoads() throws Exception
	{
		TileMap map = new TileMap();
		map.load( "/old.map", true );
		assertArrayEquals( new byte[] { 5, 6 }, map.tiles[1][0] );
	}

	@Test
	public void c1_highScoresShowSixEntriesWithFallingFlakes() throws Exception
	{
		choose( 2 );
		assertEquals( 62, screenState() );
		Thread.sleep( 500 );
		// The first flake's y must change between two samples 300 ms apart.
		int[][] flakes = (int[][]) get( AppMain.currentScene, "flakes" );
		int y = flakes[0][1];
		Thread.sleep( 300 );
		assertTrue( flakes[0][1] != y );
		press( SOFT_RIGHT );
		assertEquals( 0, screenState() );
	}

	@Test
	public void c2_optionsFlipTheMusicAndResetAsksFirst() throws Exception
	{
		// Starting and leaving a level creates a save, so the reset can be seen to clear it.
		choose( 0 );
		press( FIRE, SOFT_RIGHT );
		assertTrue( Config.hasSave );
		choose( 1 );
		press( RIGHT );
		assertEquals( 0, AppMain.manager.getMode() );
		assertEquals( -1, track() );
		press( LEFT );
		assertEquals( 1, AppMain.manager.getMode() );
		assertEquals( 0, track() );
		// The second options item opens the reset question, state 41. SOFT_RIGHT cancels it; then
		// FIRE with SOFT_LEFT resets the table, locks and hasSave.
		choose( 1 );
		assertEquals( 41, screenState() );
		press( SOFT_RIGHT );
		assertEquals( 1, screenState() );
		assertEquals( "ace", GameScreen.scoreNames[2].toString() );
		press( FIRE, SOFT_LEFT );
		assertEquals( 1, screenState() );
		assertEquals( "Icy", GameScreen.scoreNames[2].toString() );
		assertEquals( 5000, GameScreen.scores[5] );
		assertTrue( AppMain.locked[2] );
		assertFalse( Config.hasSave );
		press( SOFT_RIGHT );
		assertEquals( 0, screenState() );
	}

	@Test
	public void c3_helpScrollsWithinItsTextAndAboutEndsWithTheVersion() throws Exception
	{
		choose( 3 );
		assertEquals( 60, screenState() );
		hold( UP, 300 );
		assertEquals( 0, selection() );
		assertTrue( count( 0x78788C ) > 0 );
		// Largest scroll offset: the full text height minus the screen height less three lines.
		int max = AppMain.font.totalLines * AppMain.font.lineHeight - (AppMain.height - 3 * AppMain.font.lineHeight);
		assertTrue( max > 0 );
		// The offset stops exactly at max; the colour 0x78788C shows at both ends but not after
		// scrolling part way back.
		hold( DOWN, max * 60 );
		assertEquals( max, selection() );
		assertTrue( count( 0x78788C ) > 0 );
		hold( UP, 300 );
		assertEquals( 0, count( 0x78788C ) );
		press( SOFT_RIGHT );
		choose( 4 );
		assertEquals( 61, screenState() );
		assertTrue( GameScreen.aboutText.toString().endsWith( "Version 1.0.0" ) );
		press( SOFT_RIGHT );
		assertEquals( 0, screenState() );
	}

	@Test
	public void c4_pauseStopsTheLoopAndResumePlaysTheJingle() throws Exception
	{
		// While paused, frameCount must stay still; resuming plays track 1 until FIRE returns to
		// the menu and track 0.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue( AppMain.paused );
		Thread.sleep( 300 );
		int frames = AppMain.frameCount;
		Thread.sleep( 500 );
		assertEquals( frames, AppMain.frameCount );
		MIDletBridge.getMIDletAccess().startApp();
		assertFalse( AppMain.paused );
		assertEquals( 1, track() );
		press( FIRE );
		assertEquals( 0, track() );
		assertEquals( 0, screenState() );

		AppMain.displayHolder.hideNotify();
		assertTrue( AppMain.paused );
		AppMain.displayHolder.showNotify();
		assertFalse( AppMain.paused );
		assertEquals( 1, track() );
	}

	@Test
	public void c5_theLoopGoesOnAfterAFrameFails() throws Exception
	{
		Scene menu = AppMain.currentScene;
		int ticks = AppMain.tickCount;
		// This scene restores the menu and then throws from update; the test passes only if
		// tickCount keeps rising afterwards.
		AppMain.currentScene = new Scene()
		{
			public void update()
			{
				AppMain.currentScene = menu;
				throw new IllegalStateException();
			}

			public void render( Graphics g )
			{
			}

			public void resume()
			{
			}

			public void start()
			{
			}

			public void stop()
			{
			}
		};
		waitFor( () -> AppMain.tickCount > ticks + 20, 5000 );
	}

	@Test
	public void z_exitAsksThenEndsTheMidlet() throws Exception
	{
		// SOFT_RIGHT asks to exit in state 42, a second SOFT_RIGHT cancels, and SOFT_RIGHT then
		// FIRE ends the MIDlet.
		press( SOFT_RIGHT );
		assertEquals( 42, screenState() );
		press( SOFT_RIGHT );
		assertEquals( 0, screenState() );
		press( SOFT_RIGHT, FIRE );
		waitFor( () -> !(MIDletBridge.getCurrentMIDlet() instanceof MID), 5000 );
		assertNotSame( AppMain.midlet, MIDletBridge.getCurrentMIDlet() );
	}
}
