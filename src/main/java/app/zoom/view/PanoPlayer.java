/*
 * Displays an interactive panorama by texture-mapping a mesh in software. loadScene builds
 * meshTable for one of three layouts (angles on a sphere, a tan-of-pitch cylinder or six stacked
 * cube faces) and starts an asynchronous image load. render polls that load, copies the image into
 * pixels and calls updateMesh, which rotates every vertex by yaw, pitch and roll, projects it, and
 * hands each visible quad to fillPolygon and fillSpan to fill renderBuffer. After construction,
 * pitch, yaw, roll and fov change only through setAngles and applyFov, which clamp them to the
 * scene ranges using the half sizes set when render first allocates renderBuffer. animationStep
 * drives the automatic sweep or drag panning and zooming from flags the mouse handlers set, and
 * hotspots are placed by converting their scene corners through unprojectRange and toScreen.
 */
package app.zoom.view;

import app.zoom.image.ImageResource;
import app.zoom.viewer.core.hotspot.HotSpot;
import app.zoom.event.ZoomListener;
import app.zoom.ui.ControlPanel;
import app.zoom.viewer.core.version.VersionInfo;
import app.zoom.viewer.core.player.Player;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;
import unnamed.ViewFlags;

public class PanoPlayer extends BaseViewer implements ZoomListener {
  /**
   * Chooses in fillSpan between blending two-by-two texels and taking the nearest texel.
   */
  boolean bilinear = true;
  /**
   * Replaced in the constructor by the support URL from versionInfo; being static, the value is
   * shared by every instance and the last constructor to run sets it.
   */
  private static String serviceUrl = "http://www.viewersite.example/zoom/customerService/viewers_landing.html";

  private Player controller = null;

  public final static int defaultSize = 200;

  /**
   * The mode decides what a click or a held drag does: mouseUp and animationStep zoom out in
   * MODE_ZOOM_OUT, zoom in in MODE_ZOOM_IN, and do neither in MODE_AUTO.
   */
  public final static int MODE_ZOOM_OUT = 0;
  public final static int MODE_ZOOM_IN = 1;
  public final static int MODE_AUTO = 2;

  public final static float MAX_FOV = 10.0F;

  private final static float HALF_PI = (float) (Math.PI / 2.0);
  private final static float PI_FLOAT = (float) Math.PI;
  private final static float TWO_PI = (float) (2 * Math.PI);

  private final static int FLAG_MASK = 63;

  private final static float EPSILON = 0.0001F;

  private final static int STATE_IDLE = 0;
  private final static int STATE_PAN = 1;
  private final static int STATE_ZOOM = 2;
  private final static int STATE_ROTATE = 3;
  private final static int STATE_AUTO = 4;

  /**
   * Set once by setError; while it is non-null, render draws only this message and animationStep
   * stops moving the view.
   */
  private String loadError;
  private String loadErrorDetail;

  private String pageUrl = null;

  private AppletContext appletContext;

  /**
   * Cleared by the first paint that draws the background when drawOnInit is set; while it stays
   * true, paint may draw the deferred display instead.
   */
  private boolean pendingInit = true;

  private String imageUrl = null;
  private Image image = null;
  /**
   * True from the start of an asynchronous load until render sees the MediaTracker report
   * completion or an error.
   */
  private boolean imageLoading;
  private MediaTracker mediaTracker;

  /**
   * 0 maps yaw and pitch straight to the texture, 1 uses tan of pitch on a cylinder, 2 uses six
   * cube faces stacked vertically; loadScene turns any other value into 0.
   */
  private int projection;
  /**
   * minYaw and maxYaw closer than 0.001 mean a full turn everywhere in the class; otherwise yaw is
   * confined to the range.
   */
  private float minFov, minPitch, maxPitch, minYaw, maxYaw, minTilt, maxTilt;
  private float minHeading, maxHeading;
  private int imageWidth = 0;
  private int imageHeight = 0;
  /**
   * Texture as packed ARGB ints, row-major with imageWidth entries per row; allocated by
   * loadPixels and set back to null whenever a new image is requested.
   */
  private int pixels[];

  private float initialYaw = 0.0F;
  private float initialPitch = 0.0F;
  private float initialRoll;
  private float initialFov = 0.5F;
  private float initialSpinSpeed = 0.0F;

  private Image backBuffer = null;
  /**
   * Off-screen target of the rasteriser, created on the first render at viewRect's size; only
   * dispose sets it back to null.
   */
  private ImageResource renderBuffer = null;
  /**
   * Area of the component used for the panorama; ensureImageLoaded sets it to the full width and
   * the height less the control bar.
   */
  private Rectangle viewRect = null;
  private boolean unusedState;

  private Thread animator = null;
  private int frameCount;
  private boolean unusedFlag = false;

  private boolean hotspotsVisible;

  /**
   * prevMouse stays at the press position during a drag, because neither mouseDrag nor
   * processMouseMotionEvent updates it; nudge turns the offset from it into a pan rate.
   */
  private int pressX, pressY, prevMouseX, prevMouseY, mouseX, mouseY;

  /**
   * Angles are in radians. cosPitch and sinPitch are refreshed only by setAngles for toScreen and
   * screenToScene; updateMesh computes its own.
   */
  private float pitch, cosPitch, sinPitch, yaw, roll, fov;
  /**
   * Zero until render first allocates renderBuffer; applyFov, setAngles and the projection helpers
   * divide by or scale with these.
   */
  private float halfWidth, halfHeight, viewWidth, viewHeight;

  /**
   * Edge state for fillPolygon, indexed 0 for screen x, 1 for texel u and 2 for texel v; the step
   * arrays hold the change per scanline.
   */
  private float[] leftEdge, rightEdge, leftStep, rightStep;
  /**
   * Per-span texel position and per-pixel step for fillSpan; only entries 1 and 2 are used.
   */
  private float[] rowCoords, rowSteps;

  private int meshRows, meshCols;
  /**
   * Per vertex: slots 0 to 2 hold the 3D point, 3 and 4 the texture position in 0..1, and 5 to 7
   * the rotated and projected point that updateMesh rewrites every frame.
   */
  private float meshTable[][][];

  /**
   * Reused scratch quad; each vertex holds screen x, screen y, texture u and texture v.
   */
  private Polygon polygon;

  long frameDelay = 50;
  boolean sweepReverse = false;
  /**
   * Yaw change per animation tick, set by computeSweepStep; sweepReverse picks its sign.
   */
  float sweepStep;
  private VersionInfo versionInfo;

  public PanoPlayer(URL documentBase, AppletContext appletContext,
    Dimension d, Frame frame, String landingUrl, String sceneTitle, String pageUrl, String pageTitle, Player controller, VersionInfo info) {
    this.controller = controller;
    this.documentBase = documentBase;
    this.appletContext = appletContext;
    this.pageUrl = pageUrl;
    this.pageTitle = pageTitle;
    this.setLayout(null);
    hotspots = new HotSpot[hotspotCount];
    this.frame = frame;
    this.versionInfo = info;

    // Version data is loaded first because its support URL is read on the next line and its
    // controlBarHeight later sizes viewRect.
    versionInfo.load();
    serviceUrl = versionInfo.supportUrl;
    setMode(PanoPlayer.MODE_AUTO);

    this.reshape(0, 0, d.width, d.height);

    dragging = false;

    // Start the mouse coordinates at an out-of-range value.

    pressY = -1000;
    pressX = -1000;
    mouseY = -1000;
    mouseX = -1000;
    prevMouseY = -1000;
    prevMouseX = -1000;

    hotspotsVisible = false;

    leftEdge = new float[3];
    rightEdge = new float[3];
    leftStep = new float[3];
    rightStep = new float[3];
    rowCoords = new float[3];
    rowSteps = new float[3];

    polygon = new Polygon();

    pitch = 0.0F;
    // Starting view until loadScene and resetView replace it; minYaw equal to maxYaw makes the
    // panorama a full turn until loadScene sets real ranges.
    yaw = PI_FLOAT;
    roll = 0.0F;
    fov = 0.87266463F;

    minPitch = -HALF_PI;
    maxPitch = HALF_PI;
    minYaw = 0.0F;
    maxYaw = 0.0F;
    minFov = 0.17453294F;
  }

  /**
   * Projects a yaw x and pitch y to view pixels, the forward counterpart of screenToScene. It
   * reads the cosPitch and sinPitch cached by setAngles.
   */
  private void toScreen(float x, float y, int screen[]) {
    float v, u, dX, tanMax, tanV, tanU, halfFov = fov * 0.5F,
      halfFovX = halfFov * halfWidth / halfHeight;

    // dX is yaw relative to the view centre; the next lines rotate the direction by the cached
    // pitch and divide by depth, giving v and then u in -1..1 across the view.
    dX = x - yaw;
    tanMax = (float) Math.tan(halfFov);
    tanV = (float) Math.tan(y);
    tanU = (float) Math.tan(dX);
    float cosdX = (float) Math.cos(dX);

    v = (tanV * cosPitch - sinPitch * cosdX) /
      ((cosdX * cosPitch + tanV * sinPitch) * tanMax);
    u = tanU * (cosPitch - tanMax * v * sinPitch) / (float) Math.tan(halfFovX);

    // Maps -1..1 to pixels with v pointing up, so v of 0 lands on viewHeight/2 and v of 1 on row
    // 0.
    screen[0] = (int) (viewWidth * (u / 2.0F + 0.5F));
    screen[1] = (int) (viewHeight * (0.5F - v / 2.0F));
  }

