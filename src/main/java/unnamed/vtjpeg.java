/*
 * Hosts a zoomable image tour in an applet. A tag-delimited scene file is fetched and split by
 * parseForTokens, and loadXML turns the tokens into scene fields and an array of hotspots.
 * ResetApplet and updateContent then drop any current viewer and build a PanoPlayer,
 * ImageZoomPanel or ZoomViewer according to viewertype. Each build applies, in turn, the parsed
 * initial view, a redo state and an entry point, and adds the hotspots through Set_Font. start()
 * runs ClearParameters, loadParameters and ResetApplet in that order, and later scene changes go
 * through Set_File and a rebuild. Autoplay cycles the scenes and audio named in the autoplay
 * parameter on a background thread.
 */
package unnamed;

import app.zoom.ui.ControlPanel;
import app.zoom.view.BaseViewer;
import app.zoom.view.ImageZoomPanel;
import app.zoom.view.PanoPlayer;
import app.zoom.view.ZoomViewer;
import app.zoom.viewer.core.redo.RedoCommand;
import app.zoom.viewer.core.redo.RedoList;
import app.zoom.viewer.core.redo.ViewerCommand;
import app.zoom.viewer.core.version.VersionInfo;
import app.zoom.viewer.core.hotspot.EntryPoint;
import app.zoom.viewer.core.hotspot.HotSpot;
import app.zoom.viewer.core.hotspot.UrlSource;
import app.zoom.viewer.core.player.Player;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Passes itself as the Player argument to each viewer it constructs, and holds all scene settings
 * in fields that the parse writes and the viewer builders read.
 */
public final class vtjpeg extends Applet implements Player {
		public static final String gCopyright = "©2003 Bluefield Imaging Co. All rights reserved.";

		// build number
		private String buildId = "1561" + "_" + "1"; 
    /**
     * Created in init(); actionBackward, actionForward and execute use it without a null check, so
     * init() must have run first.
     */
    public RedoList redolist;    
    /**
     * CANUNDO and CANDO mirror redolist.hasBackward() and hasForward() after each step, and
     * updateButtons enables the Back and Forward buttons from them.
     */
    public boolean CANUNDO = false;
    public boolean CANDO = false;
    public boolean FIRST = true;
    public static final int ZOOM2D = 80;
    public static final int ZOOMPANO = 81;
    /**
     * When set, relative names are appended to it by plain string concatenation, so it needs its
     * own trailing separator; when null, names resolve against the document base.
     */
    private String webHost;
    private String xmlFile;
    /**
     * Set by the ViewerType token in loadXML; the builders compare it case-insensitively to
     * "pano", "OBJ" and "J2D".
     */
    public String viewertype = "OO";
    public String redoXml = "OO";
    /**
     * Replaced by every loadXML call with a fresh HotSpot that records the file, viewer type and
     * image; redo steps wrap it in a RedoCommand, and its view state restores the view when
     * redoPending is set.
     */
    public HotSpot redospot = null;
    /**
     * Has hotspotCount slots, filled from index 0 in file order; slots past the last HotSpot block
     * stay null and LoadHotspots skips them.
     */
    HotSpot[] hotSpots;
    private BaseViewer viewer;
    public String fImageName;
    /**
     * Initial region for the J2D and OBJ viewers; resetViewState restores the full 0..1 range
     * before each parse.
     */
    private float initialMinX = 0.000F;
    private float initialMaxX = 1.000F;
    private float initialMinY = 0.000F;
    private float initialMaxY = 1.000F;
    private byte[] keyBuffer = new byte[256];
    private String[] hotspotNames;
    private boolean hotspotsFound = false;
    private Frame frame;    // fake by finding parent frame
    /**
     * ±1.5707964 is ±π/2; Set_vFov restores these bounds when a value fails to parse.
     */
    private float vFovMin = -1.5707964f;
    private float vFovMax = 1.5707964f;
    private float hFovMin = 0.000f;
    private float hFovMax = 0.000f;
    /**
     * -100 marks a bound as unset; Set_PitchRange, Set_YawRange and init replace it with the
     * matching field-of-view bound.
     */
    private float pitchMin = -100f;
    private float pitchMax = -100f;
    private float yawMin = -100f;
    private float yawMax = -100f;
    /**
     * Held in radians as converted by Set_panoinitialView; loadParameters sets 0, 180 and 50
     * degrees before the first parse.
     */
    private float panoYaw = 0.000F;
    private float panoPitch = 1.000F;
    private float panoFov = 0.500F;
    private String titleText;
    private String subtitleText;
    /**
     * ClearParameters sets it to 0.17453294 rad, that is 10 degrees, and the pano builders pass it
     * to setZoom.
     */
    private float minFov;    

    private boolean foregroundFrame;
    private String backgroundImage;
    private int leftMargin;
    private int topMargin;
    private int displayWidth;
    private int displayHeight;
    private int bgRed;
    private int bgGreen;
    private int bgBlue;
    private String hotspotIcon;
    private boolean showHotspots;
    private float autoSpin;
    private String altIcon;
    private String altSplash;
    /**
     * Holds 90, 91 or 92 from Set_PanoType; the viewer receives panoType - 90, so sphere, cylinder
     * and cube arrive as 0, 1 and 2.
     */
    private int panoType;
    /**
     * 0 for "on", 1 for "off", 2 for "collapsed"; only the ImageZoomPanel receives it.
     */
    private int toolbarMode;
    private int quantizeRows;
    private int quantizeColumns;
    private float rangeStartX;
    private float rangeEndX;
    private float rangeStartY;
    private float rangeEndY;
    private int frameWidth;
    private int frameHeight;
    private boolean reverse;
    private boolean padded;
    private boolean fixedSize;
    /**
     * Frame index from the OBJ initialView entry, passed to moveToRegion together with the initial
     * region.
     */
    private int initialFrame = 0;

    /**
     * Set by actionBackward; the next viewer build applies redospot's view state and then clears
     * the flag.
     */
    private boolean redoPending = false;    

    private static final String HOTSPOT_ICON = "hotspoticon.gif";
    private Image splashImage;

    private String audioFile;
    private EntryPoint entryPoint;
    private AudioClip audioClip;
    private boolean showSplash = true;
    /**
     * Length of the hotspot arrays, taken from the hotspotsnums parameter in loadParameters.
     */
    private int hotspotCount = 20;
    private VersionInfo versionInfo;
    private String splashName = "";

    /**
     * Set_File only records a name here; the next ResetApplet or updateContent parses it and
     * clears fileChanged.
     */
    private boolean fileChanged = false;
    private String pendingFile = "";

    /**
     * xmlList holds the start file at index 0 and each autoplay scene after it. audioList holds
     * only the audio names found in those scenes, so the two lists can differ in length.
     */
    private Vector audioList;
    private Vector xmlList;
    private int audioCount;
    private int xmlCount;
    AudioClip audioClips[];
    public boolean autoplay = false;
    /**
     * A sound given by Set_SceneSound for a scene that is not loaded yet; loadXML uses it in place
     * of that scene's own audioFile when it parses pendingScene.
     */
    private boolean audioPending = false;
    private String pendingScene = "";
    private String pendingAudio = "";
    private String currentXml = "";

    /**
     * Holds the autoplay loop thread, or the empty placeholder thread that start() creates.
     */
    Thread audioThread;
    Random random = new Random( System.currentTimeMillis( ) ); 
    /**
     * Seconds per autoplay clip and scene; default 20, changed by the "repeat" entry of the
     * autoplay parameter.
     */
    private int audioDelay = 20;

    /**
     * Passed to Set_Font on every rebuild, so a font chosen once carries over to later viewers.
     */
    private String fontSpec = "Arial Black, Font.BOLD, 12";
    public boolean progressBar = false;
    
    /**
     * Starts at 1 so the first startAutoPlay call moves past the first autoplay scene; with 3
     * scenes the indexes go 2, 0, 1, 2.
     */
    protected int xmlIndex = 1;    	

    /**
     * Indices at or above viewer.hotspotCount - 1 are ignored. viewer must be non-null.
     */
    public void Add_hotspot( int index, String hotspotName ) {
	if( index >= viewer.hotspotCount - 1 ) {
	    return;
	}
	hotspotNames[index] = hotspotName;
    }

