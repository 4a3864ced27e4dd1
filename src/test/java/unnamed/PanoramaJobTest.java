/*
 * Drives the panorama viewer through the applet: initial yaw and field of view, turning by drag,
 * zoom limits, cube and cylinder layouts, autospin within a yaw range, replacing the picture, and
 * the error for a missing one. Yaw is read through GetYaw in degrees and the field of view through
 * getFov in radians. Colours are read from the screen and allowed to differ by 8 levels per
 * channel.
 */
package unnamed;

import static org.junit.Assert.*;

import app.zoom.view.PanoPlayer;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The panorama viewer (PANO), started by the applet from a scene file. The view is 400 x 300; the
 * sphere picture has eight columns of 45 degrees, light above the horizon and dark below it. */
public class PanoramaJobTest {
	/**
	 * initialView 0 180 60 gives yaw 180 degrees and a 60 degree field of view.
	 */
	static final String SPHERE = "<ImageNavigator>\n<ViewerType>PANO</ViewerType>\n<ImageFile>s.png</ImageFile>\n<initialView>0 180 60</initialView>\n";
	AppletHost host;

	@Before
	public void setUp( ) throws Exception {
		host = new AppletHost( Files.createTempDirectory( "pano" ).toFile( ) );
		// 800 px in eight columns is 100 px, or 45 degrees, per column; b.png is six 300 x 300
		// squares stacked, one band per cube face.
		host.picture( "s.png", 800, 400, 8 );
		host.bands( "b.png", 300, 1800, 6 );
	}

	@After
	public void tearDown( ) {
		host.stop( );
	}

	PanoPlayer viewer( ) {
		return ( PanoPlayer )host.viewer( );
	}

	@Test
	public void showsTheDirectionOfTheInitialViewAndTurnsWhenDragged( ) throws Exception {
		host.startScene( "a.xml", SPHERE + "</ImageNavigator>\n" );
		assertEquals( 180f, host.applet.GetYaw( ), 0.01f );
		assertEquals( Math.toRadians( 60 ), viewer( ).getFov( ), 0.001 );
		// Just right of the centre lies the column from 180 to 225 degrees, above the horizon.
		AppletHost.assertColour( AppletHost.colour( 4 ), host.pixel( 230, 110 ) );
		// Row 190 lies below the centre row 150, so the same column shows darker.
		AppletHost.assertColour( AppletHost.colour( 4 ) & 0x7f7f7f, host.pixel( 230, 190 ) );
		host.press( 200, 150, 0 );
		host.drag( 220, 150, 0 );
		host.release( 220, 150, 0 );
		float yaw = host.applet.GetYaw( );
		// A 20 px drag to the right must leave the yaw above 181 and below 240.
		assertTrue( "turned right: " + yaw, yaw > 181 && yaw < 240 );
		host.applet.Reset( );
		host.settle( );
		assertEquals( 180f, host.applet.GetYaw( ), 0.01f );
		host.press( "Reset" );
		// The toolbar's Reset restores the shown colours as well as the yaw.
		AppletHost.assertColour( AppletHost.colour( 4 ), host.pixel( 230, 110 ) );
	}

	@Test
	public void zoomChangesTheFieldOfViewWithinItsLimits( ) throws Exception {
		host.startScene( "a.xml", SPHERE + "</ImageNavigator>\n" );
		float fov = viewer( ).getFov( );
		host.applet.CenterZoomIn( );
		assertTrue( viewer( ).getFov( ) < fov );
		host.applet.CenterZoomOut( );
		host.applet.CenterZoomOut( );
		assertTrue( viewer( ).getFov( ) > fov );
		for( int i = 0; i < 100; i++ )
			host.applet.CenterZoomIn( );
		// The zoom-in limit 0.17453294 rad is 10 degrees.
		assertEquals( 0.17453294f, viewer( ).getFov( ), 0.0001f );
		for( int i = 0; i < 100; i++ )
			host.applet.CenterZoomOut( );
		// The view is 4:3, so a horizontal span of 2.094 limits the vertical field of view.
		assertEquals( 2.094f * 3 / 4, viewer( ).getFov( ), 0.01f );
		fov = viewer( ).getFov( );
		// A Ctrl click zooms in and a Shift click zooms out, each compared with the field of view
		// just before.
		host.click( 200, 150, InputEvent.CTRL_DOWN_MASK );
		assertTrue( viewer( ).getFov( ) < fov );
		fov = viewer( ).getFov( );
		host.click( 200, 150, InputEvent.SHIFT_DOWN_MASK );
		assertTrue( viewer( ).getFov( ) > fov );
	}

