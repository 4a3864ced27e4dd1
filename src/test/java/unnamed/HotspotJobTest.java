/*
 * Writes a page of a picture, a panorama and an object scene that lead to each other, and checks
 * what the applet does with their hotspots. Links go to the host's showDocument, and scene
 * hotspots enter their scene at the given entry point. It also covers hotspots tied to one object
 * frame, hover tips and the hotspot toggle, and hotspots loaded or added by page script calls.
 * scenes() is shared with HistoryJobTest. Clicks are in the 400 x 300 view, so on an unzoomed
 * picture x / 400 and y / 300 give the position.
 */
package unnamed;

import static org.junit.Assert.*;

import app.zoom.view.BaseViewer;
import app.zoom.view.ImageZoomPanel;
import app.zoom.view.PanoPlayer;
import app.zoom.view.ZoomViewer;
import app.zoom.viewer.core.hotspot.HotSpot;
import java.awt.Cursor;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Hotspots of the three viewers, parsed by the applet from the scene files. */
public class HotspotJobTest {
	/**
	 * Hotspots: the top-left quarter square is a relative link in a new window, the next one right
	 * an absolute link into the frame named side, and the bottom-right one enters the panorama at
	 * yaw 90 with a 50 degree field of view.
	 */
	static final String PICTURE = "<ImageNavigator>\n<ViewerType>J2D</ViewerType>\n<ImageFile>p.png</ImageFile>\n</ImageNavigator>\n"
		+ "<HotSpot>\n<Position>0.0 0.0 0.25 0.25</Position>\n<Tip>Open the page</Tip>\n<URLSource>page.html</URLSource>\n<NewWindow>true</NewWindow>\n</HotSpot>\n"
		+ "<HotSpot>\n<Position>0.25 0.0 0.5 0.25</Position>\n<URLSource>http://localhost/other.html</URLSource>\n<FrameName>side</FrameName>\n</HotSpot>\n"
		+ "<HotSpot>\n<Position>0.75 0.75 1.0 1.0</Position>\n<Tip>Look around</Tip>\n<XMLSource>pano.xml</XMLSource>\n<entryPointPano>0 90 50</entryPointPano>\n</HotSpot>\n";
	/**
	 * Its one hotspot covers the middle of the panorama and enters the object at zero-based frame
	 * 3, reported as frame number 4.
	 */
	static final String PANORAMA = "<ImageNavigator>\n<ViewerType>PANO</ViewerType>\n<ImageFile>s.png</ImageFile>\n<initialView>0 180 60</initialView>\n</ImageNavigator>\n"
		+ "<HotSpot>\n<Position>0.45 0.4 0.55 0.6</Position>\n<Tip>The object</Tip>\n<XMLSource>object.xml</XMLSource>\n<entryPointObj>3 0 1 0 1</entryPointObj>\n</HotSpot>\n";
	/**
	 * Two rows of eight 400 x 400 frames over a full turn; the hotspot covers the whole view but
	 * stands on frame 5 only and leads to the lower-right quarter of the picture.
	 */
	static final String OBJECT = "<ImageNavigator>\n<ViewerType>OBJ</ViewerType>\n<ImageFile>o.png</ImageFile>\n<quantization>2 8</quantization>\n<frameSize>400 400</frameSize>\n<range>0 0 0 360</range>\n</ImageNavigator>\n"
		+ "<HotSpot>\n<Position>0.0 0.0 1.0 1.0</Position>\n<Frame>5</Frame>\n<Tip>Back to the picture</Tip>\n<XMLSource>picture.xml</XMLSource>\n<entryPoint2D>0.5 1 0.5 1</entryPoint2D>\n</HotSpot>\n";
	AppletHost host;

	@Before
	public void setUp( ) throws Exception {
		host = scenes( );
	}

	/** A host whose page holds the picture, panorama and object scenes, which lead to each other. */
	static AppletHost scenes( ) throws Exception {
		AppletHost host = new AppletHost( Files.createTempDirectory( "spots" ).toFile( ) );
		host.picture( "p.png", 1600, 1200, 4 );
		host.picture( "s.png", 800, 400, 8 );
		host.picture( "o.png", 3200, 800, 8 );
		host.write( "pano.xml", PANORAMA );
		host.write( "object.xml", OBJECT );
		host.write( "picture.xml", PICTURE );
		return host;
	}

	@After
	public void tearDown( ) {
		host.stop( );
	}

