/*
 * Starts the emulator from a JAD with Operator-Mode 3 and checks that the language choice leads to
 * a message screen, state 127, showing the generic text. FIRE then moves on to the sound prompt,
 * and the menu keeps layout value 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class OperatorMessageTest extends Phone
{
	@Test
	public void modeThreeShowsTheMessageAfterTheLanguageChoice() throws Exception
	{
		File jad = File.createTempFile( "operator", ".jad" );
		jad.deleteOnExit();
		FileWriter out = new FileWriter( jad );
		out.write( "Operator-Mode: 3\nOperator-Message-gn: Snow news from your operator\n" );
		out.close();
		startAtLanguageList( "--propertiesjad", jad.getPath() );
		press( FIRE );
		assertEquals( 127, screenState() );
		assertEquals( "Snow news from your operator", GameScreen.operatorMessage );
		assertTrue( count( 0xFFFFFF ) > 100 );
		press( FIRE );
		assertEquals( 40, screenState() );
		press( SOFT_LEFT );
		assertEquals( 5, ((int[][]) get( AppMain.currentScene, "menuLayout" ))[0][1] );
	}
}
