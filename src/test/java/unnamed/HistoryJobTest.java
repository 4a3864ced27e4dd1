/*
 * Walks from the picture to the panorama, the object and back to the picture through hotspot
 * clicks, then steps back and forward with the toolbar's < and > buttons. Each step must restore
 * the view as it was left, and the buttons must be enabled exactly where a step exists.
 */
package unnamed;

import static org.junit.Assert.*;

import app.zoom.view.ImageZoomPanel;
import app.zoom.view.PanoPlayer;
import app.zoom.view.ZoomViewer;
import org.junit.After;
import org.junit.Test;

/** Back and forward through the scenes visited by hotspots: picture -> panorama -> object -> picture. */
public class HistoryJobTest {
	AppletHost host;

	@After
	public void tearDown( ) {
		host.stop( );
	}

	void assertButtons( boolean back, boolean forward ) {
		assertEquals( back, host.button( "<" ).isEnabled( ) );
		assertEquals( forward, host.button( ">" ).isEnabled( ) );
	}

	@Test
	public void backAndForwardWalkThePathAndRestoreEachView( ) throws Exception {
		host = HotspotJobTest.scenes( );
		host.startScene( "picture.xml", HotspotJobTest.PICTURE );
		assertButtons( false, false );
		// 290, 215 on the 400 x 300 view is 0.725, 0.717 of the picture, off every hotspot, so the
		// click zooms to a half-size region centred there: 0.725 ± 0.25 gives 0.475 to 0.975.
		host.click( 290, 215, 0 );
		float[] region = ( ( ZoomViewer )host.viewer( ) ).getViewBounds( );
		assertArrayEquals( new float[] { 0.475f, 0.975f, 0.467f, 0.967f }, region, 0.01f );
		// In that region 300, 240 maps to 0.475 + 0.75 × 0.5 ≈ 0.85 and 0.467 + 0.8 × 0.5 ≈ 0.87,
		// inside the panorama hotspot.
		host.click( 300, 240, 0 );
		assertButtons( true, false );
		host.applet.Reset( );
		host.applet.CenterZoomIn( );
		float fov = ( ( PanoPlayer )host.viewer( ) ).getFov( );
		host.click( 200, 150, 0 );
		host.press( 200, 150, 0 );
		host.drag( 200 - 41, 150, 0 );
		host.release( 200 - 41, 150, 0 );
		assertEquals( 5, ( ( ImageZoomPanel )host.viewer( ) ).getFrameNumber( ) );
		host.click( 200, 150, 0 );
		assertTrue( host.viewer( ) instanceof ZoomViewer );

		host.press( "<" );
		assertEquals( 5, ( ( ImageZoomPanel )host.viewer( ) ).getFrameNumber( ) );
		assertButtons( true, true );
		host.press( "<" );
		// The panorama comes back at yaw 180 set by Reset, not the 90 of its entry point, and
		// keeps the field of view from CenterZoomIn.
		assertEquals( 180f, host.applet.GetYaw( ), 0.01f );
		assertEquals( fov, ( ( PanoPlayer )host.viewer( ) ).getFov( ), 0.001f );
		host.press( "<" );
		assertArrayEquals( region, ( ( ZoomViewer )host.viewer( ) ).getViewBounds( ), 0.01f );
		assertButtons( false, true );
		// At either end of the history the action calls leave the scene unchanged.
		host.applet.actionBackward( );
		assertTrue( host.viewer( ) instanceof ZoomViewer );

		host.press( ">" );
		assertTrue( host.viewer( ) instanceof PanoPlayer );
		host.press( ">" );
		assertTrue( host.viewer( ) instanceof ImageZoomPanel );
		host.press( ">" );
		assertTrue( host.viewer( ) instanceof ZoomViewer );
		assertButtons( true, false );
		host.applet.actionForward( );
		assertTrue( host.viewer( ) instanceof ZoomViewer );
	}
}
