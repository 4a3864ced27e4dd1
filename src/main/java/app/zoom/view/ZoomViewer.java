package app.zoom.view;

import app.zoom.image.ImageResource;
import app.zoom.control.ZoomController;
import app.zoom.event.ZoomListener;
import app.zoom.viewer.core.hotspot.HotSpot;
import app.zoom.viewer.core.player.Player;
import app.zoom.ui.ControlPanel;
import app.zoom.viewer.core.version.VersionInfo;
import java.applet.AppletContext;
import java.awt.Color;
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
import java.net.MalformedURLException;
import java.net.URL;
import unnamed.ViewFlags;

/** Zoom viewer UI class, responsible for interactive zooming and panning of an image.
  * Handles interpretation of mouse events, view rectangle updates and
  * painting and activation of hotspots.
  * Mode 0 zooms in (click or drag a rectangle), mode 1 zooms out and mode 2 pans.
  */
public class ZoomViewer extends BaseViewer implements ZoomListener{
  /** URL of the HTML page to open if the user presses the help button.
    */
  private static String customerServiceUrl = "http://www.viewervendor.example/zoom/customerService/viewers_landing.html";
  
  private String primaryMessage = null;
  private String secondaryMessage = null;

  /** Base name passed to the control panel.
    */
  private String baseName = null;
  
  private String encoding = null;
  private AppletContext appletContext = null;

  private boolean ready = true;
  private String imageName = null;
  private Image image = null;
  private int unusedIndex = 0;
  private int unusedCount = 0;
  private boolean unusedFlag;

  /** Size of the image to display.
    */
  private Dimension imageSize = new Dimension();

  /** Off screen image, flushed when the viewer is released */
  private Image offscreenImage = null;
  /** Off-screen image for buffering image content of view */
  private Image bufferImage = null;
  /** Resource released by release().
    */
  private ImageResource imageResource = null;

  /** Location within canvas of the area used to display the current image.
    * This is set to (0,0,w,h - bottom margin) when the image is loaded or the panel is set up.
    */
  private Rectangle viewport = null;
  private Rectangle clipRect = null;
  /** Region selected using mouse to be magnified (zoomed.)
    */
  private Rectangle selection = null;

  /** Object used to control zooming.
    */
  private ZoomController zoomController = null;

  private boolean busy;
  private Thread worker = null;
  private int stage = 2;

  private MediaTracker tracker;
  private int loaded;
  /** Set true to force a repaint of the image.
    */
  private boolean forceRepaint = false;
  /* True while hotspots are shown: they are painted and can be clicked.
   */
  private boolean hotspotsShown;

  /** Location of last mouse press. Used when handling mouse up events to detect a click
    */
  private int pressX, pressY;
  /** Reference mouse position used to compute the pan distance.
    */
  private int anchorX, anchorY;
  /** Last mouse position
    */
  private int mouseX, mouseY;

  /** Bounds of the area to fit into the view. These are normalized values, i.e. 0 is the top or left edge of the image and 1 is the bottom
    * or right edge.
    */
  private float minX =0.0f, maxX =1.0f, minY =0.0f, maxY =1.0f;
  /** Pan offsets, in units of the scaled image width and height.
    */
  private double panX = 0.0;
  private double panY = 0.0;
  /** True if zooming beyond 1:1 is allowed.
    */
  private boolean fitToWindow;
  
  /** Control how much the image is scaled.
    */
  private double zoomScale =1.0;

  /**  Section of image drawn in current view. Updated when the view changes.
    */
  private Rectangle visibleRect;
  /**  Screen rectangle covered by the whole scaled image.
    */
  private Rectangle imageRect;
  /** Player this view is part of.
    */
  private Player player;
  /** Settings used to configure the viewer.
    */
  private VersionInfo settings;

  public ZoomViewer(URL baseUrl, AppletContext context, Dimension size, Frame frame, boolean fitToWindow, String primaryMessage, String secondaryMessage, String baseName, String encoding, Player player, VersionInfo settings) {
    this.player = player;
    this.fitToWindow = fitToWindow;
    this.documentBase = baseUrl;
    this.appletContext = context;
    this.baseName = baseName;
    this.encoding = encoding;
    setLayout(null);
    hotspots = new HotSpot[hotspotCount];
    imageRect = new Rectangle(0,0,0,0);
    visibleRect = new Rectangle(0,0,0,0);
    this.frame = frame;
    this.settings = settings;
    // The settings must be loaded before customerServiceUrl is read from them.
    settings.load();
    this.customerServiceUrl = settings.supportUrl;
    //Start in zoom in mode
    setMode(0);
    reshape(0, 0, size.width, size.height);
    // The controller receives the inverse of fitToWindow.
    zoomController =new ZoomController(this,appletContext,!fitToWindow, settings);
    repaintNeeded = true;
    dragging = false;
    // -1000 places the initial pointer far off the canvas, so nothing tests as hovered or pressed
    // before the first mouse event.
    pressX =pressY =anchorX =anchorY =mouseX =mouseY =-1000;
    hotspotsShown = false;
    minX =0.0f;
    maxX =1.0f;
    minY =0.0f;
    maxY =1.0f;
    zoomScale =1.0;
  }
  
