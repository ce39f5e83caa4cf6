/*
 * Loads keyframed sprite animations from a binary resource and looks them up by lowercase name.
 * Each frame is a short array: duration at index 0, then an x, y, type triple per point.
 */
import java.io.DataInputStream;

public final class SpriteAnimation
{
	public SpriteAnimation()
	{
	}

	/**
	 * Always loads with sheet creation on; the flag argument is not passed through.
	 */
	public SpriteAnimation( String p, boolean highDetail )
	{
		loadFile( p, true );
	}

	private void loadFile( String p, boolean highDetail )
	{
		try
		{
			DataInputStream in = new DataInputStream( getClass().getResourceAsStream( p ) );

			byte version;
			if ( ( version = in.readByte() ) < 1 )
				throw new Exception( "Bad version number in SpriteAnimation file [" + p + "]." );

			String sheetName = in.readUTF();

			if ( highDetail )
				sheet = new SpriteSheet( sheetName, true );

			int i, count = in.readInt();
			this.frames = new short[count][][];
			this.frameNames = new String[count];

			for ( i = 0; i < count; ++i )
			{
				this.frameNames[i] = in.readUTF().toLowerCase();

				short frameCount = in.readShort();
				short pointCount = in.readShort();

				// One slot for the time plus three per point, so 2 points give length 7.
				this.frames[i] = new short[frameCount][pointWidth * pointCount + 1];

				for ( int j = 0; j < frameCount; ++j )
				{
					short frameTime = in.readByte();
					this.frames[i][j][0] = frameTime;

					for ( int k = 0; k < pointCount; ++k )
					{
						int frameX = in.readShort();
						int frameY = in.readShort();
						int flags = in.readByte();
						int proc = in.readByte();
						int transform = ( proc << 1 ) | ( in.readBoolean() ? 1 : 0 );

						int l = k * pointWidth + 1;
						this.frames[i][j][l++] = ( short ) frameX;
						this.frames[i][j][l++] = ( short ) frameY;
						
						// & binds before |, so flags fill the high byte: flags 2, proc 3 and a
						// true flag bit give transform 7 and type 0x207.
						int frameType = ( flags << 8 ) | transform & 0xFF;
						this.frames[i][j][l] = ( short ) frameType;
					}
				}
			}

			in.close();
		}
		catch ( Throwable t )
		{
			// Lets checked I/O errors escape without a throws clause, keeping their original type.
			throw SpriteAnimation.<RuntimeException>sneakyThrow( t );
		}
	}

	public final void release()
	{
		sheet.release();
		frames = null;
		frameNames = null;
		sheet = null;
	}

	public final int getMaxPoints()
	{
		int result = 0;
		for ( int i = 0; i < frames.length; ++i )
		{
			// Reads only the first frame of each animation, so each needs at least one frame.
			int v = ( frames[i][0].length - 1 ) / pointWidth;
			
			if ( v > result )
				result = v;
		}

		return result;
	}

	public final short[][] getFrames( String name )
	{
		for ( int i = 0; i < frameNames.length; ++i )
		{
			// Names were lowercased on load, so a name with capitals finds nothing and null
			// results.
			if ( frameNames[i].equals( name ) )
				return frames[i];
		}

		return null;
	}

	// Rethrows the original throwable unchanged without declaring it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw ( T ) thrown;
	}

	public SpriteSheet sheet;

	private short[][][] frames;

	private String [] frameNames;

	private static int pointWidth = 3;
}
