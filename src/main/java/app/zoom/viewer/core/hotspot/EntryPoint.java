package app.zoom.viewer.core.hotspot;

/** A view of a scene: the frame and region (minX, maxX, minY, maxY) of the picture viewers, and the
  * angles and field of view of the panorama, in radians. The angles keep the order the scene file
  * and getAngles use, [0] then [1]. Entry points say where a hotspot enters its scene, exit points
  * where the panorama turns to before it leaves, and a spot's view state is the view saved to
  * come back to.
  */
public class EntryPoint {
  /** True once a view has been set; a new hotspot's entry point is inactive. */
  public boolean active = false;
  /** True for an exit point that the panorama turns to before it leaves. */
  public boolean animate = false;
  /** Time in milliseconds the turn to an exit point takes. */
  public long time = 0;
  private int frame = 0;
  private float[] rect = {0.0f, 1.0f, 0.0f, 1.0f};
  private float yaw, pitch, fov;

  /** An entry point of an object scene: the frame (counting from 0) and the region. */
  public EntryPoint(int frame, float[] rect) {
    this.frame = frame;
    this.rect = rect;
    active = true;
  }

  /** An exit point: yaw, pitch and field of view in degrees, and the time of the turn. */
  public EntryPoint(float yaw, float pitch, float fov, long time) {
    this.yaw = (float) Math.toRadians(yaw);
    this.pitch = (float) Math.toRadians(pitch);
    this.fov = (float) Math.toRadians(fov);
    this.time = time;
    animate = time > 0;
    active = true;
  }

  public void setYaw(float yaw) {
    this.yaw = yaw;
    active = true;
  }

  public void setPitch(float pitch) {
    this.pitch = pitch;
    active = true;
  }

  public void setFov(float fov) {
    this.fov = fov;
    active = true;
  }

  public void setAngles(float[] angles) {
    setYaw(angles[0]);
    setPitch(angles[1]);
  }

  public void setRegion(float minX, float maxX, float minY, float maxY) {
    rect = new float[] {minX, maxX, minY, maxY};
    active = true;
  }

  /** Takes the frame number counting from 1, as the object viewer shows it. */
  public void setFrame(int frameNumber) {
    frame = frameNumber - 1;
    active = true;
  }

  public float getYaw() {
    return yaw;
  }

  public float getPitch() {
    return pitch;
  }

  public float getFov() {
    return fov;
  }

  public float[] getAngles() {
    return new float[] {yaw, pitch, 0.0f};
  }

  public float[] getRect() {
    return rect;
  }

  /** The frame, counting from 0. */
  public int getFrame() {
    return frame;
  }
}
