/*
 * Plays frame sequences from a SpriteAnimation bank, where element 0 of each frame is its duration
 * and the rest are (x, y, frame) triples. update counts ticks, moves through the frames and then
 * loops or stops. copyAndSort copies each new frame into a shared buffer in draw order, and draw
 * paints that buffer through the bank's SpriteSheet. setBank must be called first, since it sizes
 * that buffer.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer extends AppMain
{
	private short[][] frames;

	private SpriteAnimation bank;

	private short[] currentFrame;

	private short[] buffer;

	private int drawCount;

	private boolean playing;

	/**
	 * Shorts per sprite: x, y, and a value whose high byte is the sheet frame.
	 */
	private static int stride = 3;

	private int speed;

	private int frameTicks;

	private int tick;

	private int frameIndex;

	private boolean loop;

	private int loopCount;

	private int loopLimit;

	public final void setBank(SpriteAnimation aSpriteAnimation) {
		this.bank = aSpriteAnimation;
		// Cleared so that the next playLoop starts even for the same animation.
		this.frames = null;
		int i = this.bank.getMaxPoints() * stride;

		if (this.buffer == null || this.buffer.length < i) {
			this.buffer = new short[i];
		}
	}

	public final void update() {
		if (this.playing) {
			++this.tick;
			if (this.tick >= this.frameTicks) {
				this.tick = 0;
				++this.frameIndex;

				if (this.frameIndex >= this.frames.length) {
					if (this.loop) {
						++this.loopCount;
						if (this.loopCount >= this.loopLimit && this.loopLimit >= 0) {
							this.playing = false;
						} else {
							this.frameIndex = 0;
							this.currentFrame = this.frames[0];
							// loopLimit is -1 from playLoop, so looping never stops here and
							// loopCount stays unchanged.
							this.frameTicks = (this.currentFrame[0] << 16) / this.speed;
							--this.loopCount;
						}
					} else {
						this.playing = false;
					}
				} else {
					this.currentFrame = this.frames[this.frameIndex];
					// Speed is 16.16 fixed point: a duration of 4 at 0x10000 gives (4 << 16) /
					// 65536 = 4 updates.
					this.frameTicks = (this.currentFrame[0] << 16) / this.speed;
				}

				// After playback stops, the buffer keeps the last frame, which draw goes on
				// showing.
				if (this.playing) {
					this.copyAndSort(this.currentFrame, this.buffer);
				}
			}
		}
	}

	public final void play(String argName)
	{
		start( bank.getFrames( argName ), 0x10000 );
	}

	private void start(short[][] aAnimation, int aSpeed) {
		this.loop = false;
		if (aAnimation != null && aAnimation.length > 0) {
			this.frames = aAnimation;
			this.currentFrame = this.frames[0];
			this.copyAndSort(this.currentFrame, this.buffer);
			this.speed = aSpeed;
			this.tick = 0;
			this.frameIndex = 0;
			this.frameTicks = (this.frames[0][0] << 16) / aSpeed;
			this.playing = true;
		} else {
			this.playing = false;
		}
	}

	public final void playLoop(String anim) {
		short[][] newFrames = this.bank.getFrames(anim);
		// Restarts only for a different animation, so calling this on every update keeps a loop
		// running.
		if (this.frames != newFrames) {
			this.start(newFrames, 0x10000);
			this.loopLimit = -1;
			this.loopCount = 0;
			this.loop = true;
		}
	}

	public final boolean isFinished() {
		if (!this.playing) {
			return true;
		}
		return false;
	}

	public final void draw( Graphics aGraphics, int aX, int aY )
	{
		SpriteSheet spritesheet = this.bank.sheet;
		for( int index = 0; index < this.drawCount; index = index + stride )
		{
			spritesheet.drawFrame( aGraphics, (this.buffer[index + 2] >> 8) & 0xFF, aX + this.buffer[index], aY
				+ this.buffer[index + 1] );
		}
	}

	public final SpriteSheet getRenderer() {
		return this.bank.sheet;
	}

	private void copyAndSort( short[] src, short[] dst )
	{
		this.drawCount = src.length - 1;

		for( int index = 0; index < this.drawCount; ++index )
			dst[index] = src[index + 1];

		// Bubble sort the (x, y, frame) triples by layer
		boolean loop = true;

		while( loop )
		{
			loop = false;

			for( int index = 0; index < this.drawCount - stride; index = index + stride )
			{
				// The key is the third value & 254, which ignores bit 0 and the sheet frame byte;
				// passes repeat until one makes no swap.
				if( (dst[index + 2] & 254) << 24 > (dst[index + stride + 2] & 254) << 24 )
				{
					short x = dst[index];
					short y = dst[index + 1];
					short frame = dst[index + 2];

					dst[index] = dst[index + stride];
					dst[index + 1] = dst[index + stride + 1];
					dst[index + 2] = dst[index + stride + 2];
					dst[index + stride] = x;
					dst[index + stride + 1] = y;
					dst[index + stride + 2] = frame;

					loop = true;
				}
			}
		}
	}
}
