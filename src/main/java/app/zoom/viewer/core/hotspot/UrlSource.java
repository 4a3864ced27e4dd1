package app.zoom.viewer.core.hotspot;

import java.net.URL;

/** The page a hotspot opens: its address, the frame it opens in and whether it opens a new window.
  */
public class UrlSource {
  /** The address as the scene file gives it. */
  public String spec;
  /** The address resolved against the page, set when the hotspot is added to a viewer. */
  public URL url;
  private String frameName = null;
  private boolean newWindow = false;

  public UrlSource(String spec) {
    this.spec = spec;
  }

  public URL getUrl() {
    return url;
  }

  public void setFrameName(String frameName) {
    this.frameName = frameName;
  }

  public String getFrameName() {
    return frameName;
  }

  public void setNewWindow(boolean newWindow) {
    this.newWindow = newWindow;
  }

  public boolean isNewWindow() {
    return newWindow;
  }
}
