package app.zoom.view;

import app.zoom.ui.ControlPanel;
import app.zoom.viewer.core.hotspot.EntryPoint;
import app.zoom.viewer.core.hotspot.HotSpot;
import app.zoom.viewer.core.hotspot.UrlSource;
import app.zoom.viewer.core.player.Player;
import app.zoom.viewer.core.redo.RedoCommand;
import app.zoom.viewer.core.version.VersionInfo;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.StringTokenizer;
import unnamed.vtjpeg;

/** Base of the three viewers. The applet builds a viewer, sets it up and calls finishLoad(), which
  * starts the viewer's loop: once the viewer is displayable it runs initView() (the toolbar), then
  * animationStep() on every turn until release(). The calls that only one kind of viewer answers
  * do nothing here.
  */
public abstract class BaseViewer extends Panel implements Runnable {
  /** Page the toolbar's info button opens. */
  public static String vendorUrl = "http://www.viewer-vendor.example/";
  /** Shown in place of the picture by a viewer that has none. */
  public static String loadingMessage = "Loading the image...";
  public static String loadingDetail = "No picture is set for this scene.";

  public HotSpot[] hotspots;
  public int hotspotCount = 20;
  public boolean progressBar, autoplay, smoothing, repaintNeeded;
  /** True for an object whose picture holds one frame. */
  public boolean singleFrame;
  /** The toolbar at the bottom of the viewer. */
  public ControlPanel panel;

  /** The scene's audio plays once its first full frame is drawn. */
  protected boolean audioPending;
  protected boolean dragging;
  /** The splash is drawn before the first frame. */
  protected boolean drawOnInit;
  /** Window whose cursor shows the mode. */
  protected Frame frame;
  protected int mode;
  protected URL documentBase;
  /** True while the viewer does not spin by itself. */
  protected boolean interacting;
  /** Spin speed of an object or panorama; 0 does not spin. */
  protected float speed;

  // One viewer's own state: the object viewer's,
  protected String sourceName;
  protected boolean tracking, popupConsumed, moving;
  /** 0 asks the object viewer for a new layout. */
  protected int tilesPerRow;
  // the panorama's,
  protected String pageTitle;
  protected boolean hotspotHover, popupFlag;
  // and the zoom viewer's.
  protected boolean needsFit = true;
  protected boolean overLink, popupTriggered, pressed;

  private volatile boolean running;
  private boolean started;
  private int autoDelay;
  private long autoStart;

  /** Draws when needed; returns true when it drew. */
  protected abstract boolean animationStep();

  /** Builds the toolbar and takes the focus, once the viewer is displayable. */
  protected abstract void initView();

  /** Frees what the viewer holds. */
  protected abstract void dispose();

  public abstract void zoomIn();

  public abstract void zoomOut();

  public abstract void resetView();

  public abstract void showHotspots();

  public abstract void hideHotspots();

  /** Runs the first hotspot that leads to a scene. */
  public abstract void triggerFirstLink();

  public abstract void openHelpPage();

  public abstract void openVendorPage();

  /** The last step of every build: the scene's audio waits for its first frame, and the loop starts.
    */
  public void finishLoad() {
    audioPending = true;
    autoStart = System.currentTimeMillis();
    if (isDisplayable())
      startView();
    running = true;
    new Thread(this, "viewer").start();
  }

  public void run() {
    while (running) {
      try {
        if (!started) {
          if (isDisplayable())
            startView();
          else
            Thread.sleep(50);
          continue;
        }
        Thread.sleep(animationStep() ? 5 : 20);
      } catch (Exception e) {
        if (running)
          e.printStackTrace();
      }
    }
  }

  private synchronized void startView() {
    if (!started) {
      initView();
      started = true;
    }
  }

  /** Stops the loop and frees the viewer. */
  public void release() {
    running = false;
    dispose();
  }

  /** Puts the toolbar in the strip at the bottom. */
  protected void placePanel() {
    add(panel);
    panel.validate();
    panel.setMode(mode);
  }

  public void setMode(int mode) {
    this.mode = mode;
    if (frame != null)
      frame.setCursor(Cursor.getPredefinedCursor(mode == 2 ? Cursor.MOVE_CURSOR : mode == 3 ? Cursor.W_RESIZE_CURSOR : Cursor.CROSSHAIR_CURSOR));
    if (panel != null)
      panel.setMode(mode);
  }

  /** Sets the spin speed. */
  protected void setSpinSpeed(float speed) {
    this.speed = speed;
  }

  /** Sets the spin speed; 0 keeps the view where it was entered. */
  public void setRotation(float speed) {
    setSpinSpeed(speed);
  }

  /** The autoplay tour moves on after ms milliseconds. */
  public void setAutoDelay(int ms) {
    autoDelay = ms;
    autoStart = System.currentTimeMillis();
  }

  /** True once the autoplay delay has passed. */
  protected boolean canAutoPlay() {
    return autoDelay > 0 && System.currentTimeMillis() - autoStart >= autoDelay;
  }

  /** Stops the autoplay timer, so the tour moves on once. */
  protected void pauseAutoPlay() {
    autoDelay = 0;
  }

  public void refresh() {
    repaintNeeded = true;
  }

  /** The scene has hotspots: the toolbar's hotspot button is enabled. */
  public void activateHotspots() {
    if (panel != null)
      panel.enableButton(ControlPanel.HOTSPOTS);
  }

  public void showInfo() {
    openVendorPage();
  }