    public void CenterZoomIn( ) {
	if( viewer != null )
	    viewer.zoomIn( );
    }

    public void CenterZoomOut( ) {
	if( viewer != null )
	    viewer.zoomOut( );

    }

    /**
     * start() calls this before loadParameters, so each fresh build begins with a white background
     * (255, 255, 255), no titles, no margins and a 10-degree minimum field of view.
     */
    public void ClearParameters( ) {
	frame = null;

	titleText = null;
	subtitleText = null;
	minFov = 0.17453294f;
	foregroundFrame = false;

	backgroundImage = null;
	leftMargin = 0;
	topMargin = 0;
	displayWidth = 0;
	displayHeight = 0;
	bgRed = 255;
	bgGreen = 255;
	bgBlue = 255;
	hotspotIcon = null;
	showHotspots = false;
	autoSpin = 0.0f;
	altIcon = null;
	altSplash = null;

    }

    /**
     * Walks up the AWT containment chain to the nearest Frame; when there is none, frame keeps
     * whatever value it already had.
     */
    private void findParentFrame( ) {
	Component c = getParent( );
	while( c != null ) {
	    if( c instanceof Frame ) {
		break;
	    } else {
		c = c.getParent( );
	    }
	}
	if( c != null )
	    frame = ( Frame )c;

    }

    /**
     * Reads the applet parameters and loads the initial XML file.
     */
    private void loadParameters( ) {
	// The scene files named in autoplay are fetched here, inside getAudioList, before the start
	// file itself is parsed.
	webHost = getParameter( "webhost" );
	xmlFile = getParameter( "xmlfile" );
	currentXml = xmlFile;
	progressBar = getProgressBar( getParameter( "progressBar" ) );
	if( progressBar ) {
	    showSplash = false;
	}
	audioList = new Vector( );
	xmlList = new Vector( );
	// Index 0 is the start scene; getAudioList inserts the autoplay scenes into xmlList, so the
	// list must exist before that call.
	xmlList.insertElementAt( xmlFile, 0 );
	// An autoplay value such as "a.xml, b.xml, repeat, 30" gives xmlList [start, a.xml, b.xml],
	// one audio entry for each of those scenes that names audio, and an audioDelay of 30.
	audioList = getAudioList( getParameter( "autoplay" ) );
	if( ( audioList != null ) && ( audioList.size( ) != 0 ) ) {
	    audioCount = audioList.size( );
	    autoplay = true;
	}
	if( ( xmlList != null ) && ( xmlList.size( ) != 0 ) ) {
	    xmlCount = xmlList.size( );
	}
	String font = getParameter( "font" );
	if( font != null ) {
	    fontSpec = font;
	}
	// Integer.parseInt also throws NumberFormatException for null, so a missing parameter gives 20
	// as well.
	String hotspotsNum = getParameter( "hotspotsnums" );
	try {
	    hotspotCount = Integer.parseInt( hotspotsNum );
	} catch( NumberFormatException ex ) {
	    hotspotCount = 20;
	}
	hotspotNames = new String[hotspotCount];
	// Sets the pano start view before parsing, so a pano scene without an initialView entry opens
	// at yaw 0, pitch 180 and fov 50 degrees.
	Set_panoinitialView( 0.0f, 180.0f, 50.0f );
	// The parse also sets viewertype, the image name and the per-type settings that the
	// ResetApplet called next by start() reads.
	hotSpots = loadXML( xmlFile );
    }

    /**
     * Returns the current yaw of the viewer in degrees.
     */
    public float GetYaw( ) {
	if( viewer == null )
	    return 0;
	// Element 1 of getAngles() is converted from radians to degrees; for example, 1.5707964 gives
	// 90.
	return  ( viewer.getAngles( )[1] * 180 / ( float )Math.PI );
    }

    /**
     * Hides the hotspots of the current viewer.
     */
    public void HideHotSpots( ) {
	if( viewer != null )
	    viewer.hideHotspots( );
    }

    /**
     * Adds the parsed hotspots to the current viewer.
     */
    public void LoadHotspots( ) {
	// Gives the viewer a new array of hotspotCount slots and adds each non-null parsed hotspot at
	// its own index, passing webHost along. viewer and hotSpots must be non-null.
	viewer.hotspots = new HotSpot[hotspotCount];
	viewer.hotspotCount = hotspotCount;
	for( int i = 0; i < hotSpots.length; i++ ) {
	    if( hotSpots[i] != null )
		viewer.addHotspot( i, webHost, hotSpots[i].posX, hotSpots[i].posY, hotSpots[i].posZ, hotSpots[i].posW, hotSpots[i].zOrder, hotSpots[i].target( ), hotSpots[i].xmlSource, hotSpots[i].tip, hotSpots[i].type, hotSpots[i].iconName, hotSpots[i].frameIndex, hotSpots[i].exitPoint, hotSpots[i].entryPoint, true );
	}
    }

    /**
     * Loads the hotspots of the given XML file and adds them to the current viewer.
     */

    public void LoadHotspots( String XML ) {
	// The reparse also resets view state and replaces redospot, viewertype and the image name, but
	// the viewer itself is not rebuilt here.
	hotSpots = loadXML( XML );
	viewer.hotspots = new HotSpot[hotspotCount];
	viewer.hotspotCount = hotspotCount;
	for( int i = 0; i < hotSpots.length; i++ ) {
	    if( hotSpots[i] != null )
		viewer.addHotspot( i, webHost, hotSpots[i].posX, hotSpots[i].posY, hotSpots[i].posZ, hotSpots[i].posW, hotSpots[i].zOrder, hotSpots[i].target( ), hotSpots[i].xmlSource, hotSpots[i].tip, hotSpots[i].type, hotSpots[i].iconName, hotSpots[i].frameIndex, hotSpots[i].exitPoint, hotSpots[i].entryPoint, true );
	}
    }

    public void Reset( ) {
	if( viewer != null )
	    viewer.resetView( );

    }

