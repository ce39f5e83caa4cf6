/*
 * Draws text from a glyph atlas whose PNG palette is recoloured to the requested colour, using a
 * metric file of glyph advances and extra character codes. Codes in a contiguous range map
 * straight to glyph indices, and others are searched in sparseChars, whose glyphs sit at the end
 * of the tables. measure, drawAligned and drawWrappedColumn all step the pen by advance plus
 * spacing, and the wrapping method also counts lines.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

	private char[] sparseChars;

	int lineHeight;

	private byte[] advances;

	private short[] xOffsets;

	private short[] yOffsets;

	private Image atlas;

	private int lineCount;

	/**
	 * Set from the first drawWrappedColumn call only, while it is still 0.
	 */
	int totalLines;

	private int glyphCount;

	private byte spacing;

	private int firstChar;

	private int lastChar;

	private int defaultAdvance;

	private boolean ready;

	public BitmapFont( String path, int argColor )
	{
		lineCount = 0;
		totalLines = 0;
		spacing = 1;
		firstChar = 33;
		lastChar = 127;
		defaultAdvance = 0;
		ready = false;
		load( path, true, argColor );
		// Stored codes are relative to 33: firstChar is shifted here and lastChar where it is
		// compared, so a stored firstChar of 0 maps 'A' (65) to glyph 32.
		firstChar += 33;
	}

	private void load( String path, boolean argVisible, int argPackColor )
	{
		// Failures while loading are swallowed, leaving the fields as they were set so far.
		try
		{
			PngDecoder png = new PngDecoder( "/" + path + ".png" );
			// Entry 0 becomes 0x00000000 and entry 1 the requested colour.
			int[] packColors = { 0x00000000, argPackColor };
			png.writePalette( packColors );
			this.atlas = png.toImage();

			DataInputStream dis = new DataInputStream( this.getClass().getResourceAsStream("/" + path + ".cfo") );

			dis.readByte();

			this.firstChar = dis.readByte();
			this.lastChar = dis.readByte();
			this.glyphCount = dis.readByte();

			this.lineHeight = dis.readByte();
			this.defaultAdvance = dis.readByte();

			this.advances = new byte[this.glyphCount];
			this.xOffsets = new short[this.glyphCount];
			this.yOffsets = new short[this.glyphCount];

			int characterCount = this.glyphCount - (lastChar - firstChar) - 1;
			int lastX = 0;
			int lastY = 0;

			for( int i = 0; i < this.advances.length; ++i )
			{
				this.advances[i] = dis.readByte();

				// Glyphs pack left to right in rows of atlas width, each row lineHeight tall: at
				// width 64 with advances 30, 30, 10, the third glyph goes to x 0, y lineHeight.
				if( lastX + this.advances[i] > atlas.getWidth() )
				{
					lastX = 0;
					lastY += 1;
				}

				this.xOffsets[i] = (short) lastX;
				this.yOffsets[i] = (short) (lastY * lineHeight);

				lastX += this.advances[i];
			}

			this.sparseChars = new char[characterCount];

			for( int i = 0; i < this.sparseChars.length; ++i )
				this.sparseChars[i] = dis.readChar();

			dis.close();
		} catch ( Exception e )
		{
		}
	}

	public final int getLineHeight()
	{
		return this.lineHeight;
	}

	private int charAdvance( char c )
	{
		int index = -1;

		// Codes outside the direct range are searched in sparseChars; no match means
		// defaultAdvance is used.
		if( c <= this.firstChar - 1 || c >= this.lastChar + 33 )
		{
			for( int i = 0; i < this.sparseChars.length; ++i )
				if( c == this.sparseChars[i] )
				{
					index = this.glyphCount - this.sparseChars.length + i;

					break;
				}
		} else
		{
			index = c - this.firstChar;
		}

		int advance = index >= 0 ? this.advances[index] : this.defaultAdvance;

		advance += spacing;

		return advance;
	}

	public final int measure( StringBuffer buffer )
	{
		int pixels = 0;

		for( int i = 0; i < buffer.length(); ++i )
			pixels += charAdvance( buffer.charAt( i ) );

		return pixels;
	}

	public final int drawChar( Graphics graphics, char ch, int destX, int destY )
	{
		int index = -1;

		if( ch <= this.firstChar - 1 || ch >= this.lastChar + 33 )
		{
			for( int i = 0; i < this.sparseChars.length; ++i )
				if( (ch & 0xFF) == (this.sparseChars[i] & 0xFF) )
				{
					index = this.glyphCount - this.sparseChars.length + i;

					break;
				}
		} else
		{
			index = ch - this.firstChar;
		}

		// A negative result tells callers that nothing was drawn, so they advance by
		// defaultAdvance.
		if( index < 0 )
			return index;

		AppMain.drawGlyph( graphics, this.atlas, this.xOffsets[index], this.yOffsets[index],
			this.advances[index], lineHeight, destX, destY, 0 );

		return index;
	}

	public final void drawAligned( Graphics argGraphics, StringBuffer argStr, int argX, int argY, int argAlign )
	{
		int x = argX;

		byte originalSpacing = this.spacing;

		if( (argAlign & Graphics.RIGHT) != 0 )
			x -= measure( argStr );
		else if( (argAlign & Graphics.HCENTER) != 0 )
			x -= measure( argStr ) / 2;

		for( int dupePass = 0; dupePass < 1; ++dupePass )
		{
			x = x + dupePass;

			for( int i = 0; i < argStr.length(); ++i )
			{
				int letter = drawChar( argGraphics, argStr.charAt( i ), x, argY );

				if( letter < 0 )
					x += this.defaultAdvance + this.spacing;
				else
					x += this.advances[letter] + this.spacing;
			}
		}

		this.spacing = originalSpacing;
	}

	/**
	 * Passes 0 for line spacing and 0, 0 for the line window, so every line is handled.
	 */
	public final int drawWrapped( Graphics argGraphics, StringBuffer argStr, int argX, int argY, int argW, int argSpacing, boolean argDraw, boolean argCentered )
	{
		return drawWrappedColumn( argGraphics, argStr, argX, argY, argW, 0, argDraw, argCentered, 0, 0 );
	}

	public final int drawWrappedColumn( Graphics argGraphics, StringBuffer argStr, int argX, int argY, int argW, int argSpacing, boolean argDraw, boolean argCenter, int argLineMin, int argLineMax )
	{
		int originalX = argX;
		int x = originalX;
		int y = argY;
		int word = 0;
		StringBuffer buffer = new StringBuffer();
		int len = argStr.length();
		int originalSpacing = spacing;

		for( int pass = 0; pass < 1; ++pass )
		{
			lineCount = 1;
			x = 0 + pass;
			y = argY;
			for( int i = 0; i < len; ++i )
			{
				char curr = argStr.charAt( i );

				// A newline at index 1 is not a break; the next branch drops it.
				if( curr == '\n' && i != 1 )
				{
					if( argCenter && argDraw )
					{
						// x is the line width here, so a 40-pixel line centred at 120 starts at
						// 100.
						drawAligned( argGraphics, buffer, originalX - x / 2, y, Graphics.LEFT );
						buffer.setLength( 0 );
					}
					x = 0;
					y += lineHeight + argSpacing;
					++lineCount;
				} else if( x == 0 && curr == ' ' || (curr == '\r' || curr == '\n') )
				{
				} else
				{
					buffer.append( curr );

					if( argDraw && !argCenter && (lineCount > argLineMin && lineCount <= argLineMin + argLineMax || argLineMax == 0) )
					{
						int letter = drawChar( argGraphics, curr, originalX + x, y );

						if( letter < 0 )
							x += defaultAdvance + spacing;
						else
							x += advances[letter] + spacing;
					} else
					{
						x += charAdvance( curr );
					}
				}

				// After a space, the next word is measured from the pen; if it would reach argW,
				// the line breaks before it.
				if( curr == ' ' )
				{
					// Measure the following word to decide whether it still fits on this line
					int wordX = x;
					boolean wordFinished = false;
					word = 1;

					while( !wordFinished && i + word < len )
					{
						if( argStr.charAt( i + word ) == ' ' || argStr.charAt( i + word ) == '\n' )
						{
							wordFinished = true;
						} else
						{
							wordX += charAdvance( argStr.charAt( i + word ) );
							++word;
						}
					}

					if( argW <= wordX )
					{
						if( argCenter && argDraw )
						{
							drawAligned( argGraphics, buffer, originalX - x / 2, y, Graphics.LEFT );
							buffer.setLength( 0 );
						}
						x = 0;
						y += lineHeight + argSpacing;
						++lineCount;
					}
				}

				// Also breaks once a character takes the pen past argW, which splits words longer
				// than a line.
				if( x > argW )
				{
					if( argCenter && argDraw )
					{
						drawAligned( argGraphics, buffer, originalX - x / 2, y, Graphics.LEFT );
						buffer.setLength( 0 );
					}
					x = 0;
					y += lineHeight + argSpacing;
					++lineCount;
				}
			}

			if( totalLines == 0 )
				totalLines = lineCount;
		}

		if( argCenter && argDraw )
			drawAligned( argGraphics, buffer, originalX - x / 2, y, Graphics.LEFT );

		spacing = (byte) originalSpacing;

		return lineCount;
	}
}
