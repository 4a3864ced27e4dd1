package app.zoom.control;

import app.zoom.viewer.core.version.VersionInfo;
import java.applet.AppletContext;
import java.awt.Component;

/** Tells the user, on the host's status line, what a zoom request did.
  */
public class ZoomController {
  public static final String MAX_ZOOM_MESSAGE = "The picture is shown at full size and cannot be magnified further.";

  private AppletContext context;
  /** True when the viewer stops zooming in at 1:1. */
  private boolean limited;

  public ZoomController(Component viewer, AppletContext context, boolean limited, VersionInfo settings) {
    this.context = context;
    this.limited = limited;
  }

  /** The view was already at 1:1, so a zoom-in could not magnify further. */
  public void notifyMaxZoom() {
    if (limited && context != null)
      context.showStatus(MAX_ZOOM_MESSAGE);
  }

  /** New picture data arrived: the status line is cleared. */
  public void onDataReady() {
    if (context != null)
      context.showStatus("");
  }
}