    public void ResetApplet( ) {
	if( viewer != null ) {
	    // The old viewer is stopped, released and removed before a new one is added, so the two
	    // are never children of the applet at once.
	    stopAudio( );
	    viewer.release( );
	    remove( viewer );
	    viewer = null;
	    System.gc( );  //call garbage collector
	}
	findParentFrame( );

	// A file chosen through Set_File is parsed only here or in updateContent, and the parse
	// refreshes hotSpots and every scene field before the type branches below read them.
	if( fileChanged ) {
	    hotSpots = loadXML( pendingFile );
	    if( fileChanged ) {
		fileChanged = false;
	    }

	}
	if( viewertype.equalsIgnoreCase( "pano" ) ) {

	    viewer =
		new PanoPlayer( getDocumentBase( ),
						getAppletContext( ),
						size( ),
						frame,
						titleText,
						subtitleText,
						altIcon,
						altSplash,
						this,
						versionInfo );

	    add( viewer );
	    viewer.progressBar = progressBar;
	    viewer.autoplay = autoplay;
	    viewer.setInitialView( panoYaw, panoPitch, 0.0f, panoFov );
	    viewer.setZoom( minFov, false );
	    // The initial view set before loadScene is overridden below by applyFov and setAngles,
	    // which use either an active entry point or the stored pano angles.
	    viewer.loadScene( fImageName, panoType - 90, vFovMin, vFovMax, hFovMin, hFovMax, pitchMin, pitchMax, yawMin, yawMax, autoSpin, true, showSplash );
	    // The restored angles go into panoYaw, panoPitch and panoFov, and are applied below when
	    // no active entry point is present.
	    if( redoPending == true ) {
		panoYaw = redospot.getViewState( ).getYaw( );
		panoPitch = redospot.getViewState( ).getPitch( );
		panoFov = redospot.getViewState( ).getFov( );
		viewer.refresh( );
		redoPending = false;
	    }

	    // An active entry point from the followed hotspot wins over both the initial view and a
	    // redo state; it is set to null once applied, so it affects only one build.
	    if( ( entryPoint != null ) && ( entryPoint.active == true ) ) {
		if( entryPoint.active == true ) {
		    viewer.applyFov( entryPoint.getFov( ) );
		    viewer.setAngles( entryPoint.getAngles( ) );
		    entryPoint = null;
		}
	    } else {
		float angles[] = { panoYaw, panoPitch, 0.0f };
		viewer.applyFov( panoFov );
		viewer.setAngles( angles );
						
	    }

	} else if( viewertype.equalsIgnoreCase( "OBJ" ) ) {

	    viewer =
		new ImageZoomPanel( getDocumentBase( ),
							getAppletContext( ),
							toolbarMode,
							size( ),
							frame,
							fixedSize,
							titleText,
							subtitleText,
							altIcon,
							altSplash,
							this,
							versionInfo );
	    add( viewer );
	    viewer.progressBar = progressBar;
	    viewer.autoplay = autoplay;
	    viewer.loadImage( fImageName,
							  quantizeColumns,
							  quantizeRows,
							  rangeStartY,
							  rangeEndY,
							  rangeStartX,
							  rangeEndX,
							  frameWidth,
							  frameHeight,
							  reverse,
							  padded,
							  autoSpin,
							  true,
							  showSplash );
	    // The parsed initial region is applied first. A redo state and then an active entry point
	    // may each move the view again, so the entry point wins when both are present.
	    viewer.moveToRegion( initialFrame, initialMinX, initialMaxX, initialMinY, initialMaxY, true );

	    if( redoPending == true ) {
		float dim[] = redospot.getViewState( ).getRect( );
		viewer.moveToRegion( redospot.getViewState( ).getFrame( ),
				     dim[0], dim[1], dim[2],
				     dim[3], false );

		viewer.setRotation( 0.0f );

		viewer.refresh( );
		redoPending = false;
	    }
						
	    // In the OBJ branch, entryPoint is cleared whether it was active or not.
	    if( entryPoint != null ) {
		if( entryPoint.active == true ) {
		    float bounds[];
		
		    bounds = entryPoint.getRect( );
		    viewer.moveToRegion( entryPoint.getFrame( ),
				     bounds[0],
				     bounds[1],
				     bounds[2],
				     bounds[3],
				     false );
		    viewer.setRotation( 0.0f );
		} else {			
		}
				  
		entryPoint = null;
	    } else {
		entryPoint = null;
	    }

	} else if( viewertype.equalsIgnoreCase( "J2D" ) ) {
	    viewer =
		new ZoomViewer( getDocumentBase( ),
						getAppletContext( ),
						size( ),
						frame,
						fixedSize,
						titleText,
						subtitleText,
						altIcon,
						altSplash,
						this,
						versionInfo );
	    add( viewer );
	    viewer.progressBar = progressBar;
	    viewer.autoplay = autoplay;

	    viewer.setImage( fImageName, true, showSplash );
	    viewer.setInitialView( initialMinX, initialMaxX, initialMinY, initialMaxY );

	    // In the J2D branch a redo state takes precedence: while redoPending is set, the entry
	    // point is neither applied nor cleared.
	    if( redoPending == true ) {
		float dim[] = redospot.getViewState( ).getRect( );
		viewer.applyBounds( dim[0], dim[1], dim[2], dim[3] );
		viewer.smoothing = false;
		viewer.repaintNeeded = true;
		viewer.refresh( );

		redoPending = false;
	    } else if( entryPoint != null ) {

		if( entryPoint.active == true ) {
		    float dim[] = entryPoint.getRect( );
		    viewer.applyBounds( dim[0], dim[1],
							dim[2], dim[3] );
		    viewer.smoothing = false;
		    viewer.repaintNeeded = true;
		} else {
		}
		entryPoint = null;
	    } else {
		entryPoint = null;
	    }
	}
	// audioDelay is in seconds and the viewer takes milliseconds, so 20 becomes 20000.
	if( autoplay ) {
	    viewer.setAutoDelay( audioDelay * 1000 );
	}
	// Set_Font also re-adds the parsed hotspots through LoadHotspots(), so it must run after the
	// new viewer exists.
	Set_Font( fontSpec );
	if( hotspotsFound == true ) {
	    viewer.activateHotspots( );
	}

	// Splash and progress bar apply only to the first build from start(); every later ResetApplet
	// passes false for both.
	showSplash = false;
	progressBar = false;

	viewer.finishLoad( );
	// Restores the Back and Forward buttons on the new viewer's panel for whichever side of the
	// redo history is non-empty.
	if( redolist != null ) {
	    if( redolist.forwardCommands.size( ) > 0 ) {
		viewer.panel.setButtonState( ControlPanel.FORWARD,
									 ControlPanel.ON );

	    }
	    if( redolist.backwardCommands.size( ) > 0 ) {
		viewer.panel.setButtonState( ControlPanel.BACK,
									 ControlPanel.ON );

	    }
	}

    }

    /**
     * The host may lay the applet out after start( ); the viewer is then rebuilt at the new size.
     */
    public void setBounds( int x, int y, int width, int height ) {
	// Compared before super.setBounds changes getWidth() and getHeight(); only a real size change
	// with a live viewer triggers the rebuild.
	boolean resized = ( width != getWidth( ) ) || ( height != getHeight( ) );
	super.setBounds( x, y, width, height );
	if( resized && ( viewer != null ) ) {
	    ResetApplet( );
	}
    }

    public void Set_2DinitialView( float minX, float maxX, float minY, float maxY ) {
	initialMinX = minX;
	initialMaxX = maxX;
	initialMinY = minY;
	initialMaxY = maxY;
    }

    /**
     * Nothing is loaded here; the next ResetApplet or updateContent parses the file.
     */
    public void Set_File( String fileName ) {
	fileChanged = true;
	pendingFile = fileName;
    }

    /**
     * When a viewer exists, the name is applied and stored and the parsed hotspots are re-added,
     * which needs hotSpots to be non-null.
     */
    public void Set_Font( String fontName ) {
	if( fontName == null ) {
	    fontSpec = "Arial Black, Font.BOLD, 12";
	}
	if( viewer != null ) {
	    viewer.setFont( fontName );
	    fontSpec = fontName;
	    LoadHotspots( );
	}
    }

    public void Set_PanoType( String type ) {

	// 90 = sphere, 91 = cylinder, 92 = cube
	panoType = 90;
	// Matching ignores case, and an unknown name falls back to sphere (90); a null type throws
	// NullPointerException on the first comparison.
	if( type.equalsIgnoreCase( "SPHERE" ) ) {
	    panoType = 90;
	} else if( type.equalsIgnoreCase( "CYLINDER" ) ) {
	    panoType = 91;
	} else if( type.equalsIgnoreCase( "CUBE" ) ) {
	    panoType = 92;
	} else {
	    panoType = 90;
	}

    }

    public void Set_PitchRange( String rangemin, String rangemax )
// Sets the values pitchMin and pitchMax.
    {

	// -100 marks a missing or unparsable bound, and both bounds revert together if either fails.
	// The fallback uses the current vFovMin and vFovMax, so a vFov entry must come before
	// pitchRange in the scene to take effect. For example, ("-0.5", "x") gives pitchMin = vFovMin
	// and pitchMax = vFovMax.
	pitchMin = -100;
	pitchMax = -100;
	try {
	    pitchMin = Float.valueOf( rangemin ).floatValue( );
	    pitchMax = Float.valueOf( rangemax ).floatValue( );
	} catch( Exception ex ) {
	    pitchMin = -100;
	    pitchMax = -100;
	}
	if( pitchMin == -100 )
	    pitchMin = vFovMin;
	if( pitchMax == -100 )
	    pitchMax = vFovMax;

    }

    /**
     * For the loaded scene the sound switches at once; for any other scene it waits until loadXML
     * parses that file. Only one pending sound is kept, and a later call replaces it.
     */
    public void Set_SceneSound( String file, String audio ) {

	if( ( file != null ) && ( audio != null ) ) {
	    if( file.equals( currentXml ) ) {
		audioFile = audio;
		stopAudio( );
		playAudio( );
	    } else {
		pendingAudio = audio;
		pendingScene = file;
		audioPending = true;
	    }
	} else {
	    System.out.println( "invalid the XML file or Audio File" );
	}

    }