  /**
   * Maps a yaw and pitch to the projection's texture-space coordinates in vector, which
   * screenToScene and unprojectRange then normalise against the values at the range corners;
   * unproject reverses it. Projection 0 passes the angles through, 1 takes tan of pitch, and 2
   * returns a point in the stacked cube-face layout.
   */
  private void projectAngleToUnit(float yaw, float pitch,
    float vector[]) {
    if (projection == 0) {
      vector[0] = yaw;
      vector[1] = pitch;
    } else if (projection == 1) {
      vector[0] = yaw;
      float tanMaxPitch = (float) Math.tan(maxPitch);
      // Beyond ±maxPitch the cylinder is continued by a cap: at pitch equal to maxPitch this gives
      // tanMaxPitch, matching the middle branch, and it rises to tanMaxPitch + 1 at HALF_PI.
      if (pitch > maxPitch) {
        vector[1] = tanMaxPitch + 1.0F -
          tanMaxPitch * (float) Math.tan(HALF_PI - pitch);
      } else if (pitch < -maxPitch) {
        vector[1] = -tanMaxPitch - (1.0F -
          tanMaxPitch * (float) Math.tan(HALF_PI + pitch));
      } else {
        vector[1] = (float) Math.tan(pitch);
      }
    } else if (projection == 2) {
      int face;
      float x, y, z, absV;

      // Direction vector with y up: yaw 0 looks along +z and positive yaw swings towards -x, the
      // same layout loadScene uses for mesh points.
      y = (float) Math.sin(pitch);
      z = (float) Math.cos(pitch);
      x = -z * (float) Math.sin(yaw);
      z = z * (float) Math.cos(yaw);

      // The axis with the largest magnitude picks the face, the earlier axis kept on a tie.
      // Example: yaw 0 and pitch 0 give x -0, y 0, z 1, so face 2 and a result of 0.5 and about
      // 0.417.
      absV = x;
      face = (x < 0.0F) ? 3 : 1;
      if (Math.abs(y) > Math.abs(absV)) {
        absV = y;
        face = (absV < 0.0F) ? 5 : 4;
      }
      if (Math.abs(z) > Math.abs(absV)) {
        absV = z;
        face = (z < 0.0F) ? 0 : 2;
      }

      // Scales the vector onto the cube so the chosen component is ±1 and the other two lie in
      // -1..1.
      absV = 1.0F / Math.abs(absV);
      x *= absV;
      y *= absV;
      z *= absV;

      // Each face fills a band one sixth of the texture height, face k starting near k/6; the
      // constants 0.167, 0.333 and so on approximate those sixths.
      switch (face) {
        case 0:
          vector[0] = (x + 1.0F) * 0.5F;
          vector[1] = ((-y + 1.0F) * 0.5F) * 0.167F;
          break;
        case 1:
          vector[0] = (z + 1.0F) * 0.5F;
          vector[1] = ((-y + 1.0F) * 0.5F) * 0.167F + 0.167F;
          break;
        case 2:
          vector[0] = (-x + 1.0F) * 0.5F;
          vector[1] = ((-y + 1.0F) * 0.5F) * 0.167F + 0.333F;
          break;
        case 3:
          vector[0] = (-z + 1.0F) * 0.5F;
          vector[1] = ((-y + 1.0F) * 0.5F) * 0.167F + 0.5F;
          break;
        case 4:
          vector[0] = (x + 1.0F) * 0.5F;
          vector[1] = ((-z + 1.0F) * 0.5F) * 0.167F + 0.667F;
          break;
        case 5:
          vector[0] = (x + 1.0F) * 0.5F;
          vector[1] = ((z + 1.0F) * 0.5F) * 0.167F + 0.833F;
          break;
      }
    }
  }

  /**
   * Blends two ARGB pixels by a 16-bit fraction (0..65535) rounded down to eighths: bands 0, 1-2,
   * 3-4, 5-6 and 7 give p1, 3/4 p1, half each, 3/4 p2 and p2. Each channel is shifted and masked
   * before adding so its low bits cannot spill into the next channel; the largest 3:1 sum, 3×63 +
   * 63, still fits a byte. The top byte is then set to all ones, the opaque alpha. Example: weight
   * 16384 gives band 2, three quarters p1.
   */
  static int blendPixels(int p1, int p2, int weight) {
    switch (weight >> 13) {
      case 0:
        return p1;
      case 1:
      case 2:
        return -16777216 |
          (3 * ((p1 >> 2) & 0x3F3F3F3F) + ((p2 >> 2) & 0x3F3F3F3F));
      case 3:
      case 4:
        return -16777216 |
          (((p1 >> 1) & 0x7F7F7F7F) + ((p2 >> 1) & 0x7F7F7F7F));
      case 5:
      case 6:
        return -16777216 |
          (((p1 >> 2) & 0x3F3F3F3F) + 3 * ((p2 >> 2) & 0x3F3F3F3F));
    }
    return p2;
  }

  /**
   * Raises fov by 6.75 percent of itself (1.5 × 1.5 × 0.03), so 1.0 becomes 1.0675 before applyFov
   * clamps it; zoomIn lowers it by the same share. Setting interacting stops the automatic sweep
   * in animationStep.
   */
  public void zoomOut() {
    float dir = 1.0F;
    float rate = 0.03F;

    interacting = true;

    float oldFov = getFov();
    applyFov(oldFov + (dir * ((oldFov * 1.5F) * 1.5F) * rate));
    repaintNeeded = true;
  }

  public void zoomIn() {
    float dir = -1.0F;
    float rate = 0.03F;

    interacting = true;

    float oldFov = getFov();
    applyFov(oldFov + (dir * ((oldFov * 1.5F) * 1.5F) * rate));
    repaintNeeded = true;
  }

  /**
   * Fills scene with the texture position under a view pixel. Both values are
   * normalised to 0..1 across the scene range, with scene[0] horizontal and scene[1] measured
   * from the top. The view rotation is reversed using the cosPitch and sinPitch cached by
   * setAngles.
   */
  private void screenToScene(int screenX, int screenY, float scene[]) {
    float v, u, x, y, viewX, halfFov, halfFovX;

    u = screenX / viewWidth;
    v = screenY / viewHeight;

    halfFov = fov * 0.5F;
    halfFovX = halfFov * halfWidth / halfHeight;

    // x and y run -1..1 from the view centre with y pointing up; values within 0.005 of the centre
    // are snapped to 0.
    x = (u - 0.5F) * 2.0F;
    if (x < 0.005 && x > -0.005)
      x = 0.0F;
    y = (0.5F - v) * 2.0F;
    if (y < 0.005 && y > -0.005)
      y = 0.0F;

    float tanHalfFov = (float) Math.tan(halfFov);

    // Rotates the ray through the pixel back by the view pitch: xRot is its forward part and yRot
    // its vertical part, while viewX is its sideways part.
    float xRot = cosPitch - tanHalfFov * y * sinPitch;
    float yRot = sinPitch + tanHalfFov * y * cosPitch;
    viewX = (float) Math.tan(halfFovX) * x;

    float yaw;
    // A near-zero forward part gives yaw 0 instead of a division by it; a negative one means the
    // ray points behind, so π is added to reach the far half.
    if (xRot < EPSILON && xRot > -EPSILON) {
      yaw = 0.0F;
    } else if (xRot < 0.0F) {
      yaw = (float) Math.atan(viewX / xRot) + PI_FLOAT;
    } else {
      yaw = (float) Math.atan(viewX / xRot);
    }

    // Dividing by cos(yaw) turns xRot into the horizontal length of the ray, so atan(yRot / xRot)
    // is its elevation; a near-zero length means the ray is vertical.
    xRot /= (float) Math.cos(yaw);

    float pitch;
    if (xRot < EPSILON && xRot > -EPSILON) {
      if (yRot > 0.0F) {
        pitch = HALF_PI;
      } else {
        pitch = -HALF_PI;
      }
    } else {
      pitch = (float) Math.atan(yRot / xRot);
    }

    yaw += this.yaw;

    // Pitches past the limits are reflected back over the pole, as -pitch - π below minPitch and π
    // - pitch above maxPitch.
    if (pitch <= minPitch) {
      pitch = -pitch - PI_FLOAT;
    } else if (pitch > maxPitch) {
      pitch = PI_FLOAT - pitch;
    }

    // For a full turn yaw is wrapped once into 0..2π so it lies inside the projected range used
    // below.
    if (maxYaw - minYaw < 0.001F) {
      if (yaw < 0.0F) {
        yaw += TWO_PI;
      } else if (yaw > TWO_PI) {
        yaw -= TWO_PI;
      }
    }

    float vector[] = new float[2], minVec[] = new float[2],
      maxVec[] = new float[2];

    projectAngleToUnit(yaw, pitch, vector);
    // Normalises against the projected range corners, a full turn spanning yaw 0..2π; when the
    // corners share an x value no scaling is possible and the raw projected values are returned.
    if (maxYaw - minYaw < 0.001F) {
      projectAngleToUnit(0.0F, minPitch, minVec);
      projectAngleToUnit(TWO_PI, maxPitch, maxVec);
    } else {
      projectAngleToUnit(minYaw, minPitch, minVec);
      projectAngleToUnit(maxYaw, maxPitch, maxVec);
    }

    if (Math.abs(maxVec[0] - minVec[0]) > 0.000001F) {
      scene[0] = (vector[0] - minVec[0]) / (maxVec[0] - minVec[0]);
      scene[1] = (maxVec[1] - vector[1]) / (maxVec[1] - minVec[1]);
    } else {
      scene[0] = vector[0];
      scene[1] = vector[1];
    }
  }