  /** Sets the font of the tips from a spec such as "Arial Black, Font.BOLD, 12"; null keeps it. */
  public void setFont(String spec) {
    if (spec == null)
      return;
    StringTokenizer st = new StringTokenizer(spec, ",");
    String name = st.nextToken().trim();
    int style = Font.PLAIN, size = 12;
    try {
      String s = st.nextToken();
      style = (s.indexOf("BOLD") >= 0 ? Font.BOLD : 0) | (s.indexOf("ITALIC") >= 0 ? Font.ITALIC : 0);
      size = Integer.parseInt(st.nextToken().trim());
    } catch (Exception e) {
    }
    setFont(new Font(name, style, size));
  }

  /** Builds the viewer's hotspot at index from the values of the scene file. */
  public void addHotspot(int index, String webHost, float posX, float posY, float posZ, float posW, int zOrder, UrlSource link, String xmlSource, String tip, String type, String iconName, int frameIndex, EntryPoint exitPoint, EntryPoint entryPoint, boolean visible) {
    HotSpot h = new HotSpot();
    h.posX = posX;
    h.posY = posY;
    h.posZ = posZ;
    h.posW = posW;
    h.zOrder = zOrder;
    h.xmlSource = xmlSource;
    h.tip = tip;
    h.type = type;
    h.iconName = iconName;
    h.frameIndex = frameIndex;
    h.exitPoint = exitPoint;
    h.entryPoint = entryPoint;
    h.visible = visible;
    if (xmlSource != null)
      h.target = (exitPoint != null) ? exitPoint : entryPoint;
    if (link != null && link.spec != null) {
      link.url = resolve(webHost, link.spec);
      h.setSource(link);
    }
    URL icon = (iconName == null) ? null : resolve(webHost, iconName);
    if (icon != null) {
      h.icon = getToolkit().getImage(icon);
      trackImage(h.icon, this);
    }
    hotspots[index] = h;
  }

  private URL resolve(String webHost, String name) {
    try {
      return (webHost == null) ? new URL(documentBase, name) : new URL(webHost + name);
    } catch (Exception e) {
      return null;
    }
  }

  /** Runs a hotspot that leads to a scene: the scene left behind goes into the history, and the
    * applet shows the new scene at the hotspot's entry point.
    */
  public void openHotspot(Player player, HotSpot h) {
    vtjpeg applet = (vtjpeg) player;
    applet.execute(new RedoCommand(applet, applet.getRedospot()));
    applet.setCANUNDO(applet.getRedolist().hasBackward());
    applet.setCANDO(applet.getRedolist().hasForward());
    applet.setEntryPoint(h.entryPoint);
    applet.Set_File(h.xmlSource);
    applet.ResetApplet();
    applet.updateButtons();
  }

  /** Turns the view to the target's angles over its time, the short way round. */
  public void panTo(EntryPoint target) {
    float[] from = getAngles(), to = target.getAngles();
    int steps = (int) Math.max(1, target.time / 40);
    for (int i = 1; i <= steps; i++) {
      float[] angles = new float[3];
      for (int k = 0; k < 2; k++) {
        double d = to[k] - from[k];
        d -= 2 * Math.PI * Math.round(d / (2 * Math.PI));
        angles[k] = (float) (from[k] + d * i / steps);
      }
      setAngles(angles);
      repaintNeeded = true;
      animationStep();
      try {
        Thread.sleep(target.time / steps);
      } catch (InterruptedException e) {
        break;
      }
    }
  }

  /** Draws the splash over the viewer. */
  protected void drawBackground(Graphics g) {
    Dimension d = getSize();
    g.setColor(Color.white);
    g.fillRect(0, 0, d.width, d.height);
    Image splash = VersionInfo.splash;
    if (splash != null)
      g.drawImage(splash, (d.width - splash.getWidth(null)) / 2, (d.height - splash.getHeight(null)) / 2, null);
  }

  /** Draws the loading message and the progress bar while the picture loads. */
  protected void drawDeferred(Graphics g) {
    Dimension d = getSize();
    FontMetrics fm = g.getFontMetrics();
    g.setColor(Color.white);
    g.fillRect(0, 0, d.width, d.height);
    g.setColor(Color.black);
    g.drawString(loadingMessage, (d.width - fm.stringWidth(loadingMessage)) / 2, d.height / 2);
    g.drawRect(d.width / 4, d.height / 2 + fm.getHeight(), d.width / 2, 10);
  }

  public static boolean isLoaded(Image image, Component c) {
    return (c.checkImage(image, c) & ImageObserver.ALLBITS) != 0;
  }

  /** Loads the image and waits until it is in. */
  public static void trackImage(Image image, Component c) {
    if (image == null)
      return;
    MediaTracker tracker = new MediaTracker(c);
    tracker.addImage(image, 0);
    try {
      tracker.waitForID(0);
    } catch (InterruptedException e) {
    }
  }

  public float[] getAngles() {
    return new float[3];
  }

  public void setInitialView(float a, float b, float c, float d) {
  }

  public void setZoom(float min, boolean apply) {
  }

  public void loadScene(String name, int projection, float minPitch, float maxPitch, float minYaw, float maxYaw, float minTilt, float maxTilt, float minHeading, float maxHeading, float spinSpeed, boolean hotspots, boolean showSplash) {
  }

  public void applyFov(float fov) {
  }

  public void setAngles(float[] values) {
  }

  public void loadImage(String url, int columns, int rows, float startAngle, float endAngle, float startRange, float endRange, int width, int height, boolean reverse, boolean tiled, float spinSpeed, boolean inspect, boolean initialDraw) {
  }

  /** Shows the frame (counting from 0) and region; false shows it once and keeps the target view. */
  public void moveToRegion(int frame, float minX, float maxX, float minY, float maxY, boolean immediate) {
  }

  public void setImage(String imageName, boolean hotspots, boolean splash) {
  }

  public void applyBounds(float minX, float maxX, float minY, float maxY) {
  }
}