  private void toScreenPoint(float ix, float iy, int[] point){
    // Converts image fractions to screen pixels. For example, 0.5 on a 1000 px imageRect at x -200
    // gives 300.
    point[0] = (int)(imageRect.width*ix) + imageRect.x;
    point[1] = (int)(imageRect.height*iy) + imageRect.y;
  }
  
  /** Activate a zoom in operation if possible.
   */
  public void zoomIn() {
    // Zoom about the viewport centre when the image covers it, otherwise about the centre of the
    // visible image.
    if (visibleRect.inside(viewport.x + (viewport.width/2), viewport.y + (viewport.height/2))) {
      zoomInAt(viewport.x + (viewport.width/2), viewport.y + (viewport.height/2)); 
    }else {
      zoomInAt(visibleRect.x + (visibleRect.width/2), visibleRect.y + (visibleRect.height/2)); 
    }
  }
  
  /** Activate a zoom out operation if possible.
   */
  public void zoomOut() {
    if (visibleRect.inside(viewport.x + (viewport.width/2), viewport.y + (viewport.height/2))) {
      zoomOutAt(viewport.x + (viewport.width/2)
        ,viewport.y + (viewport.height/2)); 
    }else {
      zoomOutAt(visibleRect.x + (visibleRect.width/2)
        ,visibleRect.y + (visibleRect.height/2)); 
    }
  }

  private void loadImage(){
    if (viewport == null)
      viewport = new Rectangle(0,0, bounds().width, bounds().height - settings.controlBarHeight);
    // Once an image is set, later calls never reload it, even with a new imageName.
    if (image != null) 
      return;
    try {
      image = Toolkit.getDefaultToolkit().getImage(new URL(documentBase, imageName));
    }catch (Exception ex) {
      image = null;
    }
    BaseViewer.trackImage(image, this);
  }

  /** Return the location of the left side of the visible area of the current viewer as a proportion of the total width of the
   * image. Zero represents the left edge of the image and 1 represents the 
   * right edge of the image.<br>
   */
  public float getViewLeft(){
    if ((visibleRect == null)||(imageRect == null))
      return 0.0f;
    // For example, imageRect.x -200, width 1000 and visibleRect.x 0 give 0.2.
    return ((float)(visibleRect.x - imageRect.x))/imageRect.width;
  }

  /** Return the location of the right side of the visible area of the current viewer as a proportion of the total width of the
   * image. Zero represents the left edge of the image and 1 represents the 
   * right edge of the image.<br>
   */
  public float getViewRight(){
    if ((visibleRect == null)||(imageRect == null))
      return 0.0f;
    return (float)(visibleRect.x + visibleRect.width - imageRect.x)/imageRect.width;
  }
  
  /** Return the location of the top of the visible area of the current viewer as a proportion of the total height of the
   * image. Zero represents the top edge of the image and 1 represents the 
   * bottom edge of the image.<br>
   */
  public float getViewTop(){
    if ((visibleRect == null)||(imageRect == null))
      return 0.0f;
    return (float)(visibleRect.y - imageRect.y)/imageRect.height;
  }
  
  /** Return the location of the bottom of the visible area of the current viewer as a proportion of the total height of the
   * image. Zero represents the top edge of the image and 1 represents the 
   * bottom edge of the image.<br>
   */ 
  public float getViewBottom(){
    if ((visibleRect == null)||(imageRect == null))
      return 0.0f;
    return (float)(visibleRect.y + visibleRect.height - imageRect.y)/imageRect.height;
  }
  
  /** Hide the hotspots.
    */
  public void hideHotspots(){
    hotspotsShown = false;
    if (panel != null)
      panel.setButtonState(ControlPanel.HOTSPOTS,ControlPanel.OFF);
    repaintNeeded = true;
  }

  /** Notification that a data load has completed
    * @param request - type of update request that completed.
    */
  public void NewData(int request){
    // Only request 100 notifies the controller; every request marks a repaint.
    if (request == 100)
      zoomController.onDataReady();
    repaintNeeded = true;
  }
  
  /** Remove a hotspot from the image
    * @param anIndex Position in hotspots array where the hotspot to be removed is located.
    */
  public void removeHotspot(int anIndex){
    hotspots[anIndex] = null;
    //If no hotspots are left, change button state.
    for (int i=hotspotCount -1;i>=0;i--)
      if (hotspots[i] != null)
        return;
    //Flow here if ALL hotspots are null
    if (panel != null)
      panel.disableButton(ControlPanel.HOTSPOTS);
  }
  
  public void resetView(){needsFit = true; player.playAudio(); if (panel != null) panel.refresh(); repaintNeeded = true;}

  /** Set bounds of displayed image - left, right, top and bottom as a proportion of the width and height of the 
    * image.<br>
    * @param left Minimum X value.
    * @param right Maximum X value.
    * @param top Minimum Y value.
    * @param bottom Maximum Y value.
    */
  public void setInitialView(float left, float right, float top, float bottom){
    // The stored bounds take effect when needsFit is next set, for example by requestRedraw or
    // startAudio.
    zoomScale = 1.0;
    minX =left;
    maxX =right;
    minY =top;
    maxY =bottom;
  }