  /**
   * Rasterize a projected mesh quad into the render buffer, walking the left and
   * right edges down from the top vertex and filling the spans between them.
   */
  private void fillPolygon(Polygon polygon) {
    int vertex;
    float minY = 1000000;
    float minX = 1000000;
    float maxY = -1000000;
    float maxX = -1000000;
    int topVertex = 0;

    // Converts each vertex in place: screen x and y from -1..1 to pixels with y growing downwards,
    // texture u and v from 0..1 to texel indices. updateMesh refills polygon before every call, so
    // the conversion never runs twice on the same data.
    for (vertex = 0; vertex < polygon.count; vertex++) {
      polygon.vertices[vertex][0] =
        polygon.vertices[vertex][0] * halfWidth + halfWidth;
      polygon.vertices[vertex][1] =
        -polygon.vertices[vertex][1] * halfHeight + halfHeight;
      polygon.vertices[vertex][2] =
        polygon.vertices[vertex][2] * (imageWidth - 1);
      polygon.vertices[vertex][3] =
        polygon.vertices[vertex][3] * (imageHeight - 1);

      // topVertex is the vertex with the smallest y.
      if (polygon.vertices[vertex][0] < minX) {
        minX = polygon.vertices[vertex][0];
      }
      if (polygon.vertices[vertex][0] > maxX) {
        maxX = polygon.vertices[vertex][0];
      }
      if (polygon.vertices[vertex][1] < minY) {
        minY = polygon.vertices[vertex][1];
        topVertex = vertex;
      }
      if (polygon.vertices[vertex][1] > maxY) {
        maxY = polygon.vertices[vertex][1];
      }
    }

    // A quad lying wholly beyond one side of the view is dropped before any edge setup.
    if (minX > viewWidth) {
      return;
    }
    if (minY > viewHeight) {
      return;
    }
    if (maxX < 0.0F) {
      return;
    }
    if (maxY < 0.0F) {
      return;
    }

    int rightIdx = topVertex;
    int leftIdx = topVertex;
    int remaining = polygon.count;
    // top is the first scanline whose centre, row + 0.5, lies below the top vertex; minY 2.8 gives
    // startY 2.3 and top 3, whose centre 3.5 is under it.
    float startY = minY - 0.5F;
    int top = (int) startY;
    if (startY > 0.0F) {
      top++;
    }
    int rightEndY;
    // Both edge ends start above top so the loops below fetch the first left and right edges at
    // once.
    int leftEndY = rightEndY = top - 1;
    int nextVertex;
    float endY;

    // Rows at or past the buffer height end the walk; rows above 0 are stepped through but not
    // drawn.
    int maxHeight = renderBuffer.height;

    // remaining counts edges not yet taken; the left side walks vertex indices downwards and the
    // right side upwards from topVertex, so together they use each of the count edges once.
    while (remaining > 0) {
      // An edge is replaced once top reaches the row where it ends. Its end row rounds the lower
      // vertex y, so a vertex at 7.3 gives 7 and the edge covers rows up to 6, whose centre 6.5
      // lies above it.
      while (leftEndY <= top && remaining > 0) {
        remaining--;
        nextVertex = leftIdx - 1;
        if (nextVertex < 0) {
          nextVertex = polygon.count - 1;
        }
        computeEdgeStep(polygon.vertices[leftIdx],
          polygon.vertices[nextVertex], leftEdge, leftStep, top);
        endY = polygon.vertices[nextVertex][1] + 0.5F;
        leftEndY = (int) endY;
        if (endY < 0.0F) {
          leftEndY--;
        }
        leftIdx = nextVertex;
      }
      while (rightEndY <= top && remaining > 0) {
        remaining--;
        nextVertex = rightIdx + 1;
        if (nextVertex >= polygon.count) {
          nextVertex = 0;
        }
        computeEdgeStep(polygon.vertices[rightIdx],
          polygon.vertices[nextVertex], rightEdge, rightStep, top);
        endY = polygon.vertices[nextVertex][1] + 0.5F;
        rightEndY = (int) endY;
        if (endY < 0.0F) {
          rightEndY--;
        }
        rightIdx = nextVertex;
      }
      // Fills rows while both edges are live, swapping the arguments so fillSpan always gets the
      // left-most edge first, then advances x, u and v of both edges by one row.
      while (top < leftEndY && top < rightEndY && top < maxHeight) {
        if (top >= 0) {
          if (leftEdge[0] < rightEdge[0]) {
            fillSpan(top, leftEdge, rightEdge);
          } else {
            fillSpan(top, rightEdge, leftEdge);
          }
        }
        top++;
        leftEdge[0] += leftStep[0];
        rightEdge[0] += rightStep[0];
        leftEdge[1] += leftStep[1];
        rightEdge[1] += rightStep[1];
        leftEdge[2] += leftStep[2];
        rightEdge[2] += rightStep[2];
      }
      if (top >= maxHeight) {
        break;
      }
    }
  }

  /**
   * Sets viewRect on the first call, then, if no image is held, asks the toolkit for one relative
   * to documentBase and registers it with a MediaTracker; the load runs asynchronously and render
   * polls it. A URL that fails to parse leaves image null and nothing is tracked.
   */
  private void ensureImageLoaded() {
    if (viewRect == null) {
      viewRect = new Rectangle(0, 0, bounds().width,
        bounds().height - versionInfo.controlBarHeight);
    }

    if (image != null) {
      return;
    }
    if (imageUrl == null) {

      setError("Could not load the FlashPix image.",
        "Verify that the URL is correct in the html file.");
    }

    try {
      image = Toolkit.getDefaultToolkit().
        getImage(new URL(documentBase, imageUrl));
    } catch (Exception exc) {
      image = null;
    }

    if (image != null) {
      mediaTracker = new MediaTracker(this);
      mediaTracker.addImage(image, 0);
      imageLoading = true;
    }

  }

  public float getMinFov() {
    return minFov;
  }

  public float getFov() {
    return fov;
  }

  /**
   * Copies the Image into pixels. While the image is still loading, AWT reports width and height
   * as -1, so the array is allocated only when both are positive and only if none exists; later
   * calls reuse it and grab again. Failures, out-of-memory included, go to setError, while an
   * interrupted grab is ignored.
   */
  private void loadPixels() {
    if (image == null) {
      return;
    }

    // Grab the entire image contents as a set of integer pixels.

    try {
      imageWidth = image.getWidth(this);
      imageHeight = image.getHeight(this);
      if (pixels == null && imageWidth > 0 && imageHeight > 0) {
        pixels = new int[imageWidth * imageHeight];
      }
    } catch (Exception e) {
      pixels = null;
      setError("This player only supports", null);
    } catch (OutOfMemoryError e) {
      setError("This player only supports", null);
    }

    if (pixels != null) {
      try {
        PixelGrabber g =
          new PixelGrabber(image, 0, 0, imageWidth, imageHeight, pixels, 0,
          imageWidth);
        g.grabPixels();
      } catch (InterruptedException e) {
      } catch (OutOfMemoryError e) {
        setError("This player only supports", null);
      }
    }
  }

  /**
   * Hides the hotspot display.
   */
  public void hideHotspots() {
    // Clearing hotspotHover as well means a hover from the hidden hotspots no longer blocks drag
    // repaints or drag panning.
    hotspotHover = false;
    hotspotsVisible = false;
    if (panel != null) {
      panel.setButtonState(ControlPanel.HOTSPOTS, ControlPanel.OFF);
    }

    repaintNeeded = true;
  }

  /**
   * Turns input into an angle change scaled by fov, so panning slows as the view zooms in. During
   * a drag the offset from the press point, over half the view size, is squared with its sign
   * kept: 50 px right in a view 400 px wide gives 0.0625 and a yaw step of 0.0625 × 0.3 × fov.
   * Otherwise keys 0 to 3 step yaw or pitch by 0.1 × fov and other keys change nothing. Roll is
   * reset to 0.
   */
  private void nudge(int key) {
    interacting = true;

    float yaw = 0.0F, pitch = 0.0F;
    float yawRate = 0.3F, pitchRate = 0.3F;

    float oldFov = getFov();
    float angles[] = getAngles();

    if (dragging) {
      float delx = mouseX - prevMouseX,
        dely = prevMouseY - mouseY,
        x = delx / halfWidth,
        y = dely / halfHeight,
        d = (x < 0 ? x * -x : x * x),
        r = (y < 0 ? y * -y : y * y);
      angles[0] += r * pitchRate * oldFov;
      angles[1] += d * yawRate * oldFov;
    } else {
      switch (key) {
        case 0:
          yaw -= 0.1F;
          break;
        case 1:
          yaw += 0.1F;
          break;
        case 2:
          pitch += 0.1F;
          break;
        case 3:
          pitch -= 0.1F;
          break;
      }

      angles[0] += pitch * oldFov;
      angles[1] += yaw * oldFov;
    }

    angles[2] = 0;

    setAngles(angles);
    repaintNeeded = true;
  }

  /**
   * Starts an edge at scanline y: edge gets the x, u and v where the line from top to bot crosses
   * the row centre y + 0.5, and step their change per row. Example: top at y 2.8, x 10 and bot at
   * y 12.8, x 30 with y 3 give step 2 and x 11.4. A flat edge would divide by zero, so dy becomes
   * 1.
   */
  private void computeEdgeStep(float top[], float bot[], float edge[],
    float step[], int y) {
    float u, invDy;
    float dy = bot[1] - top[1];

    if (dy == 0) {
      dy = 1;
    }

    u = (y + 0.5F) - top[1];

    invDy = 1.0F / dy;
    step[0] = (bot[0] - top[0]) * invDy;
    edge[0] = top[0] + u * step[0];
    step[1] = (bot[2] - top[2]) * invDy;
    edge[1] = top[2] + u * step[1];
    step[2] = (bot[3] - top[3]) * invDy;
    edge[2] = top[3] + u * step[2];
  }

  /**
   * Removes one hotspot and disables the panel's hotspot button once no slot is filled; an index
   * outside the array throws ArrayIndexOutOfBoundsException.
   */
  public void clearHotspot(int which) {
    hotspots[which] = null;
    for (int i = hotspotCount - 1; i >= 0; i--) {
      if (hotspots[i] != null) {
        return;
      }
    }

    if (panel != null) {
      panel.disableButton(ControlPanel.HOTSPOTS);
    }
  }

  /**
   * Returns to the view stored by setInitialView. fov is applied before setAngles because
   * setAngles limits yaw and pitch using fov, and roll is 0 in the new array. It also calls the
   * controller's playAudio and puts both panel and viewer into MODE_AUTO.
   */
  public void resetView() {
    float[] reset = new float[3];
    reset[0] = initialYaw;
    reset[1] = initialPitch;

    applyFov(initialFov);
    setAngles(reset);
    applyFov(initialFov);
    setSpinSpeed(initialSpinSpeed);
    controller.playAudio();
    if (panel != null) {
      panel.setMode(MODE_AUTO);
    }
    setMode(MODE_AUTO);
    repaintNeeded = true;
  }

