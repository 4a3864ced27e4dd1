package app.zoom.view;

/** A convex polygon of the panorama renderer: count vertices of [x, y, u, v].
  */
public class Polygon {
  public int count = 0;
  public float[][] vertices = new float[4][4];
}
