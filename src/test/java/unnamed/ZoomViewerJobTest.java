/*
 * Drives the J2D zoom viewer through an applet host in a temporary folder, checking view bounds,
 * pixel colours, status text and opened documents after mouse, toolbar and script actions. Each
 * test starts a scene built from SCENE, acts on it, then reads the bounds back as left, right, top
 * and bottom fractions of the picture, while setUp and tearDown give each test its own host.
 */
package unnamed;

import static org.junit.Assert.*;

import app.zoom.view.ZoomViewer;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The 2D zoom viewer (J2D), started by the applet from a scene file. The view is 400 x 300 above the
 * toolbar; the picture is 1600 x 1200, so it is fitted at a quarter of its size. */
public class ZoomViewerJobTest {
	/**
	 * Left unclosed so each test can append its own elements and the closing tag.
	 */
	static final String SCENE = "<ImageNavigator>\n<ViewerType>J2D</ViewerType>\n<ImageFile>p.png</ImageFile>\n";
	AppletHost host;

	@Before
	public void setUp( ) throws Exception {
		host = new AppletHost( Files.createTempDirectory( "j2d" ).toFile( ) );
		// Writes the 1600 x 1200 picture before any scene refers to it.
		host.picture( "p.png", 1600, 1200, 4 );
	}

	@After
	public void tearDown( ) {
		host.stop( );
	}

	ZoomViewer viewer( ) {
		return ( ZoomViewer )host.viewer( );
	}

	/**
	 * Bounds are fractions of the picture's width and height, matched to within 0.01.
	 */
	void assertView( float left, float right, float top, float bottom ) {
		float[] b = viewer( ).getViewBounds( );
		assertArrayEquals( new float[] { left, right, top, bottom }, b, 0.01f );
	}

	@Test
	public void showsThePictureFittedAndZoomsInUpToFullSize( ) throws Exception {
		host.startScene( "a.xml", SCENE + "</ImageNavigator>\n" );
		assertView( 0, 1, 0, 1 );
		assertEquals( AppletHost.colour( 0 ), host.pixel( 50, 50 ) );
		assertEquals( AppletHost.colour( 3 ) & 0x7f7f7f, host.pixel( 350, 250 ) );
		// A plain click zooms in twofold about the point: the x centre 100/400 = 0.25 gives 0 to
		// 0.5, and the y centre 100/300 = 1/3 gives 1/12 to 7/12.
		host.click( 100, 100, 0 );
		assertView( 0, 0.5f, 1 / 12f, 7 / 12f );
		host.click( 200, 150, 0 );
		assertView( 0.125f, 0.375f, 5 / 24f, 11 / 24f );
		assertEquals( "", host.status );
		// A quarter of 1600 is 400 pixels, which already fills the view at full size, so this
		// click leaves the bounds unchanged and sets the status instead.
		host.click( 200, 150, 0 );
		assertView( 0.125f, 0.375f, 5 / 24f, 11 / 24f );
		assertTrue( host.status.contains( "full size" ) );
		host.applet.Reset( );
		host.settle( );
		assertView( 0, 1, 0, 1 );
	}

	@Test
	public void fitsTheInitialViewRegion( ) throws Exception {
		host.startScene( "a.xml", SCENE + "<initialView>0.5 1 0.5 1</initialView>\n</ImageNavigator>\n" );
		assertView( 0.5f, 1, 0.5f, 1 );
		assertEquals( AppletHost.colour( 2 ) & 0x7f7f7f, host.pixel( 50, 50 ) );
	}

	@Test
	public void shiftZoomsOutControlPansAndADraggedRectangleZoomsToIt( ) throws Exception {
		host.startScene( "a.xml", SCENE + "</ImageNavigator>\n" );
		// The rectangle from (100, 75) to (200, 150) covers a quarter to a half of each side of
		// the fitted view.
		host.press( 100, 75, 0 );
		host.drag( 200, 150, 0 );
		host.release( 200, 150, 0 );
		assertView( 0.25f, 0.5f, 0.25f, 0.5f );
		host.click( 200, 150, InputEvent.SHIFT_DOWN_MASK );
		assertView( 0.125f, 0.625f, 0.125f, 0.625f );
		// Dragging 100 pixels left with control held pans by 100/400 of the 0.5-wide view, moving
		// it 0.125 to the right.
		host.press( 200, 150, InputEvent.CTRL_DOWN_MASK );
		host.drag( 100, 150, InputEvent.CTRL_DOWN_MASK );
		host.release( 100, 150, InputEvent.CTRL_DOWN_MASK );
		assertView( 0.25f, 0.75f, 0.125f, 0.625f );
	}

	@Test
	public void toolbarAndPageScriptDriveTheView( ) throws Exception {
		host.startScene( "a.xml", SCENE + "</ImageNavigator>\n" );
		host.applet.CenterZoomIn( );
		host.settle( );
		assertView( 0.25f, 0.75f, 0.25f, 0.75f );
		host.press( "-" );
		host.click( 200, 150, 0 );
		assertView( 0, 1, 0, 1 );
		host.press( "+" );
		host.click( 200, 150, 0 );
		host.applet.CenterZoomOut( );
		host.settle( );
		assertView( 0, 1, 0, 1 );
		host.press( "Pan" );
		host.applet.CenterZoomIn( );
		host.click( 200, 150, 0 );
		// Reset from the toolbar undoes the scripted zoom.
		host.press( "Reset" );
		assertView( 0, 1, 0, 1 );
		host.press( "?" );
		host.press( "i" );
		assertEquals( 2, host.documents.size( ) );
		assertTrue( host.documents.get( 0 ).endsWith( "viewerHelp" ) );
		assertTrue( host.documents.get( 1 ).endsWith( "viewervendor" ) );
	}

	@Test
	public void aSceneWithoutAPictureShowsTheLoadingMessage( ) throws Exception {
		host.startScene( "a.xml", "<ImageNavigator>\n<ViewerType>J2D</ViewerType>\n</ImageNavigator>\n" );
		// Without an image file, only the white loading screen is drawn and no panel is made.
		assertEquals( 0xffffff, host.pixel( 5, 5 ) );
		assertNull( host.viewer( ).panel );
	}

	@Test
	public void aHostThatSizesTheAppletAfterStartGetsAViewerOfThatSize( ) throws Exception {
		host.startScene( "a.xml", SCENE + "</ImageNavigator>\n" );
		// Resized on the event thread, then settled, so the viewer takes the new size and refits
		// the whole picture.
		java.awt.EventQueue.invokeAndWait( ( ) -> host.applet.setBounds( 0, 0, 200, 174 ) );
		host.settle( );
		assertEquals( new java.awt.Dimension( 200, 174 ), host.viewer( ).getSize( ) );
		assertView( 0, 1, 0, 1 );
		assertEquals( AppletHost.colour( 3 ) & 0x7f7f7f, host.pixel( 175, 125 ) );
	}
}