  public void setImage(String imageName, boolean hotspots, boolean splash){
    drawOnInit = splash;
    this.imageName = imageName;
    loadImage();
    this.hotspotsShown = hotspots;
  }
  
  /** Set display bounds - left, right, top and bottom as a proportion of the width and height of the 
    * image.<br>
    * @param left Minimum X value.
    * @param right Maximum X value.
    * @param top Minimum Y value.
    * @param bottom Maximum Y value.
    */
  public void applyBounds(float left, float right, float top, float bottom){
    setInitialView(left,right,top,bottom);
    fitView(left,right,top,bottom);
  }

  /** Set whether automatic fit to window is enabled.
    * @param newValue New fit to window state.
    */
  public void setFitToWindow(boolean newValue){
    fitToWindow = newValue;
  }
  
  /** Show the hotspots.
    */
  public void showHotspots(){
    hotspotsShown = true;
    if (panel != null)
      panel.setButtonState(ControlPanel.HOTSPOTS,ControlPanel.ON);
    repaintNeeded = true;
  }

  public void openHelpPage(){
    try{
      appletContext.showDocument(new URL(customerServiceUrl), "viewerHelp");
    } 
    catch (MalformedURLException e){}
  }

  public void refresh(){
    needsFit = true;
    repaintNeeded = true;
  }

  public void openVendorPage(){
    try{
      appletContext.showDocument(new URL(BaseViewer.vendorUrl), "viewervendor");
    } 
    catch (MalformedURLException e){}
  }

  private void screenToImage(float[] point){
    point[0] = (float)(mouseX - imageRect.x)/imageRect.width;
    point[1] = (float)(mouseY - imageRect.y)/imageRect.height;
  }
  
  /** Update viewport bounds based on the mouse position and the current mode.
    * This is called from within paintView()
    * @return true if an image is loaded. This method will return false if
    * no repaint can be completed, otherwise it will return true.
    */
  private boolean updateInteraction(){
    // The delta must be read before the pan branch resets the anchor; otherwise pan() would always
    // receive zero.
    int dx = mouseX - anchorX;
    int dy = mouseY - anchorY;
    // Inverted bounds, or no image yet, mean nothing can be drawn, and paintView retries later.
    if ((image == null) || (maxY - minY<0) || (maxX - minX <0))
      return false;
    imageSize.setSize(image.getWidth(this),image.getHeight(this));
    if (needsFit){
      //Need to fit image to new bounds
      needsFit = false;
      fitView(minX, maxX, minY, maxY);
    }
    switch (mode){
      case 0:
        //Zoom in: picking a zoom rectangle using the mouse
        if ((Math.abs(mouseX - pressX) >= 3) &&
            (Math.abs(mouseY - pressY) >= 3) && dragging){
          if (selection == null)
            selection = new Rectangle();
          if (mouseX < pressX)
            selection.x = mouseX;
          else
            selection.x = pressX;
          if (mouseY < pressY)
            selection.y = mouseY;
          else
            selection.y = pressY;
          selection.width = Math.abs(mouseX - pressX);
          selection.height = Math.abs(mouseY - pressY);
          //Constrain selection to be inside the visible image
          selection = selection.intersection(visibleRect);
        }
        else
          selection = null;
        break;
      case 1:
        //Zoom out
        selection = null;
        // In zoom out mode the anchor follows the mouse, so switching to pan mode does not jump.
        anchorX = mouseX;
        anchorY = mouseY;
        break;
      case 2:
        //Pan by the distance moved since the last update
        selection = null;
        anchorX = mouseX;
        anchorY = mouseY;
        pan(dx,dy);
        break;
    }
    updateImageRect();
    return true;
  }
  
  /** Fill areas of the display outside the visible part of the image with the current color.
    * @param g Graphics context to use for drawing.
    */
  private void dimOutsideView(Graphics g){
    // Fills the four bands around visibleRect with the current color. The bands overlap at the
    // corners.
    g.fillRect(0,0,size().width,visibleRect.y);
    g.fillRect(0,0,visibleRect.x,size().height);
    g.fillRect(visibleRect.x + visibleRect.width,0,size().width - (visibleRect.x + visibleRect.width),size().height);
    g.fillRect(0, visibleRect.y + visibleRect.height,size().width,size().height - (visibleRect.y + visibleRect.height));
  }

  /**Paint hotspots onto the image.
   */
  private void paintHotspots(Graphics g){
    float[] position = {-1,-1};
    if (visibleRect.inside(mouseX, mouseY))
      //Mouse is inside view, set location 
      screenToImage(position);
    for (int i=0;i<hotspotCount;i++){
      if (hotspots[i] != null){
        int[] tmpPoint = new int[2];
        toScreenPoint(hotspots[i].posX, hotspots[i].posY, tmpPoint);
        hotspots[i].draw(0, position[0], position[1],
          appletContext,g,visibleRect,imageRect, viewport);
        hotspots[i].drawLabel(0, size().width, size().height, mouseX, mouseY, tmpPoint[0], tmpPoint[1], g);
      }
    }
  }
  
