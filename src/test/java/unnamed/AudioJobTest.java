/*
 * Starts the applet on scene files that name an audio file and checks how clips follow scene
 * switches, script calls and the autoplay tour, using the host's recorded list of play, loop and
 * stop calls. setUp writes b.xml, a picture scene, and c.xml, an object scene of one row of eight
 * 100 x 100 frames. Each test writes its own a.xml through startScene. Scenes are switched with
 * Set_File then ResetApplet, and settle lets the new scene start before the list is read.
 */
package unnamed;

import static org.junit.Assert.*;

import app.zoom.view.ImageZoomPanel;
import app.zoom.view.ZoomViewer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scene audio and the autoplay tour. The host records what the applet does with its audio clips. */
public class AudioJobTest {
	AppletHost host;

	/**
	 * Builds a picture (J2D) scene on p.png whose audioFile element names the given clip.
	 */
	static String picture( String audio ) {
		return "<ImageNavigator>\n<ViewerType>J2D</ViewerType>\n<ImageFile>p.png</ImageFile>\n<audioFile>" + audio + "</audioFile>\n</ImageNavigator>\n";
	}

	@Before
	public void setUp( ) throws Exception {
		host = new AppletHost( Files.createTempDirectory( "audio" ).toFile( ) );
		host.picture( "p.png", 400, 300, 4 );
		host.picture( "o.png", 800, 100, 8 );
		host.write( "b.xml", picture( "b.au" ) );
		host.write( "c.xml", "<ImageNavigator>\n<ViewerType>OBJ</ViewerType>\n<ImageFile>o.png</ImageFile>\n<audioFile>c.au</audioFile>\n<quantization>1 8</quantization>\n<frameSize>100 100</frameSize>\n</ImageNavigator>\n" );
	}

	@After
	public void tearDown( ) {
		host.stop( );
	}

	@Test
	public void aSceneLoopsItsAudioAndASwitchStopsIt( ) throws Exception {
		host.startScene( "a.xml", picture( "a.au" ) );
		// The starting scene's clip is looped, not played once.
		assertEquals( "[loop a.au]", host.audio.toString( ) );
		host.applet.Set_File( "b.xml" );
		host.applet.ResetApplet( );
		host.settle( );
		// A switch stops the old scene's clip before the new one loops.
		assertEquals( "[loop a.au, stop a.au, loop b.au]", host.audio.toString( ) );
		// Changing the sound of the scene on show swaps the clip at once, while a new clip for
		// another scene is kept until that scene is entered.
		host.applet.Set_SceneSound( "b.xml", "d.au" );
		assertEquals( "[loop a.au, stop a.au, loop b.au, stop b.au, loop d.au]", host.audio.toString( ) );
		host.applet.Set_SceneSound( "a.xml", "e.au" );
		host.applet.Set_File( "a.xml" );
		host.applet.ResetApplet( );
		host.settle( );
		assertEquals( "loop e.au", host.audio.get( host.audio.size( ) - 1 ) );
		// System.out goes to a buffer and is restored in finally, so the message for a null scene
		// can be compared and later output still reaches the console.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream( );
		System.setOut( new PrintStream( printed, true ) );
		try {
			host.applet.Set_SceneSound( null, "e.au" );
		} finally {
			System.setOut( out );
		}
		assertEquals( "invalid the XML file or Audio File", printed.toString( ).trim( ) );
	}

	@Test
	public void theTourMovesOnThroughItsScenesAndPlaysTheirClipsInTurn( ) throws Exception {
		// The sleeps below sample the viewer at about 1.2 s, 2.4 s and 4.9 s: the object scene
		// c.xml shows an ImageZoomPanel, the picture scenes a ZoomViewer.
		host.params.put( "autoplay", "b.xml, c.xml, repeat, 1" );
		host.startScene( "a.xml", picture( "a.au" ) );
		assertTrue( host.viewer( ) instanceof ZoomViewer );
		Thread.sleep( 1200 );
		assertTrue( host.viewer( ) instanceof ImageZoomPanel );
		Thread.sleep( 1200 );
		assertTrue( host.viewer( ) instanceof ZoomViewer );
		// A picture moves on after 5 s.
		Thread.sleep( 2500 );
		assertTrue( host.viewer( ) instanceof ZoomViewer );
		// On the tour clips are played once, the first being b.au rather than a looped a.au; c.au
		// coming before the last play of b.au shows the tour went round again.
		assertEquals( "play b.au", host.audio.get( 0 ) );
		assertTrue( host.audio.contains( "play c.au" ) );
		assertTrue( host.audio.indexOf( "play c.au" ) < host.audio.lastIndexOf( "play b.au" ) );
	}

	/**
	 * Returns the autoplay flag followed by what showAllXmls and showAllRadios print, joined by
	 * spaces; each call starts and stops the host, so one test can run several tours.
	 */
	String tour( String autoplay ) throws Exception {
		host.params.put( "autoplay", autoplay );
		host.startScene( "a.xml", picture( "a.au" ) );
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream( );
		System.setOut( new PrintStream( printed, true ) );
		try {
			host.applet.showAllXmls( );
			host.applet.showAllRadios( );
		} finally {
			System.setOut( out );
		}
		host.stop( );
		return host.applet.autoplay + " " + printed.toString( ).trim( ).replace( '\n', ' ' );
	}

	@Test
	public void theAutoplayListTakesScenesAndAnOptionalRepeatCount( ) throws Exception {
		// Entries after a repeat count are dropped, a count that is not a number turns autoplay
		// off and lists no clips, and a repeat without a count is accepted.
		assertEquals( "true a.xml b.xml c.xml b.au c.au", tour( "b.xml, c.xml" ) );
		assertEquals( "true a.xml c.xml c.au", tour( "c.xml, repeat, 7, b.xml" ) );
		assertEquals( "false a.xml c.xml", tour( "c.xml, repeat, x" ) );
		assertEquals( "true a.xml c.xml c.au", tour( "c.xml, repeat" ) );
	}
}
