package unnamed;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.zoom.view.BaseViewer;

/** Hosts the applet in a Frame, as a browser's plug-in does, and records what it asks of the page. */
public class AppletHost implements AppletStub, AppletContext {
	public final Map<String, String> params = new HashMap<>( );
	public final List<String> documents = Collections.synchronizedList( new ArrayList<>( ) );
	public final List<String> audio = Collections.synchronizedList( new ArrayList<>( ) );
	public volatile String status = "";
	public final File dir;
	public vtjpeg applet;
	public Frame frame;

	public AppletHost( File dir ) {
		this.dir = dir;
	}

	/** Starts the applet as the host does: init, then start, inside a shown window. */
	public vtjpeg start( int width, int height ) throws Exception {
		applet = new vtjpeg( );
		applet.setStub( this );
		frame = new Frame( "host" );
		frame.setLayout( null );
		frame.add( applet );
		applet.setBounds( 0, 0, width, height );
		frame.setSize( width + 40, height + 60 );
		frame.setVisible( true );
		applet.init( );
		applet.start( );
		settle( );
		return applet;
	}

	public void stop( ) {
		if( applet != null ) {
			applet.stop( );
			frame.dispose( );
		}
	}

	public BaseViewer viewer( ) {
		return ( BaseViewer )applet.getComponent( 0 );
	}

	/** Lets the viewer's loop and the event queue run. */
	public void settle( ) throws Exception {
		for( int i = 0; i < 3; i++ ) {
			EventQueue.invokeAndWait( ( ) -> { } );
			Thread.sleep( 150 );
		}
	}

	/** A click (press and release) at x, y of the viewer, with the given modifiers. */
	public void click( int x, int y, int modifiers ) throws Exception {
		press( x, y, modifiers );
		release( x, y, modifiers );
	}

	public void press( int x, int y, int modifiers ) throws Exception {
		mouse( MouseEvent.MOUSE_PRESSED, x, y, modifiers );
	}

	public void drag( int x, int y, int modifiers ) throws Exception {
		mouse( MouseEvent.MOUSE_DRAGGED, x, y, modifiers );
	}

	public void release( int x, int y, int modifiers ) throws Exception {
		mouse( MouseEvent.MOUSE_RELEASED, x, y, modifiers );
	}

	public void move( int x, int y ) throws Exception {
		mouse( MouseEvent.MOUSE_MOVED, x, y, 0 );
	}

	private void mouse( int id, int x, int y, int modifiers ) throws Exception {
		Component c = viewer( );
		int button = ( id == MouseEvent.MOUSE_MOVED ) ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
		MouseEvent e = new MouseEvent( c, id, System.currentTimeMillis( ), modifiers | ( button == MouseEvent.NOBUTTON ? 0 : InputEvent.BUTTON1_DOWN_MASK ), x, y, 1, false, button );
		EventQueue.invokeAndWait( ( ) -> c.dispatchEvent( e ) );
		settle( );
	}

	/** The toolbar button with this label. */
	public java.awt.Button button( String label ) {
		java.awt.Container bar = viewer( ).panel;
		for( Component c : bar.getComponents( ) )
			if( ( ( java.awt.Button )c ).getLabel( ).equals( label ) )
				return ( java.awt.Button )c;
		throw new IllegalArgumentException( label );
	}

	/** Presses a toolbar button. */
	public void press( String label ) throws Exception {
		java.awt.Button b = button( label );
		EventQueue.invokeAndWait( ( ) -> b.dispatchEvent( new java.awt.event.ActionEvent( b, java.awt.event.ActionEvent.ACTION_PERFORMED, label ) ) );
		settle( );
	}

	/** Starts the applet on a scene file with the given text. */
	public vtjpeg startScene( String name, String text ) throws Exception {
		write( name, text );
		params.put( "xmlfile", name );
		return start( 400, 324 );
	}

	/** What the screen shows at x, y of the viewer. */
	public int pixel( int x, int y ) throws Exception {
		java.awt.Point p = viewer( ).getLocationOnScreen( );
		return new Robot( ).getPixelColor( p.x + x, p.y + y ).getRGB( ) & 0xffffff;
	}

