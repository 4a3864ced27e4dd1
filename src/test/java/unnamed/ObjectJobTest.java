/*
 * Drives the object viewer through the applet: frames chosen by initialView and by dragging, range
 * limits and reverse direction, autospin, zoom and pan modes, and the error shown for a scene
 * without a frame grid. Frame numbers count from 1 along each row, so row r and column c give r ×
 * 8 + c + 1. Colours on screen identify the column, and their darkness the row. SCENE leaves the
 * root element open, so each test appends its own elements and the closing tag.
 */
package unnamed;

import static org.junit.Assert.*;

import app.zoom.view.ImageZoomPanel;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The object viewer (OBJ), started by the applet from a scene file. The picture holds 2 rows of 8
 * frames of 400 x 400, each column its own colour, the second row darker; the view is 400 x 300. */
public class ObjectJobTest {
	static final String SCENE = "<ImageNavigator>\n<ViewerType>OBJ</ViewerType>\n<ImageFile>o.png</ImageFile>\n<quantization>2 8</quantization>\n<frameSize>400 400</frameSize>\n";
	AppletHost host;

	@Before
	public void setUp( ) throws Exception {
		host = new AppletHost( Files.createTempDirectory( "obj" ).toFile( ) );
		host.picture( "o.png", 3200, 800, 8 );
	}

	@After
	public void tearDown( ) {
		host.stop( );
	}

	ImageZoomPanel viewer( ) {
		return ( ImageZoomPanel )host.viewer( );
	}

	/** Drags from the centre by dx, dy. */
	void drag( int dx, int dy ) throws Exception {
		host.press( 200, 150, 0 );
		host.drag( 200 + dx, 150 + dy, 0 );
		host.release( 200 + dx, 150 + dy, 0 );
	}

	@Test
	public void showsTheInitialFrameAndStepsThroughTheGridWhenDragged( ) throws Exception {
		host.startScene( "a.xml", SCENE + "<range>0 0 0 360</range>\n<initialView>2 0 1 0 1</initialView>\n</ImageNavigator>\n" );
		// Column 2 of row 0 gives frame 0 × 8 + 2 + 1 = 3, shown in colour(2).
		assertEquals( 3, viewer( ).getFrameNumber( ) );
		assertEquals( AppletHost.colour( 2 ), host.pixel( 200, 60 ) );
		// A drag 45 px to the left steps one column on.
		drag( -45, 0 );
		assertEquals( 4, viewer( ).getFrameNumber( ) );
		assertEquals( AppletHost.colour( 3 ), host.pixel( 200, 60 ) );
		// Dragging up moves to the second row: 1 × 8 + 3 + 1 = 12, the darker copy of the column's
		// colour.
		drag( 0, -45 );
		assertEquals( 12, viewer( ).getFrameNumber( ) );
		assertEquals( AppletHost.colour( 3 ) & 0x7f7f7f, host.pixel( 200, 60 ) );
		// There is no third row, so a further drag up stays on 12.
		drag( 0, -45 );
		assertEquals( 12, viewer( ).getFrameNumber( ) );
		// A full circle wraps around within its row: five columns on from the fourth is the first.
		drag( -5 * 41, 0 );
		// Column 3 + 5 = 8 wraps to column 0 of row 1, giving 8 + 0 + 1 = 9.
		assertEquals( 9, viewer( ).getFrameNumber( ) );
	}

	@Test
	public void aPartialRangeStopsAtTheEndsAndReverseFlipsTheDirection( ) throws Exception {
		host.startScene( "a.xml", SCENE + "<range>0 0 0 180</range>\n</ImageNavigator>\n" );
		// With a range of 0 to 180 degrees frame 1 is an end, so a drag to the right stays there.
		drag( 45, 0 );
		assertEquals( 1, viewer( ).getFrameNumber( ) );
		// Nine steps to the left stop at the last column, frame 8, instead of wrapping.
		drag( -9 * 41, 0 );
		assertEquals( 8, viewer( ).getFrameNumber( ) );
		host.stop( );
		host.startScene( "b.xml", SCENE + "<range>0 0 0 360</range>\n<reverse>true</reverse>\n</ImageNavigator>\n" );
		// With reverse, the rightward drag that held frame 1 in place now reaches frame 2.
		drag( 45, 0 );
		assertEquals( 2, viewer( ).getFrameNumber( ) );
	}