  public Player getPlayer(){return player;}
  
  public float[] getViewBounds(){
    float[] result = new float[4];
    result[0]= getViewLeft();
    result[1]= getViewRight();
    result[2]= getViewTop();
    result[3]= getViewBottom();
    return result;
  }

  /** Handle mouse and keyboard events. Shift selects zoom out mode, control selects pan mode.<br>
    */
  public boolean handleEvent(Event e){
    // Shift takes precedence over control. With neither key held, the mode stays unchanged.
    if(e.shiftDown())
      setMode(1);
    else if (e.controlDown())
      setMode(2);
    return super.handleEvent(e);
  }
  
  /** Configure zoomScale, panX and panY so that bounds as specified will just be in the view.<br>
    */ 
  private void fitView(float left, float right, float top, float bottom){
    if (image == null)
      return;
    // The local imageSize shadows the field for this computation.
    Dimension imageSize =new Dimension(image.getWidth(this),image.getHeight(this));
    //Calculate new zoomScale, panX and panY that will fill the specified bounds
    float targetShapeRatio = (float)viewport.width / viewport.height;
    float rectShapeRatio =(((right-left)*imageSize.width) / ((bottom-top)*imageSize.height));
    int newPanX, newPanY;
    double oldZoom = zoomScale;
    // Compare the aspect ratios to decide whether width or height limits the fit. The other axis
    // is then centred or aligned.
    if (rectShapeRatio > targetShapeRatio){
      //Rectangle is wider than target
      zoomScale = viewport.width / ((double) (right - left) * imageSize.width);
      // Restores the previous scale and returns before the pan is touched, so the view is left
      // exactly as it was.
      if ((zoomScale > 32.0) && fitToWindow){
        zoomScale = oldZoom;
        //Number too big, don't bother trying to fit!
        return;
      }
      // Magnification beyond 1:1 is not allowed. The bounds are widened about their centre by
      // zoomScale and clamped to 0..1, so at 1:1 they fill the viewport. For example, 0.4..0.6 at
      // scale 2 becomes 0.3..0.7.
      if ((zoomScale > 1.0) && (fitToWindow == false)){
        float xCenter =(left + right)/2;
        float halfWidth =(float)(((right-left)/2.0f)*zoomScale);
        left = (float)Math.max(0.0, xCenter - halfWidth);
        right = (float)Math.min(1.0, xCenter + halfWidth);
        float yCenter =(top + bottom)/2;
        float halfHeight =(float)(((bottom-top)/2.0f)*zoomScale);
        top = (float)Math.max(0.0, yCenter - halfHeight);
        bottom = (float)Math.min(1.0, yCenter + halfHeight);
        //Reduce zoom to 1:1
        zoomScale =1.0;
        if (zoomController != null)
          zoomController.notifyMaxZoom();
      }
      if (viewport.width > (int)Math.ceil(zoomScale * imageSize.width))
        //Image is narrower than the view, center it
        newPanX = (int)(viewport.x - (size().width / 2) + (viewport.width/2) + (((viewport.width /(2.0 * zoomScale * imageSize.width)) - 0.5) * (zoomScale * imageSize.width)));
      else
        //Ensure view is kept completely within visible window area
        newPanX = (int)(viewport.x - (left*zoomScale*imageSize.width));
      if (viewport.height > (int)Math.ceil(zoomScale * imageSize.height))
        //Image is shorter than the view, center it
        newPanY = (int)(viewport.y - (size().height / 2) + (viewport.height/2) + (((viewport.height /(2.0 * zoomScale * imageSize.height)) - 0.5) * (zoomScale * imageSize.height)));
      else
        //Ensure view is kept completely within visible window area
        newPanY = (int)(viewport.y - (((top+bottom)-(viewport.height/(zoomScale*imageSize.height))) / 2.0) * zoomScale * imageSize.height);
    }else{
      //Rectangle is taller than target
      zoomScale = viewport.height / ((double)(bottom - top) * imageSize.height);
      if ((zoomScale > 32.0) && fitToWindow){
        zoomScale = oldZoom;
        //Number too big, don't bother trying to fit!
        return;
      }
      if ((zoomScale > 1.0) && (fitToWindow == false)){
        float xCenter =(left + right)/2;
        float halfWidth =(float)(((right-left)/2.0f)*zoomScale);
        left = (float)Math.max(0.0, xCenter - halfWidth);
        right = (float)Math.min(1.0, xCenter + halfWidth);
        float yCenter =(top + bottom)/2;
        float halfHeight =(float)(((bottom-top)/2.0f)*zoomScale);
        top = (float)Math.max(0.0, yCenter - halfHeight);
        bottom = (float)Math.min(1.0, yCenter + halfHeight);
        zoomScale =1.0;
        if (zoomController != null)
          zoomController.notifyMaxZoom();
      }
      if (viewport.width > (int)Math.ceil(zoomScale * imageSize.width))
        //Image is narrower than the view, center it
        newPanX = (int)(viewport.x - (size().width / 2) + (viewport.width/2) + (((size().width /(2.0 * zoomScale * imageSize.width)) - 0.5) * (zoomScale * imageSize.width)));
      else
        //Ensure view is kept completely within visible window area
        newPanX = (int)(viewport.x - (((left+right)-(viewport.width/(zoomScale*imageSize.width))) / 2.0) * zoomScale * imageSize.width);
      if (viewport.height > (int)Math.ceil(zoomScale * imageSize.height))
        //Image is shorter than the view, center it
        newPanY = (int)(viewport.y - (size().height / 2) + (viewport.height/2) + (((viewport.height /(2.0 * zoomScale * imageSize.height)) - 0.5) * (zoomScale * imageSize.height)));
      else
        //Ensure view is kept completely within visible window area
        newPanY = (int)(viewport.y - (top*zoomScale*imageSize.height));
    }
    //Reset pan, then set it relative to the unpanned image rectangle
    panX = 0;
    panY = 0;
    updateImageRect();
    // newPanX is the wanted screen x of the image's left edge. With pan reset, imageRect.x is the
    // unpanned origin (0 here), so the difference divided by the scaled width gives panX.
    panX = ((newPanX - imageRect.x)/(zoomScale*imageSize.width));
    panY = ((newPanY - imageRect.y)/(zoomScale*imageSize.height));
    updateImageRect();
  }