    public void Set_YawRange( String rangemin, String rangemax )
// Sets the values yawMin and yawMax.
    {

	// Same sentinel rule as Set_PitchRange, but falling back to hFovMin and hFovMax, so an hFov
	// entry must be parsed first for its values to be used.
	yawMin = -100;
	yawMax = -100;
	try {
	    yawMin = Float.valueOf( rangemin ).floatValue( );
	    yawMax = Float.valueOf( rangemax ).floatValue( );
	} catch( Exception ex ) {
	    yawMin = -100;
	    yawMax = -100;
	}
	if( yawMin == -100 )
	    yawMin = hFovMin;
	if( yawMax == -100 )
	    yawMax = hFovMax;

    }

    public void Set_altIcon( String value ) {
	altIcon = value;
    }

    public void Set_altSplash( String value ) {
	altSplash = value;
    }

    /**
     * The value is negated before it is stored, so "5" becomes -5.0; null leaves autoSpin
     * unchanged, and an unparsable value sets it to 0.
     */
    public void Set_autospin( String value ) {
	if( value != null ) {
	    try {
		autoSpin = -( Float.valueOf( value ).floatValue( ) );
	    } catch( Exception ex ) {
		autoSpin = 0.0f;
	    }
	}
    }

    public void Set_backgroundImage( String value ) {
	backgroundImage = value;
    }

    /**
     * A missing or unparsable value falls back to the applet's current height.
     */
    public void Set_displayHeight( String value ) {
	try {
	    displayHeight = Integer.parseInt( value );
	} catch( Exception ex ) {
	    displayHeight = size( ).height;
	}
    }

    /**
     * A missing or unparsable value falls back to the applet's current width.
     */
    public void Set_displayWidth( String value ) {
	try {
	    displayWidth = Integer.parseInt( value );
	} catch( Exception ex ) {
	    displayWidth = size( ).width;
	}
    }

    /**
     * Only ever turns the flag on; ClearParameters is what turns it off again.
     */
    public void Set_foregroundFrame( String value ) {
	if( ( value != null ) && ( value.equalsIgnoreCase( "true" ) ) ) {
	    foregroundFrame = true;
	}
    }

    public void Set_hFov( String rangemin, String rangemax )
// Sets the values hFovMin and hFovMax, which constrain the
// allowable horizontal field-of-view.
    {

	// Both bounds become 0 when either fails to parse, and these zeros are also what Set_YawRange
	// falls back to.
	hFovMin = 0.0f;
	hFovMax = 0.0f;
	try {
	    hFovMin = Float.valueOf( rangemin ).floatValue( );
	    hFovMax = Float.valueOf( rangemax ).floatValue( );
	} catch( Exception ex ) {
	    hFovMin = 0.0f;
	    hFovMax = 0.0f;
	}

    }

    public void Set_leftMargin( String value ) {
	try {
	    leftMargin = Integer.parseInt( value );
	} catch( Exception ex ) {
	    leftMargin = 0;
	}
    }

    public void Set_panoinitialView( float yaw, float pitch, float fov )
    {

	// Degrees to radians with π taken as 3.1415927: (0, 180, 50) gives 0, 3.1415927 and
	// 0.87266463.
	panoYaw = yaw * 3.1415927f / 180.0f;
	panoPitch = pitch * 3.1415927f / 180.0f;
	panoFov = fov * 3.1415927f / 180.0f;
    }

    /**
     * Turns on showing of hotspots when the value is "true".
     * @param java.lang.String
     */
    public void Set_showHotspots( String value ) {

	// Only turns the flag on; ClearParameters resets it to false.
	if( ( value != null ) && ( value.equalsIgnoreCase( "true" ) ) ) {
	    showHotspots = true;
	}
    }

    /**
     * Any other non-null value leaves toolbarMode unchanged.
     */
    public void Set_toolbar( String value ) {
	if( value != null ) {
	    if( value.equalsIgnoreCase( "on" ) ) {
		toolbarMode = 0;
	    } else if( value.equalsIgnoreCase( "off" ) ) {
		toolbarMode = 1;
	    } else if( value.equalsIgnoreCase( "collapsed" ) ) {
		toolbarMode = 2;
	    }
	}
    }

    public void Set_topMargin( String value ) {
	try {
	    topMargin = Integer.parseInt( value );
	} catch( Exception ex ) {
	    topMargin = 0;
	}
    }

    /**
     * Called by loadXML for the ImageFile token; each viewer builder loads the image named in
     * fImageName.
     */
    public void Set_url( String inputname ) {

	fImageName = inputname;
    }

    public void Set_vFov( String rangemin, String rangemax )
// Sets the values vFovMin and vFovMax, which constrain the
// allowable vertical field-of-view.
    {

	// Both bounds return to ±π/2 when either value fails to parse.
	vFovMin = -3.1415927f / 2;
	vFovMax = 3.1415927f / 2;
	try {
	    vFovMin = Float.valueOf( rangemin ).floatValue( );
	    vFovMax = Float.valueOf( rangemax ).floatValue( );
	} catch( Exception ex ) {
	    vFovMin = -3.1415927f / 2;
	    vFovMax = 3.1415927f / 2;
	}

    }

    /**
     * Shows all hotspots of the current viewer.
     */
    public void ShowHotSpots( )
    {
	if( viewer != null )
	    viewer.showHotspots( );
    }

    public void ShowInfo( ) {
	if( viewer != null )
	    viewer.showInfo( );
    }

    /**
     * Pushes the current scene (redospot) as a command before stepping back, and sets redoPending
     * so the next build restores the stored view state. The flags and buttons are refreshed even
     * when no backward step was possible, which needs redolist and a viewer with a panel.
     */
    public void actionBackward( ) {
	if( CANUNDO ) {
	    RedoCommand cmd = new RedoCommand( this, redospot );
	    redolist.add( cmd );
	    redoPending = true;
	    redolist.stepBack( );
			
	    for( int i = 0; i < redolist.backwardCommands.size( ); i++ ) {
		HotSpot s = ( ( RedoCommand )redolist.backwardCommands.elementAt( i ) ).spot;
	    }
		
	}
	CANDO = redolist.hasForward( );
	CANUNDO = redolist.hasBackward( );
	updateButtons( );

    }

    /**
     * Records the current scene with record() rather than add() and then steps forward; flags and
     * buttons are refreshed only when a forward step was possible.
     */
    public void actionForward( ) {
	if( CANDO ) {
	    RedoCommand cmd = new RedoCommand( this, redospot );
	    redolist.record( cmd );
	    redolist.stepForward( );
	    for( int i = 0; i < redolist.forwardCommands.size( ); i++ ) {
		HotSpot s = ( ( RedoCommand )redolist.forwardCommands.elementAt( i ) ).spot;
	    }
	    CANDO = redolist.hasForward( );
	    CANUNDO = redolist.hasBackward( );

	    updateButtons( );
	}

    }

    /**
     * Runs at the start of every parse, in both loadXML and findAudioFile, so anything a scene
     * omits returns to its default instead of carrying over: no audio, no hotspots, no spin, and
     * the full 0..1 region.
     */
    private void resetViewState( ) {
	audioFile = null;
	hotspotsFound  = false;
	autoSpin = 0.0f;
	initialMinX = 0.000F;
	initialMinY = 0.000F;
	initialMaxX = 1.000F;
	initialMaxY = 1.000F;
    }

    /**
     * Hands cmd to the redo list through record(), the same call that actionForward uses.
     */
    public void execute( ViewerCommand cmd ) {
	redolist.record( cmd );
    }

    /**
     * Downloads and tokenizes the whole scene only to pick out its audioFile value, returning ""
     * when there is none; the last audioFile in the ImageNavigator block wins.
     */
    private String findAudioFile( String urlname ) {
	java.lang.String tokens[];
	java.lang.String audioFile = "";

	resetViewState( );

	int tokenIndex = 0;

	tokens = parseForTokens( urlname, " <>\t\r\n" );

	for( int i = 0; i < tokens.length; i++ ) {
	    if( tokens[i].equalsIgnoreCase( "ImageNavigator" ) ) {
		// The scan looks one token ahead for the closing tag; without a /ImageNavigator token it
		// reads past the end and throws ArrayIndexOutOfBoundsException.
		while( !tokens[i + 1].equalsIgnoreCase( "/ImageNavigator" ) ) {
		    i++;
		    if( tokens[i].equalsIgnoreCase( "audioFile" ) ) {
			i++;
			audioFile = tokens[i];
		    }
		}
	    }
	}

	return audioFile;
    }