  /**
   * Draw a horizontal span, interpolating between the left and right pixels.
   */
  private void fillSpan(int y, float lefts[], float rights[]) {
    float dStartX, dEndX, dSpanX;
    int startX, endX;
    int pix;

    // startX and endX are the first and last columns whose centres lie between the edges; left
    // 10.2 and right 20.7 give columns 10 through 20.
    dStartX = lefts[0] - 0.5F;
    startX = (int) dStartX;
    startX += (dStartX > 0) ? 1 : 0;

    dEndX = rights[0] - 0.5F;
    endX = (int) dEndX;
    endX -= (dEndX < 0) ? 1 : 0;

    if (startX > endX) {
      return;
    }
    if (startX < 0) {
      startX = 0;
    }
    if (endX >= renderBuffer.width) {
      endX = renderBuffer.width - 1;
    }

    // A zero-width span would divide by zero, so its width becomes 1.
    dSpanX = rights[0] - lefts[0];
    dSpanX = (dSpanX == 0) ? 1 : dSpanX;

    // Offsets the texel start to the centre of the first drawn column, which also covers a startX
    // clamped to 0.
    dStartX = startX + 0.5F - lefts[0];
    float invSpan = 1.0F / dSpanX;

    rowSteps[1] = (rights[1] - lefts[1]) * invSpan;
    rowSteps[2] = (rights[2] - lefts[2]) * invSpan;
    rowCoords[1] = lefts[1] + rowSteps[1] * dStartX;
    rowCoords[2] = lefts[2] + rowSteps[2] * dStartX;

    // Texel coordinates become 16.16 fixed point: u 3.25 becomes 212992, whose integer part u >>
    // 16 is 3 and fraction u & 0xFFFF is 16384, a quarter step that blendPixels puts in band 2.
    int u = (int) (rowCoords[1] * 65536.0F);
    int v = (int) (rowCoords[2] * 65536.0F);
    int du = (int) (rowSteps[1] * 65536.0F);
    int dv = (int) (rowSteps[2] * 65536.0F);

    int end = 1 + (endX - startX);

    for (int index = (y * renderBuffer.width) + startX,
      length = index + end; index < length; index++) {
      // Bilinear sampling reads the texel to the right and the one below, so in the last column
      // and row it is skipped and the nearest texel is used.
      if (bilinear && !((u >> 16) >= imageWidth - 1 ||
        (v >> 16) >= imageHeight - 1)) {
        int iu = u & 0xFFFF;
        int y0 = blendPixels(pixels[(u >> 16) + ((v >> 16) * imageWidth)],
          pixels[(u >> 16) + ((v >> 16) * imageWidth) + 1], iu);
        int y1 = blendPixels(pixels[(u >> 16) + ((v >> 16) * imageWidth) +
          imageWidth],
          pixels[(u >> 16) + ((v >> 16) * imageWidth) + imageWidth + 1],
          iu);
        pix = blendPixels(y0, y1, v & 0xFFFF);
      } else {
        pix = pixels[((v >> 16) * imageWidth) + (u >> 16)];
      }
      renderBuffer.pixels[index] = pix;
      u += du;
      v += dv;
    }
  }

  /**
   * Stores the view that resetView and the automatic sweep return to; the current view does not
   * move.
   */
  public void setInitialView(float yaw, float pitch, float roll, float fov) {
    initialYaw = yaw;
    initialPitch = pitch;
    initialRoll = roll;
    initialFov = fov;
  }

  /**
   * Listener callback that this viewer leaves empty.
   */
  public void onStatus(int updateData, float yaw, float pitch, float zoom,
    float scene) {

  }

  /**
   * Sets the smallest fov; with apply set, the current fov goes through applyFov so it meets the
   * new minimum at once.
   */
  public void setZoom(float min, boolean apply) {
    minFov = min;
    if (apply) {
      applyFov(getFov());
    }
    repaintNeeded = true;
  }

  /**
   * Takes pitch, yaw and roll in that order and limits them in turn: yaw to the heading range,
   * pitch to ±HALF_PI, yaw so the half horizontal field stays 0.1 inside a limited yaw range, yaw
   * wrapped into 0..2π, and pitch so the view's top and bottom stay within the tilt range. It then
   * caches cos and sin of the final pitch for toScreen and screenToScene.
   */
  public void setAngles(float[] values) {
    float halfFov, halfFovX;

    pitch = values[0];
    yaw = values[1];
    roll = values[2];

    halfFov = fov * 0.5F;

    if (Math.abs(maxHeading - minHeading) > 0.001F) {
      yaw = clampFloat(yaw, minHeading, maxHeading);
    }

    if (pitch > HALF_PI) {
      pitch = HALF_PI;
    }
    if (pitch < -HALF_PI) {
      pitch = -HALF_PI;
    }

    if (maxYaw - minYaw > 0.001F) {
      halfFovX = halfFov * (this.halfWidth / this.halfHeight);
      // Example: range 0..2 with halfFovX 0.5 and yaw 1.8 gives 1.4, since 1.8 + 0.5 passes 1.9;
      // when the range is too narrow for both margins, yaw falls back to its centre.
      if (yaw + halfFovX > maxYaw - 0.1F) {
        yaw = maxYaw - halfFovX - 0.1F;
      }
      if (yaw - halfFovX < minYaw + 0.1F) {
        yaw = minYaw + halfFovX + 0.1F;
      }
      if (yaw > maxYaw || yaw < minYaw) {
        yaw = (maxYaw + minYaw) / 2.0F;
      }
    }

    while (yaw < 0) {
      yaw += TWO_PI;
    }
    while (yaw > TWO_PI) {
      yaw -= TWO_PI;
    }

    // maxTilt below HALF_PI turns on the upper limit: the top edge of the view, pitch plus half
    // the fov, is kept EPSILON under maxTilt, and the lower limit works the same way.
    if (maxTilt < HALF_PI) {
      if (pitch + halfFov > maxTilt - EPSILON) {
        pitch = maxTilt - halfFov - EPSILON;
      }
    }

    if (minTilt > -HALF_PI) {
      if (pitch - halfFov < minTilt + EPSILON) {
        pitch = minTilt + halfFov + EPSILON;
      }
    }

    cosPitch = (float) Math.cos(pitch);
    sinPitch = (float) Math.sin(pitch);
  }

