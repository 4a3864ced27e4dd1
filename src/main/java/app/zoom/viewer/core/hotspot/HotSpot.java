package app.zoom.viewer.core.hotspot;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/** A hotspot of a scene, as the scene file gives it and as a viewer shows it. The same class is the
  * spot that keeps the view of a scene for the history.
  */
public class HotSpot {
  /** Position: left, top, right and bottom, from 0 to 1 across the picture or panorama. */
  public float posX, posY, posZ, posW;
  public int zOrder;
  /** The object frame the hotspot stands on, counting from 1; 0 is every frame. */
  public int frameIndex;
  public String xmlSource, tip, type, iconName, imageFile;
  public EntryPoint exitPoint, entryPoint;
  /** The view saved when a scene is left through a hotspot. */
  public EntryPoint viewState = new EntryPoint(0, new float[] {0.0f, 1.0f, 0.0f, 1.0f});

  public boolean visible, hovered;
  /** The scene target of a hotspot with an XMLSource, null for others. */
  public EntryPoint target;
  public Image icon;
  private UrlSource link;

  public HotSpot() {
    entryPoint = new EntryPoint(0, new float[] {0.0f, 1.0f, 0.0f, 1.0f});
    entryPoint.active = false;
  }

  /** The page link; made empty on first use so the scene file may name its frame and window. */
  public UrlSource target() {
    if (link == null)
      link = new UrlSource(null);
    return link;
  }

  public void setSource(UrlSource source) {
    link = source;
  }

  /** The page link, or null when the hotspot opens no page. */
  public UrlSource getLink() {
    return (link != null && link.getUrl() != null) ? link : null;
  }

  public EntryPoint getTarget() {
    return target;
  }

  public EntryPoint getViewState() {
    return viewState;
  }

  /** A viewer frame of 0 has no frames, so every hotspot stands on it. */
  private boolean onFrame(int frame) {
    return frameIndex == 0 || frame == 0 || frameIndex == frame;
  }

  /** Hit test in picture coordinates (0 to 1). */
  public boolean contains(float relX, float relY, Rectangle imageRect, int mouseX, int mouseY) {
    return relX >= posX && relX <= posZ && relY >= posY && relY <= posW;
  }

  /** Hit test against the hotspot's rectangle on the screen. */
  public boolean contains(int mouseX, int mouseY, int x, int y, int w, int h) {
    return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
  }

  /** Draws the hotspot on a picture shown in image, clipped to visible, when it stands on frame;
    * the tip goes to the status line while the pointer (relX, relY) is over it.
    */
  public void draw(int frame, float relX, float relY, AppletContext context, Graphics g, Rectangle visible, Rectangle image, Rectangle view) {
    if (!onFrame(frame))
      return;
    Graphics clip = g.create();
    clip.clipRect(visible.x, visible.y, visible.width, visible.height);
    draw(image.x + Math.round(posX * image.width), image.y + Math.round(posY * image.height),
      Math.round((posZ - posX) * image.width), Math.round((posW - posY) * image.height), clip);
    clip.dispose();
    if (tip != null && context != null && contains(relX, relY, image, 0, 0))
      context.showStatus(tip);
  }

  /** Draws the hotspot's icon and outline in the screen rectangle. */
  public void draw(int x, int y, int w, int h, Graphics g) {
    if (icon != null)
      g.drawImage(icon, x + (w - icon.getWidth(null)) / 2, y + (h - icon.getHeight(null)) / 2, null);
    g.setColor(hovered ? Color.red : Color.yellow);
    g.drawRect(x, y, w, h);
  }

  /** Draws the tip beside the pointer while the hotspot is hovered on frame. */
  public void drawLabel(int frame, int w, int h, int mouseX, int mouseY, int x, int y, Graphics g) {
    if (onFrame(frame))
      drawLabel(w, h, mouseX, mouseY, x, y, 0, 0, g);
  }

  /** Draws the tip beside the pointer while the hotspot is hovered, inside a w x h view. */
  public void drawLabel(int w, int h, int mouseX, int mouseY, int x, int y, int bw, int bh, Graphics g) {
    if (!hovered || tip == null)
      return;
    FontMetrics fm = g.getFontMetrics();
    int tw = fm.stringWidth(tip) + 6, th = fm.getHeight() + 4;
    int lx = Math.max(0, Math.min(mouseX + 12, w - tw));
    int ly = Math.max(0, Math.min(mouseY + 12, h - th));
    g.setColor(new Color(255, 255, 225));
    g.fillRect(lx, ly, tw, th);
    g.setColor(Color.black);
    g.drawRect(lx, ly, tw - 1, th - 1);
    g.drawString(tip, lx + 3, ly + 2 + fm.getAscent());
  }
}
