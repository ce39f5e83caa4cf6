/*
 * Runs one level: the hero walks across a two-layer tile map, picks up items from the second layer
 * for points, and wins at the map's right edge, after which the menu opens. heroX and the item
 * layer are static, so they outlive the scene. Constructing with save true keeps them and the
 * level resumes where it was left, while false resets them and the score. start loads the map,
 * sprites and music, update moves and scores, render draws the visible columns, and stop releases
 * the sheets.
 */
import javax.microedition.lcdui.Graphics;

public final class Config extends Scene
{
	public static int[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

	public static int selected;

	public static boolean hasSave;

	private static int heroX;

	private static byte[][] items;

	private static int ITEM_POINTS = 1000;

	private TileMap map;

	private SpriteSheet tiles;

	private SpriteAnimation bank;

	private AnimationPlayer hero;

	private int tileSize;

	private boolean won;

	private StringBuffer text = new StringBuffer();

	public Config( boolean save )
	{
		if( !save )
		{
			score = 0;
			heroX = 0;
			items = null;
		}
	}

	public final void start()
	{
		state = runningState;
		map = new TileMap();
		map.load( "/l" + selected + ".map", true );
		// A saved item layer replaces the fresh one, so items already taken stay gone. items then
		// refers to the live layer, which update edits in place.
		if( items != null )
			map.tiles[1] = items;
		items = map.tiles[1];
		tiles = new SpriteSheet( "/tiles.csp", true );
		tileSize = tiles.getFrameWidth( 0 );
		bank = new SpriteAnimation( "/hero.csa", true );
		hero = new AnimationPlayer();
		hero.setBank( bank );
		hero.playLoop( "idle" );
		resume();
	}

	public final void stop()
	{
		tiles.release();
		bank.release();
		tiles = null;
		bank = null;
		hero = null;
		map = null;
		state = 0;
	}

	public final void resume()
	{
		manager.play( 2 + selected % 2, -1 );
	}

	private int heroWidth()
	{
		return hero.getRenderer().getFrameWidth( 0 );
	}

	private int heroColumn()
	{
		// Column under the hero's horizontal centre. Example: heroX 20, hero width 12 and tileSize
		// 16 give (20 + 6) / 16 = 1.
		return (heroX + heroWidth() / 2) / tileSize;
	}

	private int groundRow( int column )
	{
		int row = 0;
		// Returns the first non-empty tile of layer 0 from the top, or the last row when the
		// column has none.
		while( row < map.rows - 1 && map.tiles[0][row][column] == 0 )
			++row;
		return row;
	}

	public final void update()
	{
		hero.update();
		if( keyDown( 131072 ) )
		{
			hasSave = true;
			// hasSave lets the menu offer to continue, since heroX and items are kept.
			screenManager.showMenu( (byte) 0, false );
			return;
		}
		if( won )
		{
			if( hero.isFinished() )
			{
				// Example: selected 2 with the identity order clears locked[2].
				if( selected < 16 )
					locked[order[selected]] = false;
				hasSave = false;
				screenManager.showMenu( (byte) (GameScreen.isHighScore( score ) ? 63 : 62), true );
			}
			return;
		}

		int end = map.columns * tileSize - heroWidth();
		int step = displayHolder.leftHeld ? -2 : displayHolder.rightHeld ? 2 : 0;
		heroX = Math.max( 0, Math.min( end, heroX + step ) );
		hero.playLoop( step != 0 ? "walk" : "idle" );

		int column = heroColumn();
		int row = groundRow( column ) - 1;
		// Items are looked for on the row above the ground; row is -1 when the top row is already
		// solid.
		if( row >= 0 && map.tiles[1][row][column] > 0 )
		{
			map.tiles[1][row][column] = 0;
			score += ITEM_POINTS;
		}

		if( heroX == end )
		{
			won = true;
			hero.play( "win" );
		}
	}

	public final void render( Graphics g )
	{
		int mapWidth = map.columns * tileSize;
		// Centres the hero, clamped so the view stays on the map; a map narrower than the screen
		// gives 0. camY lines up the map's bottom with the screen's.
		int camX = Math.max( 0, Math.min( mapWidth - width, heroX + heroWidth() / 2 - width / 2 ) );
		int camY = map.rows * tileSize - height;

		g.setClip( left, top, width, height );
		g.setColor( bgColor );
		g.fillRect( left, top, width, height );
		for( int layer = 0; layer < 2; ++layer )
		{
			for( int row = 0; row < map.rows; ++row )
			{
				for( int column = camX / tileSize; column < map.columns && column * tileSize < camX + width; ++column )
				{
					int tile = map.tiles[layer][row][column];
					if( tile > 0 )
						tiles.drawFrame( g, tile - 1, left + column * tileSize - camX, top + row * tileSize - camY );
				}
			}
		}

		int feet = groundRow( heroColumn() ) * tileSize;
		hero.draw( g, left + heroX - camX, top + feet - camY );

		text.setLength( 0 );
		text.append( score );
		drawText( g, text, left + width - 4, top + 2, Graphics.RIGHT, font, smallFont, true );
	}
}
