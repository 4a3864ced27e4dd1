package app.zoom.viewer.core.version;

import java.awt.Image;
import java.io.InputStream;
import java.util.Properties;

/** The viewer's settings, read from version.properties beside this class.
  */
public class VersionInfo {
  /** The splash picture, once verify has seen it loaded. */
  public static Image splash = null;

  /** "false" prints no tag after the build number. */
  public String debugTag = "false";
  /** Name of the splash picture resource. */
  public String splashName = "splash.gif";
  /** Page the help button opens. */
  public String supportUrl = null;
  /** Height of the toolbar strip at the bottom of every viewer. */
  public int controlBarHeight = 24;

  public VersionInfo() {
    load();
  }

  public void load() {
    Properties p = new Properties();
    try (InputStream in = VersionInfo.class.getResourceAsStream("version.properties")) {
      if (in != null)
        p.load(in);
    } catch (Exception e) {
    }
    debugTag = p.getProperty("debugTag", debugTag);
    splashName = p.getProperty("date", splashName);
    supportUrl = p.getProperty("supportUrl", supportUrl);
    controlBarHeight = Integer.parseInt(p.getProperty("controlBarHeight", "" + controlBarHeight));
  }

  /** Keeps the splash picture for the viewers when it loaded whole; returns whether it did.
    */
  public static boolean verify(Image image) {
    splash = (image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0) ? image : null;
    return splash != null;
  }
}
