package app.zoom.event;

/** Marks a viewer that takes zoom and load notices. Nothing sends them yet, so it declares none.
  */
public interface ZoomListener {
}