  /**
   * Starts loading the image, stores the scene limits and builds meshTable for the projection.
   * Each mesh vertex gets its 3D point and texture position here; updateMesh fills the projected
   * slots every frame. Projection 2 ignores the given pitch and yaw ranges and always covers the
   * full sphere.
   */
  public void loadScene(String name, int projection, float minPitch,
    float maxPitch, float minYaw, float maxYaw,
    float minTilt, float maxTilt,
    float minHeading, float maxHeading,
    float spinSpeed, boolean hotspots,
    boolean showSplash) {

    pixels = null;
    imageUrl = name;
    ensureImageLoaded();

    this.projection = projection;
    this.drawOnInit = showSplash;
    this.initialSpinSpeed = spinSpeed;
    setSpinSpeed(spinSpeed);
    hotspotsVisible = hotspots;

    this.minPitch = minPitch;
    this.maxPitch = maxPitch;
    this.minYaw = minYaw;
    this.maxYaw = maxYaw;
    this.minTilt = minTilt;
    this.maxTilt = maxTilt;
    this.minHeading = minHeading;
    this.maxHeading = maxHeading;

    if (this.projection == 1) {
      // Bounds minPitch to a range inside ±HALF_PI, where the tan taken for the cylinder mesh
      // below would grow without limit.
      this.minPitch = clampFloat(this.minPitch, -1.4137167F, 1.4137167F);
    } else if (this.projection == 2) {
      this.minPitch = -HALF_PI;
      this.maxPitch = HALF_PI;
      this.minYaw = this.maxYaw = 0.0F;
    } else {
      this.projection = 0;
    }

    float minHeight, maxHeight, height;

    // Sphere mesh: row 0 sits at maxPitch and the last row at minPitch; tilt is measured from
    // straight up, so sin(tilt) is the ring radius and cos(tilt) the height, and columns span the
    // yaw range or a full turn.
    if (this.projection == 0) {
      meshRows = 17;
      meshCols = 33;

      meshTable = new float[meshRows][meshCols][8];

      for (int y = 0; y < meshRows; y++) {
        float tilt = HALF_PI - (this.maxPitch + (this.minPitch - this.maxPitch) *
          y / (meshRows - 1));
        height = (float) Math.sin(tilt);

        for (int x = 0; x < meshCols; x++) {
          float angle;

          if (this.maxYaw - this.minYaw < 0.001F) {
            angle = TWO_PI * x / (meshCols - 1);
          } else {
            angle = this.minYaw + (this.maxYaw - this.minYaw) * x /
              (meshCols - 1);
          }

          meshTable[y][x][0] = -height * (float) Math.sin(angle);
          meshTable[y][x][1] = (float) Math.cos(tilt);
          meshTable[y][x][2] = height * (float) Math.cos(angle);

          // Texture positions grow left to right and top to bottom, so row 0 samples the top of
          // the image.
          meshTable[y][x][3] = (float) x / (meshCols - 1);
          meshTable[y][x][4] = (float) y / (meshRows - 1);

          meshTable[y][x][5] = 0.0F;
          meshTable[y][x][6] = 0.0F;
          meshTable[y][x][7] = 0.0F;
        }
      }
    } else if (this.projection == 1) {
      // Cylinder mesh of radius 1: height is tan of pitch, interpolated linearly between the
      // tangents of maxPitch and minPitch instead of by angle.
      meshRows = 17;
      meshCols = 33;

      meshTable = new float[meshRows][meshCols][8];

      minHeight = (float) Math.tan(this.minPitch);
      maxHeight = (float) Math.tan(this.maxPitch);

      for (int y = 0; y < meshRows; y++) {
        height = maxHeight + (minHeight - maxHeight) * y / (meshRows - 1);

        for (int x = 0; x < meshCols; x++) {
          float angle;

          if (this.maxYaw - this.minYaw < 0.001F) {
            angle = TWO_PI * x / (meshCols - 1);
          } else {
            angle = this.minYaw + (this.maxYaw - this.minYaw) * x /
              (meshCols - 1);
          }

          meshTable[y][x][0] = -(float) Math.sin(angle);
          meshTable[y][x][1] = height;
          meshTable[y][x][2] = (float) Math.cos(angle);

          meshTable[y][x][3] = (float) x / (meshCols - 1);
          meshTable[y][x][4] = (float) y / (meshRows - 1);

          meshTable[y][x][5] = 0.0F;
          meshTable[y][x][6] = 0.0F;
          meshTable[y][x][7] = 0.0F;
        }
      }
    } else if (this.projection == 2) {
      // Cube mesh: six faces of 9 by 9 vertices stacked as rows, in the same order and one-sixth
      // bands that projectAngleToUnit and unproject use; each block below repeats the pattern on a
      // different plane.
      meshRows = 9 * 6;
      meshCols = 9;

      meshTable = new float[meshRows][meshCols][8];

      int start, end, size;
      start = 0;
      size = meshRows / 6;
      end = start + size;

      for (int y = start; y < end; y++) {
        // eh runs 0..1 down the face for the 3D point, while h, used for the texture, is pulled
        // 0.01 inwards on the first and last rows so sampling stays inside this face's band.
        float eh = (float) (y - start) / (end - start - 1);
        float h = eh;
        if (y == start) {
          h += 0.01F;
        } else if (y == (end - 1)) {
          h -= 0.01F;
        }

        for (int x = 0; x < meshCols; x++) {
          float xf = (float) x / (meshCols - 1);
          meshTable[y][x][0] = xf * 2.0F - 1.0F;
          meshTable[y][x][1] = 1.0F - eh * 2.0F;
          meshTable[y][x][2] = -1.0F;

          meshTable[y][x][3] = xf;
          meshTable[y][x][4] = h / 6.0F;

          meshTable[y][x][5] = 0.0F;
          meshTable[y][x][6] = 0.0F;
          meshTable[y][x][7] = 0.0F;
        }
      }

      start = end;
      size = meshRows / 6;
      end = start + size;

      for (int y = start; y < end; y++) {
        float eh = (float) (y - start) / (end - start - 1);
        float h = eh;
        if (y == start) {
          h += 0.01F;
        } else if (y == (end - 1)) {
          h -= 0.01F;
        }

        for (int x = 0; x < meshCols; x++) {
          float xf = (float) x / (meshCols - 1);
          meshTable[y][x][0] = 1.0F;
          meshTable[y][x][1] = 1.0F - eh * 2.0F;
          meshTable[y][x][2] = xf * 2.0F - 1.0F;

          meshTable[y][x][3] = xf;
          meshTable[y][x][4] = (1.0F / 6.0F) + h / 6.0F;

          meshTable[y][x][5] = 0.0F;
          meshTable[y][x][6] = 0.0F;
          meshTable[y][x][7] = 0.0F;
        }
      }

      start = end;
      size = meshRows / 6;
      end = start + size;

      for (int y = start; y < end; y++) {
        float eh = (float) (y - start) / (end - start - 1);
        float h = eh;
        if (y == start) {
          h += 0.01F;
        } else if (y == (end - 1)) {
          h -= 0.01F;
        }

        for (int x = 0; x < meshCols; x++) {
          float xf = (float) x / (meshCols - 1);

          meshTable[y][x][0] = 1.0F - xf * 2.0F;
          meshTable[y][x][1] = 1.0F - eh * 2.0F;
          meshTable[y][x][2] = 1.0F;

          meshTable[y][x][3] = xf;
          meshTable[y][x][4] = (2.0F / 6.0F) + h / 6.0F;

          meshTable[y][x][5] = 0.0F;
          meshTable[y][x][6] = 0.0F;
          meshTable[y][x][7] = 0.0F;
        }
      }

      start = end;
      size = meshRows / 6;
      end = start + size;

      for (int y = start; y < end; y++) {
        float eh = (float) (y - start) / (end - start - 1);
        float h = eh;
        if (y == start) {
          h += 0.01F;
        } else if (y == (end - 1)) {
          h -= 0.01F;
        }

        for (int x = 0; x < meshCols; x++) {
          float xf = (float) x / (meshCols - 1);

          meshTable[y][x][0] = -1.0F;
          meshTable[y][x][1] = 1.0F - eh * 2.0F;
          meshTable[y][x][2] = 1.0F - xf * 2.0F;

          meshTable[y][x][3] = xf;
          meshTable[y][x][4] = (3.0F / 6.0F) + h / 6.0F;

          meshTable[y][x][5] = 0.0F;
          meshTable[y][x][6] = 0.0F;
          meshTable[y][x][7] = 0.0F;
        }
      }

      start = end;
      size = meshRows / 6;
      end = start + size;

      for (int y = start; y < end; y++) {
        float eh = (float) (y - start) / (end - start - 1);
        float h = eh;
        if (y == start) {
          h += 0.01F;
        } else if (y == (end - 1)) {
          h -= 0.01F;
        }

        for (int x = 0; x < meshCols; x++) {
          float xf = (float) x / (meshCols - 1);

          meshTable[y][x][0] = xf * 2.0F - 1.0F;
          meshTable[y][x][1] = 1.0F;
          meshTable[y][x][2] = 1.0F - eh * 2.0F;

          meshTable[y][x][3] = xf;
          meshTable[y][x][4] = (4.0F / 6.0F) + h / 6.0F;

          meshTable[y][x][5] = 0.0F;
          meshTable[y][x][6] = 0.0F;
          meshTable[y][x][7] = 0.0F;
        }
      }

      start = end;
      size = meshRows / 6;
      end = start + size;

      for (int y = start; y < end; y++) {
        float eh = (float) (y - start) / (end - start - 1);
        float h = eh;
        if (y == start) {
          h += 0.01F;
        } else if (y == (end - 1)) {
          h -= 0.01F;
        }

        for (int x = 0; x < meshCols; x++) {
          float xf = (float) x / (meshCols - 1);

          meshTable[y][x][0] = xf * 2.0F - 1.0F;
          meshTable[y][x][1] = -1.0F;
          meshTable[y][x][2] = eh * 2.0F - 1.0F;

          meshTable[y][x][3] = xf;
          meshTable[y][x][4] = (5.0F / 6.0F) + h / 6.0F;

          meshTable[y][x][5] = 0.0F;
          meshTable[y][x][6] = 0.0F;
          meshTable[y][x][7] = 0.0F;
        }
      }
    }
  }

  /**
   * Sets fov and then limits it in turn: minFov, an upper cap, and the pitch and tilt ranges. Then
   * the horizontal span, fov times the aspect ratio, is held to the same cap and to the yaw and
   * heading ranges. The local fovX holds that span. Later limits can push fov below minFov,
   * and ranges of 0.05 or less count as unlimited. The aspect ratio comes from the fields set when
   * render first allocates its buffer.
   */
  public void applyFov(float fov) {
    float fovX;

    this.fov = fov;

    if (this.fov < minFov) {
      this.fov = minFov;
    }
    if (this.fov > 2.094F) {
      this.fov = 2.094F;
    }

    float fovLimit = maxPitch - minPitch;
    fovLimit -= EPSILON;

    if (this.fov > fovLimit) {
      this.fov = fovLimit;
    }

    fovLimit = maxTilt - minTilt;
    fovLimit -= EPSILON;

    if (this.fov > fovLimit) {
      this.fov = fovLimit;
    }

    // Example: a view twice as wide as tall with fov 1.5 gives fovX 3.0, over the cap, so fovX
    // drops to 2.094 and fov to 1.047.
    fovX = this.fov * this.halfWidth / this.halfHeight;
    if (fovX > 2.094F) {
      fovX = 2.094F;
      this.fov = fovX * this.halfHeight / this.halfWidth;
    }

    if (maxYaw - minYaw > 0.05F) {
      if (fovX > maxYaw - minYaw - 0.05F) {
        fovX = maxYaw - minYaw - 0.05F;
        this.fov = fovX * this.halfHeight / this.halfWidth;
      }
    }

    if (maxHeading - minHeading > 0.05F) {
      if (fovX > maxHeading - minHeading - 0.05F) {
        fovX = maxHeading - minHeading - 0.05F;
        this.fov = fovX * this.halfHeight / this.halfWidth;
      }
    }
  }

  /**
   * Shows the hotspot display.
   */
  public void showHotspots() {
    hotspotsVisible = true;
    if (panel != null) {
      panel.setButtonState(ControlPanel.HOTSPOTS, ControlPanel.ON);
    }

    repaintNeeded = true;
  }

  /**
   * This method opens a web browser window to the customer service page.
   * This will only work if the URL is valid and the viewer is embedded in an html
   * page.
   */
  public void openHelpPage() {
    try {
      appletContext.showDocument(new URL(serviceUrl), "acmeZoom");
    } catch (MalformedURLException e) {
    }
  }

  /**
   * This method opens a web browser window to the landing page.
   * This will only work if the URL is valid and the viewer is embedded in an html
   * page.
   */
  public void openVendorPage() {
    try {
      appletContext.showDocument(new URL(BaseViewer.vendorUrl), "viewersite landing");
    } catch (MalformedURLException e) {
    }
  }

  /**
   * Reverses screenToScene's scaling: 0..1 scene coordinates (v from the top) go back to projected
   * ones, then to angles through unproject.
   */
  private void unprojectRange(float u, float v, float angles[]) {
    float x, y, start[] = new float[2], end[] = new float[2];

    // For a full turn the end corner is taken at yaw 2π, as in screenToScene.
    projectAngleToUnit(minYaw, minPitch, start);
    if (maxYaw - minYaw < 0.001F) {
      projectAngleToUnit(TWO_PI, maxPitch, end);
    } else {
      projectAngleToUnit(maxYaw, maxPitch, end);
    }

    if (Math.abs(end[0] - start[0]) > 0.000001F) {
      x = (u * (end[0] - start[0]) + start[0]);
      y = (end[1] - v * (end[1] - start[1]));
    } else {
      x = u;
      y = v;
    }

    unproject(x, y, angles);
  }

