package app.zoom.viewer.core.redo;

import app.zoom.viewer.core.hotspot.HotSpot;
import unnamed.vtjpeg;

/** Returns the applet to the scene of a spot, with the view saved in it. */
public class RedoCommand implements ViewerCommand {
  public HotSpot spot;
  private vtjpeg player;

  public RedoCommand(vtjpeg player, HotSpot spot) {
    this.player = player;
    this.spot = spot;
  }

  public void execute() {
    player.redoit(spot);
  }
}