    /**
     * Returns the applet's info.
     */
    public String getAppletInfo( ) {
	return "Redstone Labs Viewer--Java version for ZOOM 2D Images 3.5, (c) 2000 Redstone Labs.";
    }

    /**
     * Splits on commas. Each entry before "repeat" is a scene whose audio is collected and which
     * is inserted into xmlList at position i + 1. "repeat" ends the parse, and the entry after it
     * sets audioDelay in seconds, or 20 when there is none. A non-numeric delay makes the result
     * null, which leaves autoplay off.
     */
    public Vector getAudioList( String scenes ) {
	if( scenes != null ) {
	    Vector sounds = new Vector( );
	    int i = 0;
	    int soundCount = 0;
	    String token;
	    StringTokenizer st = new StringTokenizer( scenes, "," );// get audio list

	    try {
		while( st.hasMoreTokens( ) ) {
		    token = st.nextToken( ).trim( );
		    if( token.equalsIgnoreCase( "repeat" ) ) {
			token = st.hasMoreTokens( ) ? st.nextToken( ).trim( ) : null;
			if( token == null ) {
			    audioDelay = 20;
			    break;
			} else {
			    audioDelay = Integer.parseInt( token );
			}
			break;
		    } else {
			String sound = findAudioFile( token );
			if( ( sound != null ) && ( sound.length( ) != 0 ) ) {
			    sounds.insertElementAt( sound, soundCount );
			    soundCount++;
			}

			// Every scene goes into xmlList even when it names no audio, so the indexes of xmlList
			// and audioList need not line up.
			xmlList.insertElementAt( token, i + 1 );

		    }
		    i++;
		}
	    } catch( NumberFormatException te ) {
		System.out.println( "Need the re format input" );
		return null;
	    }
	    if( audioList != null )
		return  sounds;
	    else
		return null;
	}
	return null;
    }

    /**
     * Returns true when the progress bar parameter is "on".
     * @param java.lang.String
     */

    public boolean getProgressBar( String value ) {
	if( value == null ) {
	    return false;
	}
	if( value.equalsIgnoreCase( "on" ) ) {

	    return true;
	} else {
	    return false;
	}
    }

    public RedoList getRedolist( ) {
	return redolist;
    }

    public HotSpot getRedospot( ) {
	return redospot;
    }

    public String getViewerType( ) {
	return viewertype;
    }

    /**
     * With webHost set, a prefix of "tours/" and a name of "a.xml" become "tours/a.xml" by plain
     * concatenation; without it, the name resolves relative to the page. A malformed result gives
     * null.
     */
    private URL resolveURL( String textURL ) {
	URL url = null;
	
	try {
	    if( webHost == null ) {
		url = new URL( getDocumentBase( ), textURL );
	    } else {
		url = new URL( new StringBuffer( webHost ).append( textURL ).toString( ) );

	    }
	} catch( MalformedURLException m ) {
		
	}
	return url;
    }

    /**
     * Initializes the applet.  You never need to call this directly; it is
     * called automatically by the system once the applet is created.
     */
    public void init( ) {
	Date today = new Date( );
	// With a null layout, the viewers added later keep the bounds they set themselves.
	setLayout( null );

	versionInfo = new VersionInfo( );
	String debugTag = versionInfo.debugTag;
	if( debugTag.equals( "false" ) ) {
	    System.out.println( "Bluefield Imaging Co. VTM 2.0." + today + "bld:" + buildId );
	} else {
	    System.out.println( "Bluefield Imaging Co. VTM 2.0." + today + "bld:" + buildId + ":" + debugTag );
	}

	splashName = versionInfo.splashName;
	// loadImage returns null when the resource cannot be read, and that result is what
	// VersionInfo.verify receives.
	splashImage = loadImage( splashName );
	VersionInfo.verify( splashImage );
	// The redo list exists from init on, before start() builds any viewer.
	redolist = new RedoList( );
	// Fills any range still at the -100 sentinel from the current field-of-view bounds, the same
	// fallback that Set_YawRange and Set_PitchRange use.
	if( yawMin == -100 )
	    yawMin = hFovMin;
	if( yawMax == -100 )
	    yawMax = hFovMax;
	if( pitchMin == -100 )
	    pitchMin = vFovMin;
	if( pitchMax == -100 )
	    pitchMax = vFovMax;
		
    }

    /**
     * Reads the whole stream from ViewFlags.openStream into memory in 32768-byte chunks, decodes
     * it through the default Toolkit, and waits on a MediaTracker until loading finishes. Any
     * Throwable is swallowed, giving null if it occurs before the image is created.
     */
    private Image loadImage( String name ) {
	Image image = null;
	try {
	    MediaTracker mt = new MediaTracker( this );
	    InputStream in = ViewFlags.openStream( name );
	    byte[] buf = new byte[0x8000];
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
	    int r;

	    while( ( r = in.read( buf ) ) > 0 ) {
		bytes.write( buf, 0, r );
	    }
	    in.close( );
	    image = Toolkit.getDefaultToolkit( ).createImage( bytes.toByteArray( ) );
	    mt.addImage( image, 0 );
	    mt.waitForAll( );
	} catch( Throwable ex ) {
	}
	return image;
    }