	@Test
	public void cubeFacesAreStackedTopToBottom( ) throws Exception {
		host.startScene( "a.xml", "<ImageNavigator>\n<ViewerType>PANO</ViewerType>\n<ImageFile>b.png</ImageFile>\n<panotype>CUBE</panotype>\n<initialView>0 180 60</initialView>\n</ImageNavigator>\n" );
		// Yaw 180 shows the first band at the centre and yaw 0 the third, so the faces are read
		// from the top of the picture down.
		AppletHost.assertColour( AppletHost.colour( 0 ), host.pixel( 200, 150 ) );
		host.stop( );
		host.startScene( "c.xml", "<ImageNavigator>\n<ViewerType>PANO</ViewerType>\n<ImageFile>b.png</ImageFile>\n<panotype>CUBE</panotype>\n<initialView>0 0 60</initialView>\n</ImageNavigator>\n" );
		AppletHost.assertColour( AppletHost.colour( 2 ), host.pixel( 200, 150 ) );
	}

	@Test
	public void aCylinderMapsHeightsByTheTangentOfThePitch( ) throws Exception {
		host.bands( "c.png", 800, 800, 8 );
		// vFov -1.2 to 1.2; at the pixel 78 above the centre the pitch is 0.45 (fov 1.5 rad): band 3 on
		// a cylinder, band 2 on a sphere.
		String scene = "<ImageNavigator>\n<ViewerType>PANO</ViewerType>\n<ImageFile>c.png</ImageFile>\n<panotype>%s</panotype>\n<initialView>0 180 85.9437</initialView>\n<vFov>-1.2 1.2</vFov>\n</ImageNavigator>\n";
		// Here 800 px in eight bands gives 100 px per band. With a 1.5 rad field, the focal length
		// is 150 / tan 0.75 ≈ 161 px, and 78 px up is atan(78 / 161) ≈ 0.45. On a cylinder, (tan
		// 1.2 − tan 0.45) / (2 tan 1.2) ≈ (2.572 − 0.483) / 5.144 ≈ 0.41 of 800 ≈ 325 px, band 3.
		// On a sphere, (1.2 − 0.45) / 2.4 ≈ 0.31, 250 px, band 2.
		host.startScene( "a.xml", String.format( scene, "CYLINDER" ) );
		AppletHost.assertColour( AppletHost.colour( 3 ), host.pixel( 200, 72 ) );
		host.stop( );
		host.startScene( "b.xml", String.format( scene, "SPHERE" ) );
		AppletHost.assertColour( AppletHost.colour( 2 ), host.pixel( 200, 72 ) );
	}

	@Test
	public void autospinSweepsUntilPressedAndTurnsBackAtTheEndsOfAYawRange( ) throws Exception {
		host.startScene( "a.xml", SPHERE + "<autospin>5</autospin>\n<hFov>0 3.1415927</hFov>\n</ImageNavigator>\n" );
		boolean up = false, down = false;
		float last = host.applet.GetYaw( );
		// 50 samples 100 ms apart cover about 5 s; hFov 0 to π must hold the yaw within 0 to 180
		// degrees, and the spin must both rise and fall by more than 0.5 degree.
		for( int i = 0; i < 50; i++ ) {
			Thread.sleep( 100 );
			float yaw = host.applet.GetYaw( );
			assertTrue( yaw >= 0 && yaw <= 180 );
			up |= yaw > last + 0.5f;
			down |= yaw < last - 0.5f;
			last = yaw;
		}
		assertTrue( up && down );
		// A press and release stops the spin, and the yaw then holds for 300 ms.
		host.press( 200, 150, 0 );
		host.release( 200, 150, 0 );
		last = host.applet.GetYaw( );
		Thread.sleep( 300 );
		assertEquals( last, host.applet.GetYaw( ), 0.001f );
		// A yaw range narrower than the view holds the view at its middle.
		host.stop( );
		host.startScene( "b.xml", SPHERE + "<hFov>2 2.5</hFov>\n</ImageNavigator>\n" );
		// The middle of 2 to 2.5 rad is 2.25 rad, about 128.9 degrees.
		assertEquals( Math.toDegrees( 2.25 ), host.applet.GetYaw( ), 0.01f );
	}

	@Test
	public void aNewPictureReplacesTheShownOne( ) throws Exception {
		host.startScene( "a.xml", SPHERE + "</ImageNavigator>\n" );
		// reloadImage takes a file URI for b.png, the six-band picture; settle lets it load before
		// the centre pixel is read.
		viewer( ).reloadImage( new java.io.File( host.dir, "b.png" ).toURI( ).toString( ) );
		host.settle( );
		AppletHost.assertColour( AppletHost.colour( 3 ), host.pixel( 200, 150 ) );
	}

	@Test
	public void aMissingPictureShowsTheLoadError( ) throws Exception {
		host.startScene( "a.xml", "<ImageNavigator>\n<ViewerType>PANO</ViewerType>\n<ImageFile>none.png</ImageFile>\n</ImageNavigator>\n" );
		// The pause lets the failed load finish before the screen is read: a white corner and two
		// dark bands of rows mark the load error.
		Thread.sleep( 300 );
		assertEquals( 0xffffff, host.pixel( 5, 5 ) );
		assertTrue( host.darkPixels( 136, 151 ) > 50 );
		assertTrue( host.darkPixels( 152, 168 ) > 50 );
	}
}