  /** Mouse down event. Kicks off a drag and updates states used for dragging<br>
    */
  public boolean mouseDown(Event event, int x, int y){
    dragging = true;
    pressX = x;
    anchorX = pressX;
    mouseX = pressX;
    pressY = y;
    anchorY = pressY;
    mouseY = pressY;
    return true;
  }
  
  /** Mouse drag event. Updates the mouse position while dragging<br>
    */
  public boolean mouseDrag(Event event, int x, int y){
    if (dragging){
      mouseX = x;
      mouseY = y;
    }
    return true;
  }
  
  /** Mouse exit event. Stops drag operations when the last image was drawn in low quality
    * and requests a repaint.
    */
  public boolean mouseExit(Event event, int x, int y){
    // A drag is cancelled on exit only in low quality mode without the full image.
    if (ViewFlags.lowQuality && !ViewFlags.fullImage){
      dragging = false;
    }
    repaintNeeded = true;
    return true;
  }
    
  /** Mouse move event. Updates mouse position and hotspot hover states<br>
    */
  public boolean mouseMove(Event event, int x, int y){
    mouseX = x;
    // Moving the anchor with the mouse keeps a later pan from jumping by the distance moved
    // without a button pressed.
    anchorX = x;
    mouseY = y;
    anchorY = y;
    //Only check hotspot hover states while hotspots are shown and when no repaint is pending
    if ((!hotspotsShown)||(repaintNeeded))
      return true;
    float[] position = new float[2];
    screenToImage(position);
    //Check if hotspot boundaries have been crossed for hilighting
    for (int i=0;i<hotspotCount;i++){
      if (hotspots[i] == null)
        continue;
      // The hotspot state is toggled only when the hit result differs from hovered. This avoids
      // repaints while the mouse stays inside or outside a hotspot.
      if (hotspots[i].contains(position[0], position[1], imageRect, mouseX, mouseY) == !hotspots[i].hovered){
        //The hotspot "hovered" state needs to be toggled!
        hotspots[i].hovered = hotspots[i].contains(position[0], position[1], imageRect, mouseX, mouseY);
        //Need to paint now!
        repaintNeeded = true;
        if (hotspots[i].hovered){
          frame.setCursor(Frame.HAND_CURSOR);
          overLink = true;
        }else{
          overLink = false;
          setMode(mode);
        }
      }
    } 
    return true;
  }
  
  /** Mouse up event. Handles clicks on hotspots, click zooming and zooming to a dragged rectangle<br>
    */
  public boolean mouseUp(Event event, int x, int y){
    dragging = false;
    mouseX = x;
    mouseY = y;
    // A click is under 3 px on both axes, while a selection needs 3 px or more on both. Movement
    // that meets neither test does nothing except repaint.
    if ((Math.abs(mouseX - pressX) < 3)&&
        (Math.abs(mouseY - pressY) < 3)){      
      if (visibleRect.inside(x, y) == false)
        //Click outside the image, ignore it
        return true;
      float[] position = new float[2];
      if (hotspotsShown){
        screenToImage(position);
        //Test if a hotspot was pressed
        for (int i=0;i<hotspotCount;i++){
          if (hotspots[i] == null)
            continue; 
          if (hotspots[i].contains(position[0], position[1], imageRect, mouseX, mouseY)){
            if (hotspots[i].target != null){
              // The current view bounds are handed to that view before the hotspot is activated.
              player.getRedospot().getViewState().setRegion( getViewLeft(),getViewRight(),getViewTop(),getViewBottom());
              openHotspot(player,hotspots[i]);
            }else if(hotspots[i].getLink() != null){
              if (hotspots[i].getLink().isNewWindow())
                appletContext.showDocument(hotspots[i].getLink().getUrl(), "_blank");
              else if (hotspots[i].getLink().getFrameName() != null)
                appletContext.showDocument(hotspots[i].getLink().getUrl(), hotspots[i].getLink().getFrameName());
              else
                appletContext.showDocument(hotspots[i].getLink().getUrl());
            }
            return true;
          }
        }
      }
      //Handle click which is not on a hotspot: zoom in mode or zoom out mode
      if (mode == 0)
        zoomInAt(mouseX,mouseY);
      else if (mode == 1)
        zoomOutAt(mouseX,mouseY);
    } else if (mode == 0 && selection != null)
      fitView((float)(selection.x - imageRect.x)/imageRect.width, (float)(selection.x + selection.width - imageRect.x)/imageRect.width, (float)(selection.y - imageRect.y)/imageRect.height, (float)(selection.y + selection.height - imageRect.y)/imageRect.height);
    repaintNeeded = true;
    return true;
  }