    /**
     * Not an XML parser: it walks the whitespace- and bracket-separated tokens of the fetched
     * file. An ImageNavigator block sets the scene fields, and each HotSpot block fills the next
     * array slot. Keys match case-insensitively and their values are read from the following
     * tokens by position, so "<Position> 0.1 0.2 0.3 0.4 </Position>" sets posX through posW and
     * skips four tokens. The method also replaces redospot and currentXml.
     */
    public HotSpot[] loadXML( String XML ) {
	
	HotSpot[] ahotspots;

	java.lang.String tokens[];

	resetViewState();

	int tokenIndex = 0;
	int hotspotIndex = -1;
	redospot = new HotSpot( );
	redospot.xmlSource = XML;
	currentXml = XML;
	// More than hotspotCount HotSpot blocks overflow this array with
	// ArrayIndexOutOfBoundsException.
	ahotspots = new HotSpot[hotspotCount];
	

	tokens = parseForTokens( XML, " <>\t\r\n" );

	for( int i = 0; i < tokens.length; i++ ) {
	    if( tokens[i].equalsIgnoreCase( "ImageNavigator" ) ) {
		while( !tokens[i + 1].equalsIgnoreCase( "/ImageNavigator" ) ) {
		    i++;
		    if( tokens[i].equalsIgnoreCase( "audioFile" ) ) {
			if( ( autoplay == false ) || ( showSplash == true ) )// with autoplay, only read the audio file the first time
			{
			    i++;
			    // A pending sound from Set_SceneSound replaces this scene's own audio only when
			    // pendingScene names this file, and it is cleared once used.
			    if( audioPending == false ) {
				audioFile = tokens[i];
			    } else if( pendingScene.equalsIgnoreCase( XML ) ) {
				audioFile = pendingAudio;
				audioPending = false;
			    } else {
				audioFile = tokens[i];
			    }
			}
		    }
		    if( tokens[i].equalsIgnoreCase( "ViewerType" ) ) {
			i++;
			setViewerType( tokens[i] );
			redospot.type = tokens[i];
		    }
		    if( tokens[i].equalsIgnoreCase( "ImageFile" ) ) {
			i++;
			Set_url( tokens[i] );
			redospot.imageFile = tokens[i];
		    }
		    // The type-specific keys are checked against viewertype as set so far, so the
		    // ViewerType entry must come before them in the block.
		    if( viewertype.equalsIgnoreCase( "PANO" ) ) {
			if( tokens[i].equalsIgnoreCase( "initialView" ) ) {
			    try {
				// Set_panoinitialView converts the degrees; a bad number keeps the previous view,
				// and i still skips the three value tokens.
				Set_panoinitialView( Float.valueOf( tokens[i + 1] ).floatValue( ), Float.valueOf( tokens[i + 2] ).floatValue( ), Float.valueOf( tokens[i + 3] ).floatValue( ) );
			    } catch( NumberFormatException te ) {
			    }
			    i += 3;
			}
			if( tokens[i].equalsIgnoreCase( "autospin" ) ) {
			    i++;
			    Set_autospin( tokens[i] );
			}
			if( tokens[i].equalsIgnoreCase( "panotype" ) ) {
			    i++;
			    Set_PanoType( tokens[i] );
			}
			if( tokens[i].equalsIgnoreCase( "vFov" ) ) {
			    Set_vFov( tokens[i + 1], tokens[i + 2] );
			    i = i + 2;
			}

			if( tokens[i].equalsIgnoreCase( "hFov" ) ) {
			    Set_hFov( tokens[i + 1], tokens[i + 2] );
			    i = i + 2;
			}
			if( tokens[i].equalsIgnoreCase( "pitchRange" ) ) {
			    Set_PitchRange( tokens[i + 1], tokens[i + 2] );
			    i = i + 2;
			}
			if( tokens[i].equalsIgnoreCase( "YawRange" ) ) {
			    Set_YawRange( tokens[i + 1], tokens[i + 2] );
			    i = i + 2;
			}
		    }
		    if( viewertype.equalsIgnoreCase( "j2D" ) ) {
			if( tokens[i].equalsIgnoreCase( "initialView" ) ) {
			    try {
				// i advances only when all four values parse, so after a bad value the scan
				// resumes at the first value token.
				Set_2DinitialView( Float.valueOf( tokens[i + 1] ).floatValue( ), Float.valueOf( tokens[i + 2] ).floatValue( ), Float.valueOf( tokens[i + 3] ).floatValue( ), Float.valueOf( tokens[i + 4] ).floatValue( ) );
				i += 4;
			    } catch( NumberFormatException te ) {
			    }

			}
		    }

		    if( viewertype.equalsIgnoreCase( "OBJ" ) ) {
			// One NumberFormatException ends the remaining OBJ checks for this token, and fields
			// read before the bad value keep their new values.
			try {
			    // The two quantization values are read without advancing i.
			    if( tokens[i].equalsIgnoreCase( "quantization" ) ) {
				quantizeRows = Integer.valueOf( tokens[i + 1] ).intValue( );
				quantizeColumns = Integer.valueOf( tokens[i + 2] ).intValue( );
			    }
			    if( tokens[i].equalsIgnoreCase( "initialView" ) ) {
				i++;
				// Reads a frame index, then minX, maxX, minY and maxY, in that order.
				initialFrame = Integer.valueOf( tokens[i] ).intValue( );
				i++;
				initialMinX = Float.valueOf( tokens[i] ).floatValue( );

				i++;
				initialMaxX = Float.valueOf( tokens[i] ).floatValue( );

				i++;
				initialMinY = Float.valueOf( tokens[i] ).floatValue( );

				i++;
				initialMaxY = Float.valueOf( tokens[i] ).floatValue( );

			    }
			    if( tokens[i].equalsIgnoreCase( "reverse" ) ) {
				i++;
				if( tokens[i].equalsIgnoreCase( "true" ) ) {
				    reverse = true;
				} else {
				    reverse = false;
				}

			    }
			    if( tokens[i].equalsIgnoreCase( "autospin" ) ) {
				i++;
				Set_autospin( tokens[i] );

			    }
			    if( tokens[i].equalsIgnoreCase( "padded" ) ) {
				i++;
				if( tokens[i].equalsIgnoreCase( "true" ) ) {
				    padded = true;
				} else {
				    padded = false;
				}

			    }
			    if( tokens[i].equalsIgnoreCase( "range" ) ) {
				i++;
				rangeStartX = Float.valueOf( tokens[i] ).floatValue( );

				i++;
				rangeEndX = Float.valueOf( tokens[i] ).floatValue( );

				i++;
				rangeStartY = Float.valueOf( tokens[i] ).floatValue( );

				i++;
				rangeEndY = Float.valueOf( tokens[i] ).floatValue( );
			    }
			    if( tokens[i].equalsIgnoreCase( "frameSize" ) ) {
				i++;
				frameWidth = Integer.valueOf( tokens[i] ).intValue( );
				i++;
				frameHeight = Integer.valueOf( tokens[i] ).intValue( );
			    }

			} catch( NumberFormatException te ) {
			}

		    }
		}
	    }
	    // HotSpot blocks are matched at the top level, outside the ImageNavigator loop;
	    // hotspotIndex starts at -1, so the first block lands in slot 0.
	    if( tokens[i].equalsIgnoreCase( "HotSpot" ) ) {
		hotspotIndex++;
		ahotspots[hotspotIndex] = new HotSpot( );
		hotspotsFound = true;
					
		
		while( !tokens[i + 1].equalsIgnoreCase( "/HotSpot" ) ) {

		    i++;
		    if( tokens[i].equalsIgnoreCase( "Position" ) ) {
			// Four numbers in order: posX, posY, posZ and posW.
			ahotspots[hotspotIndex].posX = Float.valueOf( tokens[i + 1] ).floatValue( );
			ahotspots[hotspotIndex].posY = Float.valueOf( tokens[i + 2] ).floatValue( );

			ahotspots[hotspotIndex].posZ = Float.valueOf( tokens[i + 3] ).floatValue( );
			ahotspots[hotspotIndex].posW = Float.valueOf( tokens[i + 4] ).floatValue( );
			i = i + 4;
		    }

		    if( tokens[i].equalsIgnoreCase( "Frame" ) ) {
			ahotspots[hotspotIndex].frameIndex = Integer.parseInt( tokens[i + 1].trim( ) );
			i++;
		    }
		    if( tokens[i].equalsIgnoreCase( "zorder" ) ) {
			ahotspots[hotspotIndex].zOrder = Integer.parseInt( tokens[i + 1].trim( ) );
			i++;
		    }
		    // entryPointObj replaces the hotspot's EntryPoint with a new one built from a frame
		    // and four region values; entryPointPano and entryPoint2D set fields on whatever
		    // entryPoint the hotspot already has.
		    if( tokens[i].equalsIgnoreCase( "entryPointObj" ) ) {
	
			int frameIndex;
			float dim[] = new float[4];
			i++;
			frameIndex = Integer.valueOf( tokens[i] ).intValue( );
			i++;
			dim[0] = Float.valueOf( tokens[i] ).floatValue( );
			i++;
			dim[1] = Float.valueOf( tokens[i] ).floatValue( );
			i++;
			dim[2] = Float.valueOf( tokens[i] ).floatValue( );
			i++;
			dim[3] = Float.valueOf( tokens[i] ).floatValue( );
			ahotspots[hotspotIndex].entryPoint = new EntryPoint( frameIndex, dim );

		    }
		    if( tokens[i].equalsIgnoreCase( "entryPointPano" ) ) {
			float yaw, pitch, fov;
			try {
			    yaw = Float.valueOf( tokens[i + 1] ).floatValue( );
			    pitch = Float.valueOf( tokens[i + 2] ).floatValue( );
			    fov = Float.valueOf( tokens[i + 3] ).floatValue( );
			    // Degrees to radians, so 90 becomes 1.5707964.
			    ahotspots[hotspotIndex].entryPoint.setYaw( yaw * 3.1415927f / 180.0f );
			    ahotspots[hotspotIndex].entryPoint.setPitch( pitch * 3.1415927f / 180.0f );
			    ahotspots[hotspotIndex].entryPoint.setFov( fov * 3.1415927f / 180.0f );
							

			} catch( NumberFormatException te ) {
			}
			// i skips the three values even when parsing failed.
			i += 3;

		    }
		    if( tokens[i].equalsIgnoreCase( "entryPoint2D" ) ) {
			float minX, maxX, minY, maxY;
			try {
			    minX = Float.valueOf( tokens[i + 1] ).floatValue( );
			    maxX = Float.valueOf( tokens[i + 2] ).floatValue( );
			    minY = Float.valueOf( tokens[i + 3] ).floatValue( );
			    maxY = Float.valueOf( tokens[i + 4] ).floatValue( );

			    ahotspots[hotspotIndex].entryPoint.setRegion( minX, maxX, minY, maxY );

			} catch( NumberFormatException te ) {
			}
			i += 4;
		    }
		    
		    // Words up to /Tip are joined with single spaces and leave a trailing space, so
		    // "<Tip>Go north</Tip>" gives "Go north ".
		    if( tokens[i].equalsIgnoreCase( "Tip" ) ) {
			String Tip;
			Tip = "";
			while( !tokens[i + 1].equalsIgnoreCase( "/Tip" ) ) {
			    i++;
			    Tip = Tip.concat( tokens[i] ).concat( " " );
			}
			ahotspots[hotspotIndex].tip = Tip;
						  
		    }

		    if( tokens[i].equalsIgnoreCase( "exitPoint" ) ) {
			// Three floats and a long, read by a different EntryPoint constructor from the one
			// used for entryPointObj.
			ahotspots[hotspotIndex].exitPoint = new EntryPoint( Float.valueOf( tokens[i + 1] ).floatValue( ), Float.valueOf( tokens[i + 2] ).floatValue( ), Float.valueOf( tokens[i + 3] ).floatValue( ), Long.valueOf( tokens[i + 4] ).longValue( ) );

			i = i + 4;
		    }

		    // XMLSource, URLSource, FrameName, NewWindow, Type and hotspotImage read the next
		    // token without advancing i, so that value token is tested as a key on the next pass.
		    if( tokens[i].equalsIgnoreCase( "XMLSource" ) ) {
			ahotspots[hotspotIndex].xmlSource = tokens[i + 1];
		    }
		    if( tokens[i].equalsIgnoreCase( "URLSource" ) ) {
			ahotspots[hotspotIndex].setSource( new UrlSource( tokens[i + 1] ) );
		    }
		    if( tokens[i].equalsIgnoreCase( "FrameName" ) ) {
			ahotspots[hotspotIndex].target( ).setFrameName( tokens[i + 1] );
		    }
		    if( tokens[i].equalsIgnoreCase( "NewWindow" ) ) {
			if( tokens[i + 1].equalsIgnoreCase( "true" ) ) {
			    ahotspots[hotspotIndex].target( ).setNewWindow( true );
			}
		    }
		    if( tokens[i].equalsIgnoreCase( "Type" ) ) {
			ahotspots[hotspotIndex].type = tokens[i + 1];
		    }
		    if( tokens[i].equalsIgnoreCase( "hotspotImage" ) ) {
			ahotspots[hotspotIndex].iconName = tokens[i + 1];
		    }

		}
	    }
	}
	return ( ahotspots );
    }

