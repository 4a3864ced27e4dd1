package unnamed;

import java.io.InputStream;

/**
 * Drawing flags of the viewers, and the resources that ship with the applet.
 */
public final class ViewFlags {
	/** Keep the applet's components when it stops (with keepCache). */
	public static final boolean keepAlive = false;
	public static final boolean keepCache = false;
	/** Low quality drawing: a drag ends when the pointer leaves the viewer. */
	public static final boolean lowQuality = false;
	/** The whole picture is drawn, not only the part in view. */
	public static final boolean fullImage = false;
	/** Only the part of the picture in view is drawn, through an off-screen buffer. */
	public static final boolean cropToView = false;

	/**
	 * Opens a resource that ships beside this class.
	 */
	public static InputStream openStream( String name ) {
		return ViewFlags.class.getResourceAsStream( name );
	}
}
