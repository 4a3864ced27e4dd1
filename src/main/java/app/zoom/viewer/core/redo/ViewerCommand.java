package app.zoom.viewer.core.redo;

/** A step of the viewer's history that can be run again. */
public interface ViewerCommand {
  void execute();
}