	@Test
	public void linksOpenPagesAndSceneHotspotsEnterTheirScenes( ) throws Exception {
		host.startScene( "picture.xml", PICTURE );
		// 50, 50 is 0.125, 0.167 and 150, 50 is 0.375, 0.167, hitting the first two hotspots; 350,
		// 250 is 0.875, 0.833, inside the panorama hotspot.
		host.click( 50, 50, 0 );
		host.click( 150, 50, 0 );
		// A relative link is resolved against the document base, and a new window becomes the
		// target _blank.
		assertEquals( host.getDocumentBase( ) + "page.html _blank", host.documents.get( 0 ) );
		assertEquals( "http://localhost/other.html side", host.documents.get( 1 ) );
		host.click( 350, 250, 0 );
		PanoPlayer pano = ( PanoPlayer )host.viewer( );
		assertEquals( 90f, host.applet.GetYaw( ), 0.01f );
		assertEquals( Math.toRadians( 50 ), pano.getFov( ), 0.001 );
		// The object hotspot covers the middle of the panorama; the object is entered at its fourth frame.
		host.applet.Reset( );
		host.settle( );
		host.click( 200, 150, 0 );
		assertEquals( 4, ( ( ImageZoomPanel )host.viewer( ) ).getFrameNumber( ) );
	}

	@Test
	public void aPictureSceneIsEnteredAtItsRegionEvenWhenItsPictureHasNoAddress( ) throws Exception {
		// The nosuchscheme: prefix gives an address with an unknown scheme, so this picture cannot
		// be loaded.
		host.write( "bad.xml", "<ImageNavigator>\n<ViewerType>J2D</ViewerType>\n<ImageFile>nosuchscheme:p.png</ImageFile>\n</ImageNavigator>\n" );
		// Swaps the panorama hotspot for one leading to bad.xml with a picture entry point.
		host.startScene( "picture.xml", PICTURE.replace( "pano.xml</XMLSource>\n<entryPointPano>0 90 50</entryPointPano>", "bad.xml</XMLSource>\n<entryPoint2D>0.2 0.6 0.2 0.6</entryPoint2D>" ) );
		host.click( 350, 250, 0 );
		// The picture viewer still comes up and the step is kept in history, so back is enabled.
		assertTrue( host.viewer( ) instanceof ZoomViewer );
		assertTrue( host.button( "<" ).isEnabled( ) );
	}

	/** A mouse listener on a viewer makes AWT hand its clicks to processMouseEvent. */
	BaseViewer listened( ) {
		host.viewer( ).addMouseListener( new java.awt.event.MouseAdapter( ) { } );
		return host.viewer( );
	}

	@Test
	public void aClickOnALinkThroughTheListenerPathDoesNotAlsoZoom( ) throws Exception {
		String link = "<URLSource>page.html</URLSource>";
		host.startScene( "picture.xml", PICTURE );
		ZoomViewer picture = ( ZoomViewer )listened( );
		// With a listener present, the click on the link must not zoom, so the view still spans
		// the whole picture.
		host.click( 50, 50, 0 );
		assertArrayEquals( new float[] { 0, 1, 0, 1 }, picture.getViewBounds( ), 0.01f );
		host.stop( );
		// With Frame removed, the object hotspot has no frame and links to page.html over the
		// whole view.
		host.startScene( "object.xml", OBJECT.replace( "<Frame>5</Frame>", "" ).replace( "<XMLSource>picture.xml</XMLSource>\n<entryPoint2D>0.5 1 0.5 1</entryPoint2D>", link ) );
		ImageZoomPanel object = ( ImageZoomPanel )listened( );
		host.press( "+" );
		float bottom = object.getVisibleBottom( );
		host.click( 200, 150, 0 );
		// The visible bottom after "+" is unchanged and one more document is recorded, so the
		// click only followed the link; the earlier picture's link makes the count 2.
		assertEquals( bottom, object.getVisibleBottom( ), 0 );
		assertEquals( 2, host.documents.size( ) );
	}

	@Test
	public void theSceneFileGivesEachHotspotItsValues( ) throws Exception {
		host.startScene( "picture.xml", PICTURE );
		HotSpot[] spots = host.applet.loadXML( "object.xml" );
		// loadXML returns 20 slots, and the unused ones are null.
		assertEquals( 20, spots.length );
		assertNull( spots[1] );
		HotSpot h = spots[0];
		assertArrayEquals( new float[] { 0, 0, 1, 1 }, new float[] { h.posX, h.posY, h.posZ, h.posW }, 0 );
		assertEquals( 5, h.frameIndex );
		// The tip comes back with a trailing space.
		assertEquals( "Back to the picture ", h.tip );
		assertEquals( "picture.xml", h.xmlSource );
		// An entry point given in the file marks it active, and a hotspot without one leaves it
		// inactive.
		assertTrue( h.entryPoint.active );
		assertArrayEquals( new float[] { 0.5f, 1, 0.5f, 1 }, h.entryPoint.getRect( ), 0 );
		h = host.applet.loadXML( "picture.xml" )[1];
		assertEquals( "side", h.target( ).getFrameName( ) );
		assertFalse( h.target( ).isNewWindow( ) );
		assertFalse( h.entryPoint.active );
		h = host.applet.loadXML( "pano.xml" )[0];
		assertEquals( 3, h.entryPoint.getFrame( ) );
	}

