/*
 * Loads a PNG resource into memory so that its palette can be rewritten before the image is built.
 * The constructor reads the stream twice: once to count bytes, then again while readByte copies
 * every byte into data and the chunk walk records where the PLTE entries start. writePalette
 * overwrites entries and recomputes that chunk's CRC in place, toImage decodes the patched bytes,
 * and errors are rethrown unchecked.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngDecoder
{
	private byte[] data;
	private int dataPos;
	private int paletteOffset;
	private int paletteSize;

	/**
	 * Byte-indexed lookup table for the CRC that PNG stores after each chunk.
	 */
	private static int[] crcTable = new int[256];

	// On class init create the crc table
	static
	{
		for( int n = 0; n < 256; n++ )
		{
			int crc = n;

			for( int k = 0; k < 8; k++ )
			{
				if( (crc & 1) != 0 )
				{
					// shift 1 bit right
					crc = (crc >> 1) & 0x7FFFFFFF;
					crc = 0xEDB88320 ^ crc;
				} else
				{
					crc = (crc >> 1) & 0x7FFFFFFF;
				}
			}
			crcTable[n] = crc;
		}
	}

	public PngDecoder( String filename )
	{
		try
		{
			InputStream stream = getClass().getResourceAsStream( filename );

			if( stream == null )
				throw new Exception( "Could not load png file:" + filename );

			// Read how many bytes are in file
			int fileSize = 0;

			try
			{
				// Reads the whole resource once just to size data; a read error ends the count
				// early.
				while( stream.read() >= 0 )
					fileSize++;
			} catch ( Exception e )
			{
			}

			stream.close();

			// Now read into our data buffer
			data = new byte[fileSize];

			stream = this.getClass().getResourceAsStream( filename );

			int[] frontBytes =
				{
					137, 80, 78, 71, 13, 10, 26, 10
				};

			for( int i = 0; i < frontBytes.length; i++ )
			{
				if( readByte( stream ) != frontBytes[i] )
					throw new Exception( "Not a png file:" + filename );
			}

			boolean finished = false;

			while( !finished )
			{
				// Each chunk is length, type, data and CRC; every byte goes through readByte, so
				// data fills in order and dataPos tracks the count.
				int chunkSize = readInt( stream );

				int chunkTypeInt = readInt( stream );

				switch( chunkTypeInt )
				{
					case 0x49454e44: // IEND
						finished = true;
						skipBytes( chunkSize, stream );
						readInt( stream );
						break;

					case 0x49484452: // IHDR
						skipBytes( chunkSize, stream );
						readInt( stream );
						break;

					case 0x504c5445: // PLTE
						// Remember where the palette entries start
						paletteSize = chunkSize / 3;
						// dataPos now sits at the first palette byte, and the chunk type is the
						// four bytes before it.
						this.paletteOffset = dataPos;
						skipBytes( chunkSize, stream );
						readInt( stream );
						break;

					default: // Unknown chunk type, just read past the bytes and crc
						skipBytes( chunkSize, stream );
						readInt( stream );
				}
			}

			stream.close();
			System.gc();
		} catch ( Throwable e )
		{
			throw rethrow( e );
		}
	}

	public final void writePalette( int[] replace )
	{
		// Expects a PLTE chunk; entries past the palette are ignored, and the top byte of each int
		// is dropped.
		int countToReplace = Math.min( replace.length, paletteSize );

		for( int i = 0; i < countToReplace; i++ )
		{
			this.data[this.paletteOffset + 3 *i] = (byte) (replace[i] >> 16);
			this.data[this.paletteOffset + i *3 + 1] = (byte) (replace[i] >> 8);
			this.data[this.paletteOffset + i *3 + 2] = (byte) (replace[i]);
		}

		// Recompute the palette chunk crc over type and data
		int size = this.paletteSize * 3;
		// The CRC covers the four type bytes plus the palette data and is stored big-endian right
		// after it; a 48-byte palette gives 16 entries and 52 hashed bytes.
		int fromByte = this.paletteOffset - 4;
		int byteCount = 4 + size;

		int crc = 0xFFFFFFFF;
		for( int n = fromByte; n < fromByte + byteCount; n++ )
		{
			crc = crcTable[(crc ^ this.data[n]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF);
		}

		crc = crc ^ 0xFFFFFFFF;

		this.data[this.paletteOffset + size] = (byte) (crc >>> 24);
		this.data[this.paletteOffset  + size + 1] = (byte) (crc >> 16);
		this.data[this.paletteOffset  + size + 2] = (byte) (crc >> 8);
		this.data[this.paletteOffset  + size + 3] = (byte) crc;
	}

	public final Image toImage()
	{

		return Image.createImage( data, 0, data.length );
	}

	// Just reads a 32 bit integer by reading 4 individual bytes
	private int readInt( InputStream f )
	{
		int n1 = (readByte( f ) << 24) & 0xFF000000;

		int n2 = (readByte( f ) << 16) & 0xFF0000;

		int n3 = (readByte( f ) << 8) & 0xFF00;

		int n4 = readByte( f );

		return (n1 | n2 | n3 | n4);
	}

	private void skipBytes( int n, InputStream f )
	{
		int i = 0;
		while ( i < n )
		{
			readByte( f );
			i++;
		}
	}

	private int readByte( InputStream f )
	{
		try
		{
			int b = f.read();

			// Stores the byte at dataPos as a side effect, so skipped bytes are still copied.
			data[dataPos++] = (byte) b;
			return b;

		} catch ( Throwable e )
		{
			throw rethrow( e );
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}
}