    /**
     * Reads the resolved URL line by line and splits each line on delim, keeping every token in
     * document order. A read error ends reading quietly, and an unresolvable URL or a failed open
     * gives an empty array instead of an exception.
     */
    public String[] parseForTokens( String XML, String delim ) {
	String[] returnTokens;
	Vector haveTokens = new Vector( );
	java.net.URL url;

	try {
	    url = resolveURL( XML );
	    if( url == null )
		throw new MalformedURLException( XML );
	    BufferedReader reader = new BufferedReader( new InputStreamReader( url.openStream( ) ) ); //set up reader
	    Vector[] lineVectors;
	    String input;
	    lineVectors = new Vector[20];
		  
	    while( true ) {

		try {
		    input = reader.readLine( );
		    if( ( input == null ) )
			break;

		} catch( java.io.IOException ioe ) {
		    break;
		}

		StringTokenizer st = new StringTokenizer( input, delim );
		while( st.hasMoreElements( ) == true ) {
		    haveTokens.addElement( st.nextToken( ) );

		}
	    }
	    reader.close( );
	} catch( MalformedURLException ex ) {
	    System.out.println( "Cannot Connect to URL" + ex.getMessage( ) );
	} catch( IOException ioe ) {
	    System.out.println( ioe );
	}

	returnTokens = new String[haveTokens.size( )];
	haveTokens.copyInto( returnTokens );

	return ( returnTokens );
    }

    public void playAudio( ) {
	// Without autoplay, the current scene's audioFile loops through play_Audio; with it, all
	// scenes share one thread.
	if( !autoplay ) {
	    play_Audio( );
	} else {

	    // Each clip plays for audioDelay seconds; the default of 20 means 20000 ms. The list then
	    // wraps, so 3 clips play in the order 0, 1, 2, 0. An interrupt during the sleep ends the
	    // loop. Every scene of the tour asks for its audio, and the one tour keeps playing.
	    if( audioThread != null && audioThread.isAlive( ) )
		return;
	    Runnable runner = new Runnable( ) {

		public void run( ) {
		    int index = 0;

		    while( true ) {
			audioFile = ( String )audioList.elementAt( index );

			// In the autoplay loop, clips resolve against the document base, not against webHost.
			audioClip = getAudioClip( getDocumentBase( ), audioFile );
			audioClip.play( );

			try {
			    Thread.sleep( audioDelay * 1000 );
			} catch( InterruptedException e ) {
			    break;

			}
			try {
			    if( audioClip != null ) {
				audioClip.stop( );
				audioClip = null;
			    }

			} catch( Exception e ) {
			}

			// audioCount is fixed when the parameters are loaded, so the loop wraps over the audio
			// found at that time.
			index = ( index + 1 ) % audioCount;
		    }
		}
	    };
	    audioThread = new Thread( runner, "audio" );
	    audioThread.start( );
	}
    }

    /**
     * Plays the current audio file in a loop.
     */
    public void play_Audio( ) {
	// The clip URL is built from webHost by concatenation when it is set, otherwise against the
	// document base; any failure is printed.
	if( audioFile != null ) {
	    stopAudio( );

	    try {

		if( webHost == null ) {
		    audioClip = getAudioClip( getDocumentBase( ), audioFile );
		    audioClip.loop( );
		} else {
		    audioClip = getAudioClip( new URL( new StringBuffer( webHost ).append( audioFile ).toString( ) ) );
		    audioClip.loop( );
				
		}

				
			
	    } catch( Exception e ) {
		e.printStackTrace( );
	    }
	}
    }

    /**
     * Reparses the spot's scene and then rebuilds. frame must already be set, by an earlier build,
     * because the cursor is changed on it before ResetApplet calls findParentFrame.
     */
    public void redoit( HotSpot spot ) {
	frame.setCursor( Frame.WAIT_CURSOR );
	LoadHotspots( spot.xmlSource );
	// The state is copied after LoadHotspots because loadXML replaces redospot; ResetApplet
	// applies it when redoPending is set.
	redospot.viewState = spot.getViewState( );

	ResetApplet( );

	frame.setCursor( Frame.DEFAULT_CURSOR );
    }

    public void setCANDO( boolean value ) {
	CANDO = value;
    }

    public void setCANUNDO( boolean value ) {
	CANUNDO = value;
    }

    public void setEntryPoint( EntryPoint newPoint ) {
	entryPoint = newPoint;
    }

    protected void setViewerType( String newSetting ) {
	viewertype = newSetting;
    }

    public void showAllRadios( ) {
	if( audioList != null ) {
	    for( int i = 0; i < audioList.size( ); i++ ) {
		System.out.println( audioList.elementAt( i ) );
	    }
	}
    }

    public void showAllXmls( ) {
	if( xmlList != null ) {
	    for( int i = 0; i < xmlList.size( ); i++ ) {
		System.out.println( xmlList.elementAt( i ) );
	    }
	}

    }

    public void start( ) {

	// A viewer is built only when none exists, so a start() after stop(), which drops the viewer,
	// rebuilds from the parameters.
	if( viewer == null ) {

	    removeAll( );

	    ClearParameters( ); //clear before get parameter
	    loadParameters( );
	    ResetApplet( );

	}

	if( audioThread == null ) {
	    // A thread with no Runnable ends at once; it only makes audioThread non-null, and
	    // playAudio starts a new thread whenever the held one is no longer alive.
	    audioThread = new Thread( );
	    audioThread.start( );
	}

    }