  /** Only requests a repaint; drawing is done by paintView.
    */
  public void paint(Graphics g) {
    repaintNeeded = true;
  }
  
  public void pan(int dx,int dy){
    double oldPanX = panX, oldPanY = panY;
    panX += dx/(zoomScale*imageSize.width);
    panY += dy/(zoomScale*imageSize.height);
    updateImageRect();
    // Once less than half the viewport width would show image and the image reaches a viewport
    // edge, the horizontal move is undone. An image lying wholly inside the viewport never touches
    // an edge, so it moves freely. The restored pan takes effect at the next updateImageRect.
    if (visibleRect.width < viewport.width/2){
      //Undo the horizontal move if it put an edge of the image at or beyond the viewport edge
      if ((visibleRect.x <= viewport.x) || (visibleRect.x + visibleRect.width >= viewport.x + viewport.width))
        panX = oldPanX;
    }
    //Now repeat verification to check up/down movement
    if (visibleRect.height < viewport.height/2){
      //Undo the vertical move if it put an edge of the image at or beyond the viewport edge
      if ((visibleRect.y <= viewport.y) || (visibleRect.y + visibleRect.height >= viewport.y + viewport.height))
        panY = oldPanY;
    }
  }

  /** Process mouse button events for this component.
   */
  public void processMouseEvent(MouseEvent e){
    //Ignore the popup trigger and the event following it
    if (e.isPopupTrigger()){
      popupTriggered = true;
    }else if (popupTriggered){
      popupTriggered = false;
    }else{
      switch (e.getID()){
      case MouseEvent.MOUSE_PRESSED:
        pressed = true;
        dragging = true;
        mouseX = pressX = anchorX = e.getX();
        mouseY = pressY = anchorY = e.getY();
        break;
      case MouseEvent.MOUSE_RELEASED:
        //Use press and release locations to determine if this was really a click
        dragging = false;
        mouseX = e.getX();
        mouseY = e.getY();
        if ((Math.abs(mouseX - pressX) < 3)&&
            (Math.abs(mouseY - pressY) < 3)){      
          float[] position = new float[2];
          if (hotspotsShown){
            screenToImage(position);
            //Test if a hotspot was pressed
            for (int i=0;i<hotspotCount;i++)
              if ((hotspots[i] != null) && (hotspots[i].contains(position[0], position[1], imageRect, mouseX, mouseY))){
                if (hotspots[i].target != null){
                  player.getRedospot().getViewState().setRegion( getViewLeft(),getViewRight(),getViewTop(),getViewBottom());
                  openHotspot(player,hotspots[i]);
                }else if (hotspots[i].getLink() != null){
                  if (hotspots[i].getLink().isNewWindow())
                    appletContext.showDocument(hotspots[i].getLink().getUrl(), "_blank");
                  else if (hotspots[i].getLink().getFrameName() != null)
                    appletContext.showDocument(hotspots[i].getLink().getUrl(), hotspots[i].getLink().getFrameName());
                  else
                    appletContext.showDocument(hotspots[i].getLink().getUrl());
                }
                super.processMouseEvent(e);
                return;
              }
          }
          //Zoom in mode or zoom out mode
          if (mode == 0)
            zoomInAt(mouseX,mouseY);
          else if (mode == 1)
            zoomOutAt(mouseX,mouseY);
        } else if ((mode == 0)&&(selection != null))
          fitView((float)(selection.x - imageRect.x)/imageRect.width, (float)(selection.x + selection.width - imageRect.x)/imageRect.width, (float)(selection.y - imageRect.y)/imageRect.height, (float)(selection.y + selection.height - imageRect.y)/imageRect.height);
        repaintNeeded = true;
      }
    }
    super.processMouseEvent(e);
  }
  
  /** Process mouse motion events for this component.
   */
  public void processMouseMotionEvent(MouseEvent e){
    switch (e.getID()){
    case MouseEvent.MOUSE_MOVED:
      //Update mouse location
      mouseX = anchorX = e.getX();
      mouseY = anchorY = e.getY();
      if (hotspotsShown)
        //Update hotspot display
        repaintNeeded = true;
      break;
    case MouseEvent.MOUSE_DRAGGED:
      //Drag occurred. Update mouse location and trigger an update
      mouseX = e.getX();
      mouseY = e.getY();
      if (!overLink)
        repaintNeeded = true;
      repaintNeeded = true;
    }
    super.processMouseMotionEvent(e);
  }
  
