/*
 * Full-screen GameCanvas that records key codes, tracks the left and right keys as held flags, and
 * pauses the screen manager while hidden.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView
    extends GameCanvas
{
	public Graphics graphics;

	boolean leftHeld;
	boolean rightHeld;

	public int lastKeyPressed;
	public int lastKeyReleased;

	public int heldKeys;
	public boolean keyLatched;
	public boolean softKeyLatched;

	public GameView() {
		// false keeps key events flowing to keyPressed and keyReleased.
		super( false );

		lastKeyPressed = 0;
		lastKeyReleased = 0;
		setFullScreenMode( true );
	}

	public final void initGraphics() {
		this.graphics = getGraphics();
		// Fixes the codes that keyPressed and keyReleased treat as left and right.
		AppMain.leftKey = -3;
		AppMain.rightKey = -4;
	}

	protected final void hideNotify() {
		if( AppMain.screenManager != null )
			AppMain.screenManager.setPaused(true);
	}

	protected final void showNotify() {
		if( AppMain.screenManager != null )
			AppMain.screenManager.setPaused(false);
	}

	protected final void keyPressed( int key ) {
		lastKeyPressed = key;

		// Left and right presses only set their flag and are not passed on to GameCanvas; releases
		// always are.
		if( key == AppMain.leftKey ) {
			leftHeld = true;

			return;
		} else if( key == AppMain.rightKey ) {
			rightHeld = true;

			return;
		} else
		{
			super.keyPressed(key);
		}
	}

	public final void keyReleased( int key ) {
		lastKeyReleased = key;

		if( key == AppMain.leftKey )
			leftHeld = false;
		else if( key == AppMain.rightKey )
			rightHeld = false;
		super.keyReleased( key );
	}

	public final void keyRepeated( int key ) {
		super.keyRepeated( key );
	}
}
