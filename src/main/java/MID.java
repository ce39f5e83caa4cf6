/*
 * MIDlet entry point: it launches AppMain on the first start, maps pause and resume to the screen
 * manager, and shuts down on destroy or on launch failure.
 */
import javax.microedition.midlet.MIDlet;

public class MID
    extends MIDlet
{
	private boolean started;

	public MID() {
		AppMain.init();
	}

	protected void startApp() {
		if( !started ) {
			started = true;
			try {
				AppMain.launch( this );
			} catch( Exception ex ) {
				shutdown();
			}
		}
		if( AppMain.screenManager != null )
			AppMain.screenManager.setPaused(false);
	}

	protected void pauseApp() {
		if( AppMain.screenManager != null && !AppMain.paused )
			AppMain.screenManager.setPaused(true);
		AppMain.refresh();
	}

	protected void destroyApp( boolean unconditional ) {
		AppMain.releaseAll();
		shutdown();
	}

	public final void shutdown() {
		try {
			AppMain.screenManager.stop();
			System.gc();
			Runtime.getRuntime().gc();
			Thread.yield();
		} catch( Exception ex ) {
		}
		// Reached even when stopping fails, for example when there is no screen manager.
		notifyDestroyed();
	}
}