  /** Starts auto play if needed and repaints the view when required.
    * @return true if the view was repainted, otherwise false.
    */
  protected boolean animationStep(){
    //If the player has some audio and autoPlay is enabled, start auto play
    if (autoplay && canAutoPlay()){
      pauseAutoPlay();
      player.startAutoPlay();
    }
    
    // While dragging, every update redraws, so the selection and pan follow the mouse.
    if (!repaintNeeded && (!dragging) && (!forceRepaint))
      return false;
    repaintNeeded = false;
    paintView();
    return true;
  }
  
  /** Perform actual drawing to canvas.
    * Draws the status message if one is set, otherwise the image if it is loaded.
    */
  synchronized private void paintView(){
    if (viewport == null)
      //Abort if viewport is not set
      return;
    // A status message takes over the canvas. Since setStatusMessage accepts only the first
    // message, the image is not drawn once one is set.
    if (this.primaryMessage != null){
      Graphics g = getGraphics();
      FontMetrics metrics = g.getFontMetrics();
      g.setColor(Color.white);
      g.fillRect(viewport.x, viewport.y, viewport.width, viewport.height);
      g.setColor(Color.black);
      g.drawString(primaryMessage, viewport.x + (viewport.width >> 1)-(metrics.stringWidth(primaryMessage) >> 1), viewport.y + (viewport.height >> 1));
      if (secondaryMessage != null)
        g.drawString(secondaryMessage, viewport.x + (viewport.width >> 1)-(metrics.stringWidth(secondaryMessage) >> 1),viewport.y + (viewport.height >> 1) + metrics.getHeight());
      g.dispose();
      return;
    };
    //Do the actual drawing of the image
    if (updateInteraction()){
      if (offscreenImage == null)
        offscreenImage = createImage(size().width, size().height);
      //Make sure the buffer image matches the visible area, create new image if necessary
      if (bufferImage == null)
        bufferImage = createImage(visibleRect.width, visibleRect.height);
      // The buffer must match the visible size exactly, because it is copied one-to-one onto
      // visibleRect.
      if ((bufferImage.getWidth(this) != visibleRect.width) || (bufferImage.getHeight(this) != visibleRect.height))
        bufferImage = createImage(visibleRect.width, visibleRect.height);
      Graphics bufferGraphics =bufferImage.getGraphics();
      if (ViewFlags.lowQuality || ViewFlags.fullImage || ViewFlags.cropToView == false)
        bufferGraphics.drawImage(image, imageRect.x - visibleRect.x, imageRect.y - visibleRect.y, imageRect.width, imageRect.height, this);
      else{
        //Draw only the visible part of the source image
        float horRatio = (float)image.getWidth(this)/imageRect.width;
        float verRatio = (float)image.getHeight(this)/imageRect.height;
        bufferGraphics.drawImage(image, 0,0, visibleRect.width, visibleRect.height, (int)((visibleRect.x - imageRect.x)*horRatio), (int)((visibleRect.y - imageRect.y)*verRatio), (int)((visibleRect.x - imageRect.x + visibleRect.width)*horRatio), (int)((visibleRect.y - imageRect.y + visibleRect.height)*verRatio),this);
      }
      bufferGraphics.dispose();
      //Copy buffer image to the screen
      Graphics g = getGraphics();
      dimOutsideView(g);
      g.drawImage(bufferImage,visibleRect.x, visibleRect.y, visibleRect.width, visibleRect.height,this);
      //Update hotspots on the displayed image
      if (hotspotsShown)
        paintHotspots(g);
      //Draw selection rectangle if needed
      if (selection != null){
        g.setColor(Color.black);
        // In XOR mode, drawing the same rectangle again erases it. Two nested outlines keep the
        // frame visible on both light and dark areas.
        g.setXORMode(Color.white);
        g.drawRect(selection.x,selection.y, selection.width - 1,selection.height - 1);
        g.drawRect(selection.x + 1,selection.y + 1, selection.width - 3,selection.height - 3);
        g.setPaintMode();
      }      
      //Play pending audio once the image has been drawn
      if (audioPending){
        player.playAudio();
        audioPending = false;
      }
      g.dispose();
    } else{
      //No image yet, try again on the next update
      repaintNeeded = true;
    }
  }
  
  /** Set a status message to be displayed on the canvas in place of the
    * normal image display.
    * @param primary Main message to be displayed.
    * @param secondary Subordinate message to be displayed.
    * @note Once an initial message has been set, any subsequent calls to this method will be ignored.
    */
  private void setStatusMessage(String primary, String secondary){
    // Only the first status message is kept, and it is never cleared here.
    if (primaryMessage != null)
      return;
    primaryMessage = primary;
    secondaryMessage = secondary;
    repaintNeeded = true;
  }
  
