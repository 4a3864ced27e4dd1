package app.zoom.viewer.core.redo;

import java.util.Vector;

/** History of visited scenes. backwardCommands holds the scenes left behind, the last one on top;
  * forwardCommands the scenes stepped back from.
  */
public class RedoList {
  public Vector backwardCommands = new Vector();
  public Vector forwardCommands = new Vector();

  /** A new step: the scene left behind goes on the backward list and the forward list is dropped.
    */
  public void record(ViewerCommand cmd) {
    backwardCommands.addElement(cmd);
    forwardCommands.removeAllElements();
  }

  /** A step forward: the scene left behind goes on the backward list, the forward list stays.
    */
  public void record(RedoCommand cmd) {
    backwardCommands.addElement(cmd);
  }

  /** A step back: the scene left behind goes on the forward list.
    */
  public void add(RedoCommand cmd) {
    forwardCommands.addElement(cmd);
  }

  /** Takes the last scene off the backward list and returns to it.
    */
  public void stepBack() {
    pop(backwardCommands);
  }

  /** Takes the last scene off the forward list and returns to it.
    */
  public void stepForward() {
    pop(forwardCommands);
  }

  public boolean hasForward() {
    return forwardCommands.size() > 0;
  }

  public boolean hasBackward() {
    return backwardCommands.size() > 0;
  }

  private void pop(Vector list) {
    if (list.size() == 0)
      return;
    ViewerCommand cmd = (ViewerCommand) list.lastElement();
    list.removeElementAt(list.size() - 1);
    cmd.execute();
  }
}