	/** How many pixels of the viewer's rows y0 to y1 the screen shows dark. */
	public int darkPixels( int y0, int y1 ) throws Exception {
		java.awt.Point p = viewer( ).getLocationOnScreen( );
		BufferedImage shot = new Robot( ).createScreenCapture( new java.awt.Rectangle( p.x, p.y + y0, viewer( ).getWidth( ), y1 - y0 ) );
		int n = 0;
		for( int y = 0; y < shot.getHeight( ); y++ )
			for( int x = 0; x < shot.getWidth( ); x++ )
				if( ( shot.getRGB( x, y ) & 0xff ) < 0x80 )
					n++;
		return n;
	}

	/** Writes a scene file or other text into the page's folder. */
	public void write( String name, String text ) throws Exception {
		java.nio.file.Files.writeString( new File( dir, name ).toPath( ), text );
	}

	/** Writes a picture of w x h into the page's folder: columns of colour( column ) and rows split
	 * by a light upper and dark lower half, so each place of it can be told by its colour. */
	public void picture( String name, int w, int h, int columns ) throws Exception {
		BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
		for( int y = 0; y < h; y++ )
			for( int x = 0; x < w; x++ )
				img.setRGB( x, y, colour( x * columns / w ) & ( y < h / 2 ? 0xffffff : 0x7f7f7f ) );
		javax.imageio.ImageIO.write( img, "png", new File( dir, name ) );
	}

	/** Writes a picture of w x h made of n horizontal bands of colour( band ), top to bottom. */
	public void bands( String name, int w, int h, int n ) throws Exception {
		BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
		for( int y = 0; y < h; y++ )
			for( int x = 0; x < w; x++ )
				img.setRGB( x, y, colour( y * n / h ) );
		javax.imageio.ImageIO.write( img, "png", new File( dir, name ) );
	}

	/** Each channel within 8 levels: the panorama's blending leaves colours a few levels dark. */
	public static void assertColour( int expected, int actual ) {
		for( int shift = 0; shift < 24; shift += 8 )
			if( Math.abs( ( expected >> shift & 0xff ) - ( actual >> shift & 0xff ) ) > 8 )
				throw new AssertionError( "expected " + Integer.toHexString( expected ) + " but was " + Integer.toHexString( actual ) );
	}

	public static int colour( int column ) {
		int[] colours = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0xffffff, 0xff8000 };
		return colours[column % colours.length];
	}

	// AppletStub
	public boolean isActive( ) { return true; }
	public URL getDocumentBase( ) { return url( "" ); }
	public URL getCodeBase( ) { return url( "" ); }
	public String getParameter( String name ) { return params.get( name ); }
	public AppletContext getAppletContext( ) { return this; }
	public void appletResize( int width, int height ) { }

	private URL url( String name ) {
		try {
			return new URL( dir.toURI( ).toURL( ), name );
		} catch( Exception e ) {
			throw new RuntimeException( e );
		}
	}

	// AppletContext
	public AudioClip getAudioClip( URL url ) {
		String name = new File( url.getPath( ) ).getName( );
		return new AudioClip( ) {
			public void play( ) { audio.add( "play " + name ); }
			public void loop( ) { audio.add( "loop " + name ); }
			public void stop( ) { audio.add( "stop " + name ); }
		};
	}
	public Image getImage( URL url ) { return Toolkit.getDefaultToolkit( ).getImage( url ); }
	public Applet getApplet( String name ) { return applet; }
	public Enumeration<Applet> getApplets( ) { return Collections.enumeration( Collections.singletonList( applet ) ); }
	public void showDocument( URL url ) { documents.add( url.toString( ) ); }
	public void showDocument( URL url, String target ) { documents.add( url + " " + target ); }
	public void showStatus( String status ) { this.status = status; }
	public void setStream( String key, InputStream stream ) { }
	public InputStream getStream( String key ) { return null; }
	public Iterator<String> getStreamKeys( ) { return Collections.emptyIterator( ); }
}