  protected void initView(){
    if (viewport == null)
      viewport = new Rectangle(0,0, bounds().width, bounds().height - settings.controlBarHeight);
    if (imageName == null){
      //Show loading screen if no image is set
      setStatusMessage(BaseViewer.loadingMessage, BaseViewer.loadingDetail);
      return;
    }
    else{
      if (panel == null){
        panel = new ControlPanel(this,bounds().height, appletContext,documentBase,baseName,false,false,false);
        placePanel();
        //Test if any hotspots are available and enable the hotspot button if needed
        for (int i=hotspotCount-1;i>=0;i--)
          if (hotspots[i] != null){
            panel.enableButton(ControlPanel.HOTSPOTS);
            break;
          }
        if (hotspotsShown)
          panel.setButtonState(ControlPanel.HOTSPOTS,ControlPanel.ON);
      }
    }
    requestFocus();
  }
  
  /** Free resources owned by this object
   */
  protected void dispose(){
    appletContext = null;
    image = null;
    if (panel != null){
      panel.dispose();
      panel = null;
    }
    if (zoomController != null)
      zoomController = null;
    if (offscreenImage != null)
      offscreenImage.flush();
    if (imageResource != null)
      imageResource.dispose();
    removeAll();
    offscreenImage = null;
    imageResource = null;
  }

  @Override
  public void update(Graphics g){
    paint(g);
  }

  /** Recalculate the screen rectangle of the scaled, panned image and the visible part of it.<br>
   * Call after a pan or zoom operation.
   */
  private void updateImageRect(){
    //Get current image dimensions
    Dimension imageSize = new Dimension(image.getWidth(this),image.getHeight(this));
    // Nudges both edges by a ten-thousandth of a pixel before rounding, so a value that floating
    // error leaves just under a .5 boundary rounds like the exact value. For example, 12.4999999
    // becomes 12.5000999 and rounds to 13, as 12.5 does.
    double boundaryCorrectionX = 0.0001;
    double boundaryCorrectionY= 0.0001;
    // panX is a fraction of the scaled width, so multiplying by zoomScale and the image width
    // gives pixels. For example, panX -0.25 at zoomScale 2 with an 800 px image puts the left edge
    // near -400.
    double imageLeft = boundaryCorrectionX + (panX*zoomScale)*imageSize.width;
    double imageTop = boundaryCorrectionY + (panY*zoomScale)*imageSize.height;
    imageRect.reshape((int)(Math.round(imageLeft)),(int)(Math.round(imageTop))
          ,(int)(Math.round(imageSize.width*zoomScale)),(int)(Math.round(imageSize.height*zoomScale)));
    //Given original image rectangle, determine how much of it is visible
    visibleRect = imageRect.intersection(viewport);
  }
  
  public void triggerFirstLink(){
    for (int i=0;i<hotspotCount;i++)
      if (hotspots[i] != null && hotspots[i].target != null){
        player.getRedospot().getViewState().setRegion( getViewLeft(),getViewRight(),getViewTop(),getViewBottom());
        openHotspot(player,hotspots[i]);
        break;
      }
  }
  
  /** Handle zoom in operations, centring the view around the selected coordinates.
   */
  private void zoomInAt(int x, int y){
    double oldZoom = zoomScale;
    zoomScale *=2.0;
    // Without fitToWindow the scale is capped at 1. The controller is told only when the view was
    // already at 1:1, that is, when a zoom-in request could not magnify further.
    if ((zoomScale > 1.0)&&(fitToWindow == false)){
      //Reduce zoom to 1:1
      zoomScale =1.0;
      if ((zoomController != null)&&(oldZoom == zoomScale))
        zoomController.notifyMaxZoom();
    }
    //Don't go higher than 32:1 magnification
    if (zoomScale > 32.0)
      zoomScale = oldZoom;
    //Rescale pan amounts for the new zoom
    panX *= oldZoom/zoomScale;
    panY *= oldZoom/zoomScale;
    //Move the selected point to the center of the viewport
    panX -= ((x - imageRect.x)*zoomScale/oldZoom + imageRect.x - (viewport.x + (viewport.width/2)))/(zoomScale*imageSize.width);
    panY -= ((y - imageRect.y)*zoomScale/oldZoom + imageRect.y - (viewport.y + (viewport.height/2)))/(zoomScale*imageSize.height);
    repaintNeeded = true;
  }
  
  private void zoomOutAt(int x, int y){
    double oldZoom = zoomScale;
    zoomScale /=2.0;
    //If the image will be too small to fill the viewport at the current scale, enlarge it as required
    if (((zoomScale*imageSize.width)<(viewport.width/1.95))&&
        ((zoomScale*imageSize.height)<(viewport.height/1.95))){
      zoomScale = Math.min(viewport.width/(1.95*imageSize.width), viewport.height/(1.95*imageSize.height));
      //Limit zoomScale to 100%
      if (zoomScale > 1.0)
        zoomScale = 1.0;
    }
    //Rescale pan amounts for the new zoom
    panX *= oldZoom/zoomScale;
    panY *= oldZoom/zoomScale;
    //Move the selected point to the center of the viewport
    panX -= ((x - imageRect.x)*zoomScale/oldZoom + imageRect.x - (viewport.x + (viewport.width/2)))/(zoomScale*imageSize.width);
    panY -= ((y - imageRect.y)*zoomScale/oldZoom + imageRect.y - (viewport.y + (viewport.height/2)))/(zoomScale*imageSize.height);
    repaintNeeded = true;
  }
}