  /**
   * Inverse of projectAngleToUnit; writes pitch into angles[0] and yaw into angles[1], the order
   * setAngles uses.
   */
  private void unproject(float x, float y, float angles[]) {
    if (projection == 0) {
      angles[0] = y;
      angles[1] = x;
    } else if (projection == 1) {
      // The cap branches invert those in projectAngleToUnit; at y equal to tanMaxPitch both the
      // cap and the middle formula give maxPitch.
      float tanMaxPitch = (float) Math.tan(maxPitch);

      angles[1] = x;
      if (y > tanMaxPitch) {
        angles[0] = HALF_PI - (float) Math.atan(-((y - tanMaxPitch) - 1.0F) /
          tanMaxPitch);
      } else if (y < -tanMaxPitch) {
        angles[0] = (float) Math.atan(((y + tanMaxPitch) + 1.0F) /
          tanMaxPitch) - HALF_PI;
      } else {
        angles[0] = (float) Math.atan(y);
      }
    } else if (projection == 2) {
      float nxf, nyf, nzf, local;

      float width = 1.0F;
      float recip = 1.0F / 6.0F;

      // The band that y falls in picks the face; the position within the band is scaled by 6 back
      // to -1..1 and joined with the face's fixed axis into a direction vector.
      if (y > 0.833F) {
        local = y - 0.833F;
        nyf = -1.0F;
        nxf = 2.0F * x / width - 1.0F;
        nzf = 2.0F * local / recip - 1.0F;
      } else if (y > 0.667F) {
        local = y - 0.667F;
        nyf = 1.0F;
        nxf = 2.0F * x / width - 1.0F;
        nzf = 1.0F - 2.0F * local / recip;
      } else if (y > 0.5F) {
        local = y - 0.5F;
        nxf = -1.0F;
        nyf = 1.0F - 2.0F * local / recip;
        nzf = 1.0F - 2.0F * x / width;
      } else if (y > 0.333F) {
        local = y - 0.333F;
        nzf = 1.0F;
        nxf = 1.0F - 2.0F * x / width;
        nyf = 1.0F - 2.0F * local / recip;
      } else if (y > 0.167F) {
        local = y - 0.167F;
        nxf = 1.0F;
        nyf = 1.0F - 2.0F * local / recip;
        nzf = 2.0F * x / width - 1.0F;
      } else {
        local = y;
        nzf = -1.0F;
        nxf = 2.0F * x / width - 1.0F;
        nyf = 1.0F - 2.0F * local / recip;
      }

      // Pitch is the elevation of that vector and yaw is atan2(-x, z), undoing the layout x =
      // -cos(pitch)·sin(yaw), z = cos(pitch)·cos(yaw).
      angles[0] = (float) Math.atan2(nyf, (float) Math.sqrt(nxf * nxf + nzf * nzf));
      angles[1] = (float) Math.atan2(-nxf, nzf);
    }
  }
  /**
   * Clamp a float.
   */
  private float clampFloat(float x, float min, float max) {
    return (x < min) ? min : ((x > max) ? max : x);
  }

  /**
   * Clamp an int.
   */
  private int clampInt(int x, int min, int max) {
    return (x < min) ? min : ((x > max) ? max : x);
  }

  /**
   * Fills the four strips around viewRect with the current colour, leaving viewRect for the
   * rendered image; the strips overlap at the corners.
   */
  private void fillOutside(Graphics g) {
    g.fillRect(0, 0, this.size().width, viewRect.y);
    g.fillRect(0, 0, viewRect.x, this.size().height);
    g.fillRect(viewRect.x + viewRect.width, 0,
      this.size().width - (viewRect.x + viewRect.width),
      this.size().height);
    g.fillRect(0, viewRect.y + viewRect.height,
      this.size().width,
      this.size().height - (viewRect.y + viewRect.height));
  }

  /**
   * Draws each visible hotspot at its projected bounds, skipping inverted bounds, and draws labels
   * only while interacting, placed by the pointer position.
   */
  private void drawHotspots(Graphics g) {
    int bounds[];

    for (int i = 0; i < hotspotCount; i++) {
      if (hotspots[i] != null && hotspots[i].visible) {
        bounds = hotspotBounds(hotspots[i].posX, hotspots[i].posY, hotspots[i].posZ,
          hotspots[i].posW);
        if (bounds[0] <= bounds[2] && bounds[1] <= bounds[3]) {
          hotspots[i].draw(bounds[0], bounds[1], bounds[2] - bounds[0],
            bounds[3] - bounds[1], g);

          if (interacting) {
            hotspots[i].drawLabel(this.size().width,
              this.size().height, mouseX, mouseY,
              bounds[0], bounds[1],
              bounds[2] - bounds[0],
              bounds[3] - bounds[1], g);
          }
        }
      }
    }
  }

  /**
   * Projects every mesh vertex into view space and rasterises each quad into renderBuffer,
   * returning false without drawing when the buffer or pixels are missing or empty. It holds this
   * object's monitor while it rewrites meshTable and polygon.
   */
  public synchronized boolean updateMesh() {
    if (renderBuffer == null || pixels == null) {
      return false;
    }

    if (renderBuffer.height <= 0 || renderBuffer.width <= 0) {
      return false;
    }

    float scaleY, scaleX;

    // scaleY is 1/tan(fov/2), so the vertical edge of the view maps to ±1. scaleX divides it by the
    // aspect ratio so that the horizontal edge does too. Example: fov π/2 gives scaleY 1, and a view
    // twice as wide as tall gives scaleX 0.5.
    scaleY = 1.0F / (float) Math.tan(fov * 0.5F);
    scaleX = scaleY / (halfWidth / halfHeight);
    float cosYaw = (float) Math.cos(yaw);
    float sinYaw = (float) Math.sin(yaw);

    float cosPitch = (float) Math.cos(pitch);
    float sinPitch = (float) Math.sin(pitch);
    float cosRoll = (float) Math.cos(roll);
    float sinRoll = (float) Math.sin(roll);

    float auxU, auxV;

    for (int row = 0; row < meshRows; row++) {
      for (int col = 0; col < meshCols; col++) {
        // Rotates about the vertical axis by yaw, then about the horizontal axis by pitch, then
        // about the view axis by roll; slot 7 ends as depth along the view direction.
        meshTable[row][col][5] = -(cosYaw * meshTable[row][col][0] +
          sinYaw * meshTable[row][col][2]);
        meshTable[row][col][6] = meshTable[row][col][1];
        meshTable[row][col][7] = cosYaw * meshTable[row][col][2] -
          sinYaw * meshTable[row][col][0];

        auxU = meshTable[row][col][6];
        auxV = meshTable[row][col][7];

        meshTable[row][col][6] = cosPitch * auxU - sinPitch * auxV;
        meshTable[row][col][7] = cosPitch * auxV + sinPitch * auxU;

        auxU = meshTable[row][col][5];
        auxV = meshTable[row][col][6];

        meshTable[row][col][5] = cosRoll * auxU - sinRoll * auxV;
        meshTable[row][col][6] = cosRoll * auxV + sinRoll * auxU;

        // Points more than 0.1 in front are divided by depth to give -1..1 screen coordinates;
        // quads with a corner under 0.1 are skipped below.
        if (meshTable[row][col][7] > 0.1F) {
          meshTable[row][col][5] = (meshTable[row][col][5] * scaleX) /
            meshTable[row][col][7];
          meshTable[row][col][6] = (meshTable[row][col][6] * scaleY) /
            meshTable[row][col][7];
        }
      }
    }

    for (int row = 0; row < meshRows - 1; row++) {
      // In the cube layout each face has meshCols rows, so this skips the last row of every face
      // and no quad joins two faces.
      if (projection == 2 && ((row + 1) % meshCols == 0)) {
        continue;
      }

      for (int col = 0; col < meshCols - 1; col++) {
        // A quad is drawn only when all four corners are in front; quads crossing the near limit
        // are dropped, not clipped.
        if (meshTable[row][col][7] < 0.1F) {
          continue;
        }
        if (meshTable[row][col + 1][7] < 0.1F) {
          continue;
        }
        if (meshTable[row + 1][col][7] < 0.1F) {
          continue;
        }
        if (meshTable[row + 1][col + 1][7] < 0.1F) {
          continue;
        }

        // Corners go round the quad in order, which fillPolygon relies on when it walks the left
        // and right sides.
        polygon.count = 4;

        polygon.vertices[0][0] = meshTable[row][col][5];
        polygon.vertices[0][1] = meshTable[row][col][6];
        polygon.vertices[0][2] = meshTable[row][col][3];
        polygon.vertices[0][3] = meshTable[row][col][4];

        polygon.vertices[1][0] = meshTable[row][col + 1][5];
        polygon.vertices[1][1] = meshTable[row][col + 1][6];
        polygon.vertices[1][2] = meshTable[row][col + 1][3];
        polygon.vertices[1][3] = meshTable[row][col + 1][4];

        polygon.vertices[2][0] = meshTable[row + 1][col + 1][5];
        polygon.vertices[2][1] = meshTable[row + 1][col + 1][6];
        polygon.vertices[2][2] = meshTable[row + 1][col + 1][3];
        polygon.vertices[2][3] = meshTable[row + 1][col + 1][4];

        polygon.vertices[3][0] = meshTable[row + 1][col][5];
        polygon.vertices[3][1] = meshTable[row + 1][col][6];
        polygon.vertices[3][2] = meshTable[row + 1][col][3];
        polygon.vertices[3][3] = meshTable[row + 1][col][4];

        fillPolygon(polygon);
      }
    }

    return true;
  }

  public Player getController() {
    return controller;
  }

  /**
   * Compute the screen rectangle of a hotspot from its corners in image
   * coordinates.
   */
  public int[] hotspotBounds(float u0, float v0,
    float u1, float v1) {
    int result[] = new int[4], x1[] = new int[2];
    float angles[] = new float[3], endAngles[] = new float[3];
    int x0[] = new int[2];
    float corner[] = new float[2];

    // If the hotspot spans the scene position of the view's top-left pixel, its left side moves
    // there, and likewise its right side to the bottom-right pixel's position, so a wide hotspot
    // is measured only across the visible part.
    screenToScene(0, 0, corner);
    if (u0 < corner[0] && u1 > corner[0]) {
      u0 = corner[0];
    }

    screenToScene(this.size().width - 1, this.size().height - 1, corner);
    if (u0 < corner[0] && u1 > corner[0]) {
      u1 = corner[0];
    }

    unprojectRange(u0, v0, angles);

    toScreen(angles[1], angles[0], x0);
    unprojectRange(u1, v1, endAngles);
    toScreen(endAngles[1], endAngles[0], x1);

    // The result holds x0, y0, x1, y1 in pixels; callers skip the hotspot when x0 > x1 or y0 > y1.
    result[0] = x0[0];
    result[1] = x0[1];
    result[2] = x1[0];
    result[3] = x1[1];

    return result;
  }