	@Test
	public void autospinTurnsBackAndForthUntilPressed( ) throws Exception {
		host.startScene( "a.xml", SCENE + "<range>0 0 0 180</range>\n<autospin>0.4</autospin>\n</ImageNavigator>\n" );
		int highest = 0;
		boolean back = false;
		int last = viewer( ).getFrameNumber( );
		// 40 samples 50 ms apart cover about 2 s; the spin must reach frame 8, the end of the
		// half-turn range, and come back at least once.
		for( int i = 0; i < 40; i++ ) {
			Thread.sleep( 50 );
			int f = viewer( ).getFrameNumber( );
			highest = Math.max( highest, f );
			back |= f < last;
			last = f;
		}
		assertEquals( 8, highest );
		assertTrue( back );
		// A press and release stops the spin, so the frame holds over the next 200 ms.
		host.press( 200, 150, 0 );
		host.release( 200, 150, 0 );
		last = viewer( ).getFrameNumber( );
		Thread.sleep( 200 );
		assertEquals( last, viewer( ).getFrameNumber( ) );
	}

	@Test
	public void modesZoomAndPanWithinTheirLimits( ) throws Exception {
		// initialView shows the top 0.8 of the frame: 0.8 × 400 = 320 px fitted into the 300 px
		// view gives the scale 0.9375.
		host.startScene( "a.xml", SCENE + "<initialView>0 0 0.8 0 0.8</initialView>\n</ImageNavigator>\n" );
		assertEquals( 0.0f, viewer( ).getVisibleTop( ), 0.01f );
		assertEquals( 0.8f, viewer( ).getVisibleBottom( ), 0.01f );
		// Fitted at 0.9375, the frame is 375 px wide; the point clicked comes to the centre at 1:1.
		host.press( "+" );
		host.click( 200, 250, 0 );
		// 250 / 375 ≈ 0.667 of the frame is clicked; at 1:1 the 300 px view shows 0.75 of the 400
		// px frame, so the top lands at 0.667 − 0.375 ≈ 0.292.
		assertEquals( 250 / 375f - 150 / 400f, viewer( ).getVisibleTop( ), 0.01f );
		assertEquals( 0.0f, viewer( ).getVisibleLeft( ), 0.01f );
		assertEquals( "", host.status );
		// A click at full size leaves a status that says so, and a Shift click fits the whole
		// frame width again.
		host.click( 200, 150, 0 );
		assertTrue( host.status.contains( "full size" ) );
		host.click( 200, 150, InputEvent.SHIFT_DOWN_MASK );
		assertEquals( 0.0f, viewer( ).getVisibleLeft( ), 0.01f );
		assertEquals( 1.0f, viewer( ).getVisibleRight( ), 0.01f );
		host.applet.CenterZoomIn( );
		host.settle( );
		float left = viewer( ).getVisibleLeft( );
		host.press( 200, 150, InputEvent.CTRL_DOWN_MASK );
		host.drag( 100, 150, InputEvent.CTRL_DOWN_MASK );
		host.release( 100, 150, InputEvent.CTRL_DOWN_MASK );
		// The expected 0.25 is 100 px of Ctrl drag over the 400 px frame width; the drag pans
		// without turning, so the frame stays 1.
		assertEquals( left + 0.25f, viewer( ).getVisibleLeft( ), 0.01f );
		assertEquals( 1, viewer( ).getFrameNumber( ) );
		// Reset returns to the initialView region, whose bottom is 0.8.
		host.applet.Reset( );
		host.settle( );
		assertEquals( 0.8f, viewer( ).getVisibleBottom( ), 0.01f );
	}

	@Test
	public void aSceneWithoutFramesShowsTheLoadError( ) throws Exception {
		// Without quantization and frameSize, the view is white with dark text in two bands of
		// rows near the middle.
		host.startScene( "a.xml", "<ImageNavigator>\n<ViewerType>OBJ</ViewerType>\n<ImageFile>o.png</ImageFile>\n</ImageNavigator>\n" );
		assertEquals( 0xffffff, host.pixel( 5, 5 ) );
		assertEquals( 0xffffff, host.pixel( 200, 60 ) );
		assertTrue( host.darkPixels( 136, 151 ) > 50 );
		assertTrue( host.darkPixels( 152, 168 ) > 50 );
		host.stop( );
		// An address with an unknown scheme fails to load and shows the same error.
		host.startScene( "b.xml", SCENE.replace( "o.png", "nosuchscheme:o.png" ) + "</ImageNavigator>\n" );
		assertTrue( host.darkPixels( 136, 151 ) > 50 );
	}
}
