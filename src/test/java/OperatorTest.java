/*
 * Starts the emulator once from a JAD with Operator-Mode 1, a URL, a menu text, generic and French
 * prompts and a logo, and records the emulator's message texts through a listener. The first test
 * checks which prompt each language gets. The second checks the extra menu entry and that
 * confirming it ends the MIDlet and reports the URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class OperatorTest extends Phone
{
	private static Vector<String> messages = new Vector<String>();

	@BeforeClass
	public static void startPhone() throws Exception
	{
		File jad = File.createTempFile( "operator", ".jad" );
		jad.deleteOnExit();
		FileWriter out = new FileWriter( jad );
		out.write( "Operator-Mode: 1\nOperator-URL: http://operator.invalid/games\nOperator-Menu-gn: More games\n"
			+ "Operator-Prompt-gn: Visit \\u004Fperator?\nOperator-Prompt-fr: Aller chez l'op\\u00e9rateur ?\n"
			+ "Operator-Logo: px.png\n" );
		out.close();
		Message.addListener( ( level, title, text, error ) -> messages.add( text ) );
		startAtLanguageList( "--propertiesjad", jad.getPath() );
	}

	@Test
	public void a_promptFallsBackFromTheLanguageToTheGenericOne() throws Exception
	{
		press( FIRE );
		// The first language has no prompt of its own, so it falls back to the generic one. French
		// uses its own prompt, and the menu's y position stays the same.
		assertEquals( "Visit Operator?", GameScreen.operatorTexts[9].toString() );
		int[][] layout = (int[][]) get( AppMain.currentScene, "menuLayout" );
		int menuY = layout[0][0];
		((GameScreen) AppMain.currentScene).setState( (byte) 2 );
		press( DOWN, FIRE );
		assertEquals( "Aller chez l'op\u00e9rateur ?", GameScreen.operatorTexts[9].toString() );
		assertEquals( menuY, layout[0][0] );
		press( SOFT_RIGHT );
	}

	@Test
	public void b_menuEntryAsksThenOpensTheUrlAndExits() throws Exception
	{
		// The operator entry raises the layout value to 6 and pushes help to index 4; the operator
		// entry at index 3 asks first in state 42.
		assertEquals( 6, ((int[][]) get( AppMain.currentScene, "menuLayout" ))[0][1] );
		assertEquals( "More games", GameScreen.operatorMenuText );
		choose( 4 );
		assertEquals( 60, screenState() );
		press( SOFT_RIGHT );
		choose( 3 );
		assertEquals( 42, screenState() );
		press( FIRE );
		waitFor( () -> !(MIDletBridge.getCurrentMIDlet() instanceof MID), 5000 );
		waitFor( () -> messages.toString().contains( "http://operator.invalid/games" ), 5000 );
	}
}