	@Test
	public void objectHotspotsStandOnTheirFrameOnly( ) throws Exception {
		host.startScene( "object.xml", OBJECT );
		// The object starts on frame 1, where the hotspot does not stand, so the click stays in
		// the object viewer.
		host.click( 200, 150, 0 );
		assertTrue( host.viewer( ) instanceof ImageZoomPanel );
		host.press( 200, 150, 0 );
		// Four steps of 41 px to the left reach frame 5.
		host.drag( 200 - 4 * 41, 150, 0 );
		host.release( 200 - 4 * 41, 150, 0 );
		assertEquals( 5, ( ( ImageZoomPanel )host.viewer( ) ).getFrameNumber( ) );
		host.click( 200, 150, 0 );
		ZoomViewer picture = ( ZoomViewer )host.viewer( );
		assertArrayEquals( new float[] { 0.5f, 1, 0.5f, 1 }, picture.getViewBounds( ), 0.01f );
	}

	@Test
	public void hoveringShowsTheTipAndHidingTurnsHotspotsOff( ) throws Exception {
		// The font parameter gives family, style constant and size for the viewer; the buttons
		// take the applet's font.
		host.params.put( "font", "Serif, Font.ITALIC, 15" );
		host.startScene( "picture.xml", PICTURE );
		assertEquals( new java.awt.Font( "Serif", java.awt.Font.ITALIC, 15 ), host.viewer( ).getFont( ) );
		assertEquals( host.applet.getFont( ), host.button( "Spots" ).getFont( ) );
		assertTrue( host.button( "Spots" ).isEnabled( ) );
		// After the moves, the first hotspot is hovered, its tip is the status and the frame shows
		// the hand cursor.
		host.move( 50, 50 );
		host.move( 52, 52 );
		assertTrue( host.viewer( ).hotspots[0].hovered );
		assertEquals( "Open the page ", host.status );
		assertEquals( Cursor.HAND_CURSOR, host.frame.getCursor( ).getType( ) );
		host.applet.HideHotSpots( );
		host.settle( );
		// With hotspots hidden, the click opens nothing.
		host.click( 50, 50, 0 );
		assertTrue( host.documents.isEmpty( ) );
		host.press( "Spots" );
		host.press( "Reset" );
		// Once Spots turns hotspots back on and Reset has run, the same click opens the page once.
		host.click( 50, 50, 0 );
		assertEquals( 1, host.documents.size( ) );
		host.stop( );
		// A scene with no hotspots leaves the Spots button disabled.
		host.startScene( "none.xml", "<ImageNavigator>\n<ViewerType>J2D</ViewerType>\n<ImageFile>p.png</ImageFile>\n</ImageNavigator>\n" );
		assertFalse( host.button( "Spots" ).isEnabled( ) );
	}

	@Test
	public void pageScriptsReplaceHotspotsAndSwitchScenes( ) throws Exception {
		host.startScene( "picture.xml", PICTURE );
		// LoadHotspots replaces the picture's hotspots with those of object.xml: one hotspot, then
		// null.
		host.applet.LoadHotspots( "object.xml" );
		assertEquals( "Back to the picture ", host.viewer( ).hotspots[0].tip );
		assertNull( host.viewer( ).hotspots[1] );
		// Index 25 lies past the 20 slots; the test only needs the call to return without failing
		// before the scene switch.
		host.applet.Add_hotspot( 25, "past the slots" );
		host.applet.Set_File( "pano.xml" );
		host.applet.ResetApplet( );
		host.settle( );
		assertTrue( host.viewer( ) instanceof PanoPlayer );
		// After the switch, the panorama's own hotspots are loaded.
		assertEquals( "The object ", host.viewer( ).hotspots[0].tip );
	}

	@Test
	public void aPanoramaTurnsToTheExitPointBeforeItLeaves( ) throws Exception {
		// Adds an exit point to the object hotspot; before leaving, the panorama must turn to yaw
		// 120 degrees, read back in radians as the second of getAngles.
		host.startScene( "pano.xml", PANORAMA.replace( "</HotSpot>", "<exitPoint>0 120 50 400</exitPoint>\n</HotSpot>" ) );
		PanoPlayer pano = ( PanoPlayer )host.viewer( );
		host.click( 200, 150, 0 );
		assertTrue( host.viewer( ) instanceof ImageZoomPanel );
		assertEquals( Math.toRadians( 120 ), pano.getAngles( )[1], 0.001 );
	}
}