    public void startAutoPlay( ) {
	// loadParameters puts the start file at index 0, so xmlCount is at least 1 once it has run.
	xmlIndex = ( xmlIndex + 1 ) % xmlCount;
	pendingFile = ( String )xmlList.elementAt( xmlIndex );

	// Set_File sets fileChanged, so updateContent reparses the chosen scene.
	Set_File( pendingFile ); //set the pending file.

	if( viewer != null ) {
	    viewer.triggerFirstLink( );
	}
	updateContent( );
    }

    /**
     * Rebuilds the viewer with the content of the pending file.
     */
    public void updateContent( ) {

	if( viewer != null ) {
	    stopAudio( );
	    viewer.release( );
						
	    remove( viewer );
						
	    viewer = null;
	    System.gc( );  //call garbage collector
						

	}
	findParentFrame( );

	if( fileChanged ) {
	    hotSpots = loadXML( pendingFile );
	    if( fileChanged ) {
		fileChanged = false;
	    }

	}
	if( viewertype.equalsIgnoreCase( "pano" ) ) {

	    viewer =
		new PanoPlayer( getDocumentBase( ),
						getAppletContext( ),
						size( ),
						frame,
						titleText,
						subtitleText,
						altIcon,
						altSplash,
						this,
						versionInfo );

	    add( viewer );
	    viewer.progressBar = progressBar;

	    viewer.setInitialView( panoYaw, panoPitch, 0.0f, panoFov );
	    viewer.setZoom( minFov, false );
	    viewer.loadScene( fImageName, panoType - 90, vFovMin, vFovMax, hFovMin, hFovMax, pitchMin, pitchMax, yawMin, yawMax, autoSpin, true, showSplash );
	    // Pano scenes get audioDelay as their delay, in milliseconds (20 seconds gives 20000).
	    viewer.setAutoDelay( audioDelay * 1000 );

	    if( redoPending == true ) {
		panoYaw = redospot.getViewState( ).getYaw( );
		panoPitch = redospot.getViewState( ).getPitch( );
		panoFov = redospot.getViewState( ).getFov( );
		viewer.refresh( );
		redoPending = false;
	    }

	    if( ( entryPoint != null ) && ( entryPoint.active == true ) ) {
		if( entryPoint.active == true ) {
		    viewer.applyFov( entryPoint.getFov( ) );
		    viewer.setAngles( entryPoint.getAngles( ) );
		    viewer.refresh( );
		    entryPoint = null;
		}
	    } else {
		float angles[] = { panoYaw, panoPitch, 0.0f };
		viewer.applyFov( panoFov );
		viewer.setAngles( angles );
		viewer.refresh( );
	    }

	} else if( viewertype.equalsIgnoreCase( "OBJ" ) ) {
	    viewer =
		new ImageZoomPanel( getDocumentBase( ), getAppletContext( ), toolbarMode, size( ),
							frame, fixedSize, titleText, subtitleText, altIcon,
							altSplash, this, versionInfo );
	    add( viewer );
	    viewer.progressBar = progressBar;

	    viewer.loadImage( fImageName,
							  quantizeColumns,
							  quantizeRows,
							  rangeStartY,
							  rangeEndY,
							  rangeStartX,
							  rangeEndX,
							  frameWidth,
							  frameHeight,
							  reverse,
							  padded,
							  autoSpin,
							  true,
							  showSplash );
	    viewer.moveToRegion( initialFrame, initialMinX, initialMaxX, initialMinY, initialMaxY, true );

	    if( redoPending == true ) {
		float dim[] = redospot.getViewState( ).getRect( );
		viewer.moveToRegion( redospot.getViewState( ).getFrame( ),
				     dim[0], dim[1], dim[2],
				     dim[3], false );
		viewer.refresh( );
		redoPending = false;
	    }
	    if( entryPoint != null ) {
		if( entryPoint.active == true ) {
		    float bounds[];
					
		    bounds = entryPoint.getRect( );

		    viewer.moveToRegion( entryPoint.getFrame( ),
					 bounds[0],
					 bounds[1],
					 bounds[2],
					 bounds[3],
					 false );
		    viewer.setRotation( 0.0f );

		} else {
			
		}
				  
		entryPoint = null;
	    } else {
		entryPoint = null;
	    }
	    viewer.refresh( );
	    // A single-frame object gets the same 5-second delay as a still image; a multi-frame one
	    // gets audioDelay.
	    if( viewer.singleFrame )
	    {
		viewer.setAutoDelay( 5000 );// loading the next image in 5 seconds 
	    } else {
		viewer.setAutoDelay( audioDelay * 1000 );

	    }

	} else if( viewertype.equalsIgnoreCase( "J2D" ) ) {
	    viewer =
		new ZoomViewer( getDocumentBase( ),
						getAppletContext( ),
						size( ),
						frame,
						fixedSize,
						titleText,
						subtitleText,
						altIcon,
						altSplash,
						this,
						versionInfo );
		
	    add( viewer );
	    viewer.progressBar = progressBar;
	    viewer.setAutoDelay( 5000 );// loading the next image in 5 seconds 
	    viewer.setImage( fImageName, true, showSplash );
	    viewer.setInitialView( initialMinX, initialMaxX, initialMinY, initialMaxY );

	    if( redoPending == true ) {
		float dim[] = redospot.getViewState( ).getRect( );
		viewer.applyBounds( dim[0], dim[1], dim[2], dim[3] );
		viewer.smoothing = false;
		viewer.repaintNeeded = true;
		viewer.refresh( );
		redoPending = false;
	    } else if( entryPoint != null ) {
		if( entryPoint.active == true ) {
		    float dim[] = entryPoint.getRect( );
		    viewer.applyBounds( dim[0], dim[1],
							dim[2], dim[3] );
		    viewer.smoothing = false;
		    viewer.repaintNeeded = true;
		} else {
		}
		entryPoint = null;
	    } else {
		entryPoint = null;
	    }
	}
	viewer.autoplay = autoplay;

	Set_Font( fontSpec );
	if( hotspotsFound == true ) {
	    viewer.activateHotspots( );
	}

	// progressBar is left as it is here; only ResetApplet turns it off.
	showSplash = false;
	viewer.finishLoad( );
	if( redolist != null ) {
	    if( redolist.forwardCommands.size( ) > 0 ) {
		viewer.panel.setButtonState( ControlPanel.FORWARD,
									 ControlPanel.ON );

	    }
	    if( redolist.backwardCommands.size( ) > 0 ) {
		viewer.panel.setButtonState( ControlPanel.BACK,
									 ControlPanel.ON );
	    }
	}
    }

    /**
     * Stops the audio, releases the viewer and ends the audio thread.
     */
    public void stop( ) {

	stopAudio( );

	if( viewer != null ) {
	    viewer.release( );
	    viewer = null;
	}
	// Components are kept only when both ViewFlags.keepAlive and ViewFlags.keepCache are set.
	if( ViewFlags.keepAlive == false || ViewFlags.keepCache == false ) {
	    try {
		removeAll( );
	    } catch( Exception e ) {
	    }
	}

	frame = null;
	// the other audio thread
	if( audioThread != null ) {
	    // Ends either the autoplay loop thread or the placeholder thread created by start().
	    audioThread.stop( );
	    audioThread = null;
	}

    }

    public void stopAudio( ) {
	// Only the clip held in audioClip is stopped; a running autoplay thread keeps going and starts
	// its next clip after its sleep.
	if( audioClip != null ) {
	    audioClip.stop( );
	    audioClip = null;
	}
    }

    public void updateButtons( ) {
	// Needs a viewer with a panel; it runs after each redo step to match the buttons to CANUNDO
	// and CANDO.
	if( CANUNDO ) {
	    viewer.panel.enableButton( ControlPanel.BACK );
	} else {
	    viewer.panel.disableButton( ControlPanel.BACK );
	}
	if( CANDO ) {
	    viewer.panel.enableButton( ControlPanel.FORWARD );
	} else {
	    viewer.panel.disableButton( ControlPanel.FORWARD );
	}
    }

}
