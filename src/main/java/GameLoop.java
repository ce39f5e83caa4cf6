/*
 * Runs the app on its own thread: after the splash screens it opens the menu, then loops at a
 * fixed 60 ms step that updates currentScene twice and renders it once, with at most one catch-up
 * step. showMenu and startGame swap currentScene between a new GameScreen and a Config scene,
 * stopping the one being replaced. Exceptions in the loop are counted and retried, and setPaused
 * resets the count.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop extends AppMain implements Runnable
{
	private GameScreen mainMenu;
	private Scene scene;
	private boolean playing;

	private int errorCount = 0;

	private int maxErrors;

	private static int TICK_MS = 60;

	private static int lag = -TICK_MS;

	private static int background;

	private static int splashBackground = 0x000000;

	private static Image splashImage;

	private static int yayX;

	private static int yayY;

	public GameLoop()
	{
		this.maxErrors = 60;
		this.errorCount = 0;
		// Registers this as the screen manager that GameView and MID pause and resume.
		AppMain.screenManager = this;
	}

	public final void start()
	{
		this.playing = true;
		Thread t = new Thread( this );
		t.start();
	}

	public final void stop()
	{
		AppMain.releaseAll();
		AppMain.manager.setPaused(true);
		this.playing = false;
	}

	private static void showSplash(String splash, int delay, boolean hq, boolean animated)
	{
		try
		{
			splashImage = Image.createImage( splash );
			displayHolder.graphics.setColor( background );
			displayHolder.graphics.fillRect( 0, 0, displayHolder.getWidth(), displayHolder.getHeight() );
			displayHolder.graphics.drawImage( splashImage, displayHolder.getWidth() / 2,
				displayHolder.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );
			displayHolder.flushGraphics();

			Thread.sleep( delay );
			splashImage = null;
			AppMain.refresh();
		} catch ( Exception e )
		{
		}
	}

	public final void run()
	{
		AppMain.boot();
		yayX = left;
		yayY = top;
		int tries = 0;
		// The first two splashes use a white background, the rest splashBackground.
		background = 0xFFFFFF;
		showSplash( "/px.png", 3000, false, false );
		showSplash( "/cn.png", 3000, false, false );
		background = splashBackground;
		showSplash( "/splash.png", 3000, false, false );
		background = splashBackground;
		showSplash( "/gameSplash.png", 5000, false, false );
		showMenu( (byte) -1, false );

		while( this.playing )
		{
			try
			{
				while( this.playing )
				{
					while(paused) {
						try {
							Thread.sleep(300L);
						} catch (InterruptedException ex) {
						}
					}
					if( AppMain.manager.mode == -1 && !paused )
						AppMain.manager.play( 1, -1 );
					long tickStart = System.currentTimeMillis();
					if( currentScene != null )
					{
						// At most one extra tick runs per frame, then any leftover lag is dropped:
						// a 150 ms frame adds 90 to lag, so the next frame runs one extra tick and
						// resets lag to 0.
						while( this.playing && lag > TICK_MS && tries < 1 )
						{
							this.tick();
							lag -= TICK_MS;
							tries++;
						}
						lag = 0;
						tries = 0;
						this.tick();
						++frameCount;

						if( this.playing )
						{
							currentScene.render( displayHolder.graphics );
							displayHolder.flushGraphics();
						} else
						{
							return;
						}
					}

					long time;
					if( (time = System.currentTimeMillis() - tickStart) < TICK_MS )
					{
						Thread.sleep( TICK_MS - time );
					} else if( AppMain.state == AppMain.runningState )
					{
						// Only overruns in the running state build up lag.
						lag = (int) (lag + (time - TICK_MS));
					}
				}
			} catch ( Exception e )
			{
				++this.errorCount;
				// Errors 1 to 59 are retried after 100 ms; the sixtieth calls the midlet's
				// shutdown.
				if( this.errorCount < this.maxErrors )
				{
					try
					{
						Thread.sleep( 100L );
					} catch ( Exception e2 )
					{
					}

					continue;
				}
				midlet.shutdown();
			}
		}
	}

	private void tick()
	{
		// Each of the two updates bumps tickCount and updates the world before the scene.
		int frames = 2;

		while( --frames >= 0 )
		{
			if( this.playing )
			{
				++AppMain.tickCount;
				AppMain.updateWorld();
				currentScene.update();
			} else
				break;
		}

	}

	public final void setPaused( boolean flag )
	{
		this.errorCount = 0;
		if( !flag && currentScene != null )
			currentScene.resume();
		AppMain.paused = flag;
	}

	public final void showMenu(byte menu, boolean win)
	{
		manager.setPaused(true);
		// currentScene moves to the old menu, which is null after startGame, before the game scene
		// stops, so the loop's null check skips updates during the change.
		setScene(mainMenu);
		if( scene != null )
		{
			scene.stop();
			scene = null;
		}
		// On a win, yay.png is drawn over the last frame and held for 7 seconds.
		if (win) {
			try {
				splashImage = Image.createImage("/yay.png");
				displayHolder.graphics.drawImage(splashImage, yayX, yayY, 0);
				displayHolder.flushGraphics();
				Thread.sleep(7000L);
			} catch (Exception ex) {
			}
		}
		AppMain.refresh();
		mainMenu = new GameScreen();
		setScene(mainMenu);
		mainMenu.start();
		mainMenu.setState(menu);
		AppMain.refresh();
	}
	public final void setScene( Scene s )
	{
		currentScene = s;
	}

	public static void pump()
	{
		++progress;
		// Renders one frame outside the loop; currentScene must not be null.
		currentScene.render( displayHolder.graphics );
		displayHolder.flushGraphics();
	}

	public final void startGame( boolean save )
	{
		clearDisplay();
		showFrame( displayHolder.graphics, 0 );

		if( mainMenu != null )
		{
			mainMenu.stop();
			mainMenu = null;
		}
		scene = new Config(save);
		setScene(scene);
		AppMain.refresh();
		currentScene.start();
		AppMain.refresh();
	}
}