  /**
   * Returns a new array in setAngles' order, pitch, yaw, roll, so callers may change it freely.
   */
  public float[] getAngles() {
    float[] angles = new float[3];
    angles[0] = pitch;
    angles[1] = yaw;
    angles[2] = roll;
    return angles;
  }

  public boolean handleEvent(Event event) {

    // Shift selects MODE_ZOOM_OUT, so a click zooms out. Control selects MODE_ZOOM_IN.
    if (event.shiftDown()) {
      setMode(MODE_ZOOM_OUT);
    } else if (event.controlDown()) {
      setMode(MODE_ZOOM_IN);
    }

    return super.handleEvent(event);
  }

  /**
   * Handle mouse down events. Starts a drag and stops the automatic rotation.
   */
  public boolean mouseDown(Event event, int x, int y) {
    interacting = true;

    dragging = true;
    pressX = mouseX = prevMouseX = x;
    pressY = mouseY = prevMouseY = y;

    return true;
  }

  /**
   * Handle mouse drag events. This method simply stores the new coordinates.
   */
  public boolean mouseDrag(Event event, int x, int y) {
    // prevMouse is left at the press point, so nudge measures the whole drag from there; while a
    // hotspot is hovered no repaint is requested.
    if (dragging) {
      mouseX = x;
      mouseY = y;
    }

    if (!hotspotHover) repaintNeeded = true;
    return true;
  }

  /**
   * Handle a mouse-exit event. Ends the drag when the view flags allow it.
   */
  public boolean mouseExit(Event event, int x, int y) {
    if (ViewFlags.lowQuality && !ViewFlags.fullImage) {
      dragging = false;
    }

    repaintNeeded = true;

    return true;
  }

