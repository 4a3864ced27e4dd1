package app.zoom.viewer.core.player;

import app.zoom.viewer.core.hotspot.HotSpot;

/** The program that holds a viewer: it plays the scene audio, steps the autoplay tour and
  * keeps the spot whose view is saved before a scene hotspot runs.
  */
public interface Player {
  void playAudio();

  void startAutoPlay();

  HotSpot getRedospot();
}
