/*
 * Lifecycle that GameLoop drives: update each tick, render each frame, resume, start and stop.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene extends AppMain
{
	public abstract void update();

	public abstract void render( Graphics g );

	public abstract void resume();

	public abstract void start();

	public abstract void stop();
}