  public boolean mouseMove(Event event, int x, int y) {
    // Moving prevMouse with mouseX makes the next drag offset start at zero. Hover is tested only
    // when no repaint is already pending.
    mouseX = prevMouseX = x;
    mouseY = prevMouseY = y;

    if (hotspotsVisible) {
      if (!repaintNeeded) {
        int[] bounds;
        for (int i = 0; i < hotspotCount; i++) {
          if (hotspots[i] != null) {
            bounds = hotspotBounds(hotspots[i].posX, hotspots[i].posY,
              hotspots[i].posZ, hotspots[i].posW);
            if (bounds[0] <= bounds[2] && bounds[1] <= bounds[3]) {
              // True only when the pointer's containment differs from the stored hovered flag, so
              // the work below runs on entering or leaving a hotspot; during a drag the repaint
              // request is withdrawn.
              if (hotspots[i].contains(mouseX, mouseY, bounds[0], bounds[1],
                bounds[2] - bounds[0],
                bounds[3] - bounds[1])
                == !hotspots[i].hovered) {
                hotspots[i].hovered = hotspots[i].contains(mouseX, mouseY,
                  bounds[0], bounds[1],
                  bounds[2] - bounds[0],
                  bounds[3] - bounds[1]);
                repaintNeeded = true;
                if (dragging) {
                  repaintNeeded = false;
                }
                if (hotspots[i].hovered) {
                  frame.setCursor(Cursor.HAND_CURSOR);
                  hotspotHover = true;
                } else {
                  // On leaving, setMode is called again with the current mode.
                  setMode(mode);
                  hotspotHover = false;
                }
              }
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Handle mouse up events. A click activates the hotspot under the cursor, or
   * zooms according to the current mode.
   */
  public boolean mouseUp(Event event, int x, int y) {
    dragging = false;

    mouseX = x;
    mouseY = y;

    // A click is a release within 2 pixels of the press on both axes; a click outside viewRect,
    // such as on the control bar, does nothing.
    if (Math.abs(mouseX - pressX) < 3 && Math.abs(mouseY - pressY) < 3) {
      if (!viewRect.inside(x, y)) {
        return true;
      }
      if (hotspotsVisible) {
        int[] bounds;
        for (int i = 0; i < hotspotCount; i++) {
          if (hotspots[i] != null) {
            bounds = hotspotBounds(hotspots[i].posX, hotspots[i].posY,
              hotspots[i].posZ, hotspots[i].posW);
            if (bounds[0] <= bounds[2] && bounds[1] <= bounds[3]) {
              if (hotspots[i].contains(mouseX, mouseY, bounds[0], bounds[1],
                bounds[2] - bounds[0],
                bounds[3] - bounds[1])) {
                // A hotspot with a target saves the current angles and fov into the controller's
                // view state before opening it; one with a link opens its URL in a new window, its
                // named frame or the current page. Only the first hotspot under the pointer acts,
                // and the click then does not zoom.
                if (hotspots[i].target != null) {
                  controller.getRedospot().getViewState().setAngles(getAngles());
                  controller.getRedospot().getViewState().setFov(getFov());

                  hideHotspots();
                  if (hotspots[i].getTarget().animate) {
                    panTo(hotspots[i].getTarget());
                  }
                  openHotspot(controller, hotspots[i]);
                } else if (hotspots[i].getLink() != null) {
                  if (hotspots[i].getLink().isNewWindow()) {
                    appletContext.showDocument(hotspots[i].getLink().getUrl(),
                      "_blank");
                  } else if (hotspots[i].getLink().getFrameName() !=
                    null) {
                    appletContext.showDocument(hotspots[i].getLink().
                      getUrl(),
                      hotspots[i].getLink().getFrameName());
                  } else {
                    appletContext.showDocument(hotspots[i].getLink().getUrl());
                  }
                }
                return true;
              }
            }
          }
        }
      }
      // In MODE_AUTO a click changes nothing.
      if (mode == MODE_ZOOM_OUT) {
        zoomOut();
      } else if (mode == MODE_ZOOM_IN) {
        zoomIn();
      }
    }
    repaintNeeded = true;

    return true;
  }

  /**
   * Draws only the startup background or the deferred display; the panorama is drawn by render,
   * which paints straight to the component's graphics.
   */
  public void paint(Graphics g) {
    if (pendingInit && drawOnInit) {
      pendingInit = false;
      drawBackground(g);
      repaintNeeded = true;
    } else if (progressBar && pendingInit) {
      drawDeferred(g);
    }
  }

  /**
   * Compute the increment to the yaw angle per frame of autorotation.
   */
  protected void computeSweepStep() {
    // Yaw per tick is the range divided by 15 × |speed|, so speed 2 on a full circle gives 2π/30,
    // about 0.209. initView only calls this for a nonzero speed, which avoids a division by zero.
    // A negative speed reverses the direction.
    sweepReverse = speed < 0.0F;
    if (maxYaw == 0 && minYaw == 0) {
      sweepStep = TWO_PI / (Math.abs(speed) * 15.0F);
    } else {
      sweepStep = (maxYaw - minYaw) / (Math.abs(speed) * 15.0F);
    }
  }

  /**
   * Handles java.awt.event mouse events with the same press and click logic as mouseDown and
   * mouseUp. A popup trigger sets popupFlag, and the next mouse event only clears it, so the menu
   * gesture never pans or clicks. The superclass receives each event once, on either return path.
   */
  public void processMouseEvent(MouseEvent mouseEvent) {
    if (mouseEvent.isPopupTrigger()) {
      popupFlag = true;
    } else if (popupFlag) {
      popupFlag = false;
    } else {

      switch (mouseEvent.getID()) {
        case MouseEvent.MOUSE_PRESSED:
          interacting = true;

          dragging = true;
          pressX = mouseX = prevMouseX = mouseEvent.getX();
          pressY = mouseY = prevMouseY = mouseEvent.getY();

          break;
        case MouseEvent.MOUSE_RELEASED:
          dragging = false;

          mouseX = mouseEvent.getX();
          mouseY = mouseEvent.getY();

          if (Math.abs(mouseX - pressX) < 3 && Math.abs(mouseY - pressY) < 3) {
            System.out.println("hotdown :" + hotspotsVisible);
            if (hotspotsVisible) {
              int[] bounds;
              for (int i = 0; i < hotspotCount; i++) {
                if (hotspots[i] != null) {
                  bounds = hotspotBounds(hotspots[i].posX, hotspots[i].posY,
                    hotspots[i].posZ, hotspots[i].posW);
                  if (bounds[0] <= bounds[2] && bounds[1] <= bounds[3]) {
                    if (hotspots[i].contains(mouseX, mouseY, bounds[0],
                      bounds[1],
                      bounds[2] - bounds[0],
                      bounds[3] - bounds[1])) {
                      if (hotspots[i].target != null) {
                        controller.getRedospot().getViewState().setAngles(
                          getAngles());
                        controller.getRedospot().getViewState().setFov(
                          getFov());

                        hideHotspots();
                        if (hotspots[i].getTarget().animate) {
                          panTo(hotspots[i].getTarget());
                        }
                        openHotspot(controller, hotspots[i]);
                      } else if (hotspots[i].getLink() != null) {
                        if (hotspots[i].getLink().isNewWindow()) {
                          appletContext.showDocument(hotspots[i].getLink().
                            getUrl(),
                            "_blank");
                        } else
                        if (hotspots[i].getLink().getFrameName() !=
                          null) {
                          appletContext.showDocument(hotspots[i].getLink().
                            getUrl(),
                            hotspots[i].getLink().getFrameName());
                        } else {
                          appletContext.showDocument(hotspots[i].getLink().
                            getUrl());
                        }
                      }
                      super.processMouseEvent(mouseEvent);
                      return;
                    }
                  }
                }
              }
            }
            if (mode == MODE_ZOOM_OUT) {
              zoomOut();
            } else if (mode == MODE_ZOOM_IN) {
              zoomIn();
            }
          }

          repaintNeeded = true;

          break;
      }

    }

    super.processMouseEvent(mouseEvent);
  }

  /**
   * A move updates prevMouse too and asks for a repaint only while hotspots are shown; a drag
   * always asks for one.
   */
  public void processMouseMotionEvent(MouseEvent motionEvent) {
    switch (motionEvent.getID()) {
      case MouseEvent.MOUSE_MOVED:
        prevMouseX = mouseX = motionEvent.getX();
        prevMouseY = mouseY = motionEvent.getY();

        if (hotspotsVisible) {
          repaintNeeded = true;
        }

        break;
      case MouseEvent.MOUSE_DRAGGED:
        mouseX = motionEvent.getX();
        mouseY = motionEvent.getY();

        if (!hotspotHover) {
          repaintNeeded = true;
        }
        repaintNeeded = true;

        break;
    }

    super.processMouseMotionEvent(motionEvent);
  }


  /**
   * Load a new image into the player.
   *
   * @param imgN the image URL
   */
  public void reloadImage(String imgN) {

    pixels = null;
    try {
      image = Toolkit.getDefaultToolkit().getImage(new URL(imgN));
      System.out.println("in PanoPlayer.reSetImage..imgN :" + imgN + " : " +
        image);
    } catch (Exception exc) {
      image = null;
    }
    if (image != null) {
      mediaTracker = new MediaTracker(this);
      mediaTracker.addImage(image, 0);
      imageLoading = true;
    }
    resetView();
  }

  /**
   * Performs one tick of the animation loop and returns true when it drew a frame or advanced the
   * sweep. With a load error it only redraws the message on request. Without interaction it moves
   * yaw by sweepStep, draws, applies the new angles and sleeps 20 ms; while dragging with no
   * hotspot hovered it zooms by mode and pans. Otherwise it renders only when repaintNeeded is
   * set.
   */
  protected boolean animationStep() {
    if (loadError != null) {
      if (repaintNeeded) {
        repaintNeeded = false;
        render();
      }
      return false;
    }

    float values[];

    // Rotate automatically while the user is not interacting.
    if (!interacting) {
      // When autoplay is on and canAutoPlay allows, pauseAutoPlay is called before the
      // controller's startAutoPlay.
      if (autoplay && canAutoPlay()) {
        pauseAutoPlay();
        controller.startAutoPlay();
      }

      values = getAngles();

      float oldYaw = values[1];
      if (sweepReverse) {
        values[1] += sweepStep;
      } else {
        values[1] -= sweepStep;
      }
      values[0] = initialYaw;
      values[2] = initialRoll;

      applyFov(initialFov);
      try {
        render();
      } catch (Exception e) {}
      setAngles(values);
      // If setAngles left yaw where it was, a yaw limit has been reached and the sweep turns
      // round, so within a limited range the view swings back and forth.
      if (Math.abs(getAngles()[1] - oldYaw) < EPSILON) {
        sweepReverse = !sweepReverse;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException exc) {
        // An interrupt sets interacting through requestRedraw, which ends the automatic sweep.
        requestRedraw();
      }
      return true;
    } else if (dragging && !hotspotHover) {
      if (mode == MODE_ZOOM_OUT) {
        zoomOut();
      } else if (mode == MODE_ZOOM_IN) {
        zoomIn();
      }
      // Key 4 matches no key case in nudge; with dragging set nudge takes its drag branch, so
      // holding the button pans continuously at a rate set by the drag offset.
      nudge(4);
    }

    if (repaintNeeded) {
      repaintNeeded = false;
      render();
      return true;
    }

    return false;
  }


  /**
   * Keeps only the first error; later calls do nothing, so the earliest cause stays on screen.
   */
  private void setError(String error, String detail) {
    if (loadError != null) {
      return;
    }

    loadError = error;
    loadErrorDetail = detail;
    repaintNeeded = true;
  }

  /**
   * Draws one frame: it allocates buffers on first use, polls the image load, rasterises the mesh
   * through updateMesh and copies the result into viewRect with hotspots on top. With cropToView
   * set and fullImage clear the frame is composed in backBuffer and copied; otherwise it is drawn
   * straight to the component.
   */
  public void render() {
    // Do nothing if the viewing area is not defined.

    if (viewRect == null) {
      return;
    }

    // If there was a load error, draw an error message.

    if (loadError != null) {
      Graphics g = getGraphics();
      FontMetrics metrics = g.getFontMetrics();

      g.setColor(Color.white);
      g.fillRect(viewRect.x, viewRect.y, viewRect.width, viewRect.height);

      g.setColor(Color.black);
      g.drawString(loadError, viewRect.x + (viewRect.width >> 1) -
        (metrics.stringWidth(loadError) >> 1),
        viewRect.y + (viewRect.height >> 1));
      if (loadErrorDetail != null) {
        g.drawString(loadErrorDetail,
          viewRect.x + (viewRect.width >> 1) -
          (metrics.stringWidth(loadErrorDetail) >> 1),
          viewRect.y + (viewRect.height >> 1) +
          metrics.getHeight());
      }
      g.dispose();

      return;
    }

    if (backBuffer == null ||
      (!ViewFlags.fullImage && ViewFlags.cropToView &&
      backBuffer == null)) {
      backBuffer = createImage(this.size().width, this.size().height);
    }

    // Allocate the render buffer if needed.

    if (renderBuffer == null) {
      try {
        renderBuffer =
          new ImageResource(viewRect.width, viewRect.height);
      } catch (Exception exc) {
        setError("This player only supports", null);
        return;
      }

      // These sizes are set once, together with the buffer; applyFov, setAngles and the projection
      // code read them.
      halfWidth = viewRect.width * 0.5F;
      halfHeight = viewRect.height * 0.5F;
      viewWidth = viewRect.width;
      viewHeight = viewRect.height;
    }

    // If the image is still loading, check its status and display as required.

    if (imageLoading && mediaTracker != null) {
      // statusAll(true) also starts loading if needed. On completion the Image is released once
      // its pixels are copied; on error the message is set and nothing is drawn.
      if ((mediaTracker.statusAll(true) & MediaTracker.COMPLETE) != 0) {
        loadPixels();
        imageLoading = false;
        mediaTracker = null;
        image.flush();
        image = null;
        System.gc();
      } else if ((mediaTracker.statusAll(true) & MediaTracker.
        ERRORED) !=
        0) {
        imageLoading = false;
        mediaTracker = null;
        image.flush();
        image = null;
        System.gc();

        setError("Could not load the FlashPix image.",
          "Verify that the URL is correct in the html file.");

        return;
      } else {
        // Still loading: grab what is available once the size is known, and request another render
        // so polling continues.
        loadPixels();
        repaintNeeded = true;
      }
    }

    // If the pixel array is not set up, return. This typically indicates that
    // the image has not loaded yet.

    if (pixels == null) {
      return;
    }

    Graphics g = getGraphics(), g2;
    try {
      // Exceptions from meshing are swallowed, so the drawing below still runs with whatever the
      // buffer holds.
      if (!updateMesh()) {
        g.dispose();
        return;
      }
      renderBuffer.commit();
    } catch (Exception e) {}

    if (!ViewFlags.fullImage && ViewFlags.cropToView) {
      g2 = backBuffer.getGraphics();
    } else {
      g2 = g;
    }
    fillOutside(g2);
    g2.drawImage(renderBuffer.buffer, viewRect.x, viewRect.y,
      viewRect.width,
      viewRect.height,
      null);

    if (hotspotsVisible) {
      drawHotspots(g2);
    }

    if (!ViewFlags.fullImage && ViewFlags.cropToView) {
      g2.dispose();
      g.drawImage(backBuffer, 0, 0, null);
    }

    // audioPending is cleared after one playAudio call, so the audio starts with the first frame
    // drawn after it was set.
    if (audioPending) {
      controller.playAudio();
      audioPending = false;
    }

    g.dispose();
  }

  /**
   * Prepares the viewer: a zero speed means no automatic sweep, so the view starts out
   * interacting. The control panel is built only once, with its hotspot button enabled when any
   * slot holds a hotspot.
   */
  protected void initView() {
    interacting = (speed == 0.0F);

    if (panel == null) {
      panel = new ControlPanel(this,
        this.bounds().height,
        appletContext, documentBase,
        pageUrl, false, true, false);
      placePanel();

      for (int i = hotspotCount - 1; i >= 0; i--) {
        if (hotspots[i] != null) {
          panel.enableButton(ControlPanel.HOTSPOTS);
          break;
        }
      }

      if (hotspotsVisible) {
        panel.setButtonState(ControlPanel.HOTSPOTS, ControlPanel.ON);
      }

      panel.setMode(MODE_AUTO);

    }

    this.requestFocus();

    sweepStep = 0;
    if (!interacting) {
      computeSweepStep();
    }
  }

  /**
   * Drops the image, buffers and pixel data and removes child components; render recreates buffers
   * on demand but draws nothing until pixels is loaded again.
   */
  protected void dispose() {
    appletContext = null;
    image = null;
    removeAll();
    backBuffer = null;
    pixels = null;
    renderBuffer = null;
  }

  /**
   * Only sets interacting, which stops the automatic sweep in animationStep; it does not set
   * repaintNeeded.
   */
  public void requestRedraw() {
    interacting = true;
  }

  /**
   * Calls paint directly, skipping the background clear that Component.update performs.
   */
  public void update(Graphics g) {
    paint(g);
  }

  /**
   * Follows the first hotspot that has a target, just as a click on it would, and passes over
   * hotspots that only carry a link; with none found it only requests a repaint.
   */
  public void triggerFirstLink() {
    for (int i = 0; i < hotspotCount; i++) {
      if (hotspots[i] != null && hotspots[i].target != null) {
        controller.getRedospot().getViewState().setAngles(getAngles());
        controller.getRedospot().getViewState().setFov(getFov());

        hideHotspots();
        if (hotspots[i].getTarget().animate) {
          panTo(hotspots[i].getTarget());
        }
        openHotspot(controller, hotspots[i]);
        break;
      }
    }

    repaintNeeded = true;
  }
}
