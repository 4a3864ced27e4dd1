package app.zoom.ui;

import app.zoom.view.BaseViewer;
import app.zoom.viewer.core.version.VersionInfo;
import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import unnamed.vtjpeg;

/** The toolbar strip at the bottom of every viewer: one button for each of the viewer's modes, then
  * hotspots on/off, back, forward, reset, help and info.
  */
public class ControlPanel extends java.awt.Panel implements ActionListener {
  /** Items that can be enabled, disabled and set. */
  public static final int HOTSPOTS = 2, BACK = 3, FORWARD = 4;
  /** States: on is a toggle pressed or a button enabled; off is a toggle released or a button disabled. */
  public static final int ON = 3, OFF = 4;

  private static final Color SELECTED = Color.gray;

  private BaseViewer viewer;
  private Button[] modeButtons;
  private Button hotspots, back, forward, reset, help, info;
  private boolean hotspotsOn;

  /** The object viewer (frameStepping) has a mode that steps frames, the panorama (panorama) zooms
    * out, in and turns; the others zoom in, out and pan.
    */
  public ControlPanel(BaseViewer viewer, int viewerHeight, AppletContext context, URL documentBase, String altIcon, boolean frameStepping, boolean panorama, boolean collapsed) {
    this.viewer = viewer;
    String[] modes = panorama ? new String[] {"-", "+", "Turn"}
      : frameStepping ? new String[] {"+", "-", "Pan", "Turn"} : new String[] {"+", "-", "Pan"};
    int height = new VersionInfo().controlBarHeight;
    setLayout(new GridLayout(1, modes.length + 6, 1, 0));
    setBackground(Color.lightGray);
    // The font parameter is the tips' font: the toolbar keeps its own.
    setFont(new Font("Dialog", Font.PLAIN, 12));
    setBounds(0, viewerHeight - height, viewer.getSize().width, height);
    modeButtons = new Button[modes.length];
    for (int i = 0; i < modes.length; i++)
      modeButtons[i] = button(modes[i], true);
    hotspots = button("Spots", false);
    back = button("<", false);
    forward = button(">", false);
    reset = button("Reset", true);
    help = button("?", true);
    info = button("i", true);
  }

  private Button button(String label, boolean enabled) {
    Button b = new Button(label);
    b.setEnabled(enabled);
    b.addActionListener(this);
    add(b);
    return b;
  }

  private Button item(int index) {
    return index == HOTSPOTS ? hotspots : index == BACK ? back : index == FORWARD ? forward : null;
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    for (int i = 0; i < modeButtons.length; i++)
      if (source == modeButtons[i])
        viewer.setMode(i);
    if (source == hotspots) {
      if (hotspotsOn)
        viewer.hideHotspots();
      else
        viewer.showHotspots();
    } else if (source == back || source == forward) {
      Container applet = viewer.getParent();
      if (applet instanceof vtjpeg) {
        if (source == back)
          ((vtjpeg) applet).actionBackward();
        else
          ((vtjpeg) applet).actionForward();
      }
    } else if (source == reset) {
      viewer.resetView();
    } else if (source == help) {
      viewer.openHelpPage();
    } else if (source == info) {
      viewer.openVendorPage();
    }
  }

  /** Sets an item on or off: the hotspot button shows whether the hotspots are shown, back and
    * forward are enabled or disabled. */
  public void setButtonState(int index, int state) {
    Button b = item(index);
    if (b == null)
      return;
    if (b == hotspots) {
      hotspotsOn = state == ON;
      b.setBackground(hotspotsOn ? SELECTED : null);
    } else {
      b.setEnabled(state == ON);
    }
  }

  public void enableButton(int index) {
    if (item(index) != null)
      item(index).setEnabled(true);
  }

  public void disableButton(int index) {
    if (item(index) != null)
      item(index).setEnabled(false);
  }

  /** Shows which mode is selected. */
  public void setMode(int mode) {
    for (int i = 0; i < modeButtons.length; i++)
      modeButtons[i].setBackground(i == mode ? SELECTED : null);
  }

  public void refresh() {
    validate();
    repaint();
  }

  public void dispose() {
    for (int i = 0; i < getComponentCount(); i++)
      ((Button) getComponent(i)).removeActionListener(this);
    removeAll();
    viewer = null;
  }
}
