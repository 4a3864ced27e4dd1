package app.zoom.view;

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
import java.net.MalformedURLException;
import java.net.URL;

import unnamed.ViewFlags;
import unnamed.vtjpeg;
import app.zoom.control.ZoomController;
import app.zoom.ui.ControlPanel;
import app.zoom.viewer.core.version.VersionInfo;
import app.zoom.viewer.core.player.Player;

public class ImageZoomPanel extends BaseViewer
{
 private static String customerServiceUrl="http://www.viewer-vendor.example/zoom/customerService/viewers_landing.html";
 public static final String copyright="\u00a92000 Example Imaging Corp. All rights reserved.";

 private vtjpeg player=null;
 private String errorTitle;
 private String errorMessage;
 private String altIcon=null;

 private VersionInfo settings;
 private AppletContext appletContext;
 private MediaTracker mediaTracker;
 private boolean needsInit=true;

 /**
  * Image holding all frames of the loaded picture.
  */
 private Image viewImage=null;

 private boolean imageReady=false;

 private int tileRows=0;

 /**
  * Offscreen image for double buffering.
  */
 private Image offscreenImage=null;

 /**
  * Buffer for extracted image region, matching view rectangle.
  */
 private Image viewBuffer=null;

 /**
  * Current viewport rectangle.
  */
 private Rectangle viewBounds=null;

 private Rectangle clipBounds=null;

 private boolean dragging;

 /**
  * Tells the user when a zoom-in can't magnify further.
  */
 private ZoomController zoomController=null;

 private Thread playThread=null;

 private int startFrame;

 private boolean interactive;

 private int displayMode=2;

 private boolean inspectMode;
 private int pressX,pressY;
 private int lastX,lastY;
 private int mouseX,mouseY;

 private int dragStepX;
 private int dragStepY;

 /**
  * The frame number currently on the screen.
  */
 private int frame=0;

 /**
  * The frame number we are moving towards.
  */
 private int targetFrame=1;

/**
 * Minimum x bound of target view given in relative coordinates (0.0-1.0).
 */
 private float minX=0.0f;

/**
 * Maximum x bound of target view given in relative coordinates (0.0-1.0).
 */
 private float maxX=1.0f;

/**
 * Minimum y bound of target view given in relative coordinates (0.0-1.0).
 */
 private float minY=0.0f;

/**
 * Maximum y bound of target view given in relative coordinates (0.0-1.0).
 */
 private float maxY=1.0f;


 private float spinSpeed=0.0f;

 private int savedFrame=0;
 private float savedMinX=0.0f;
 private float savedMaxX=1.0f;
 private float savedMinY=0.0f;
 private float savedMaxY=1.0f;
 private boolean hasSavedView=false;

 private double panX=0.0;
 private double panY=0.0;

 private boolean reverse=false; 

 private double zoom=1.0;

 /**
  * Rectangle of the component that intersects with the displayed image.
  */
 private Rectangle visibleRect;

 /**
  * Rectangle of the current frame in component coordinates.
  */
 private Rectangle imageRect;

 private Rectangle fullImageRect;

 private int columns=0;

 private int rows=0;

 private float startAngle;
 private float endAngle;
 private float startRange;
 private float endRange;

 private int imageWidth;
 private int imageHeight;
 private int tileStepX,tileStepY;

 private boolean tiled;

 private boolean movingForward;

 private int frameDelay;

 public ImageZoomPanel(URL url,
		   AppletContext ac,
		   int mode,
		   Dimension size,
		   Frame parent,
		   boolean interactive,
		   String title,
		   String subtitle,
		   String altIcon,
		   String altSplash,
		   vtjpeg player,
		   VersionInfo settings)
 {
  this.player=player;
  this.interactive=interactive;
  documentBase=url;
  appletContext=ac;
  startFrame=mode;
  this.altIcon=altIcon;
  sourceName=altSplash;
  setLayout(null);

  fullImageRect=new Rectangle(0,0,0,0);
  imageRect=new Rectangle(0,0,0,0);
  visibleRect=new Rectangle(0,0,0,0);

  displayMode=mode;
  super.frame=parent;

  this.settings=settings;
  settings.load();
  customerServiceUrl=settings.supportUrl;

  setMode(3);
  reshape(0,0,size.width,size.height);

  zoomController=new ZoomController(this,appletContext,!this.interactive,settings);

  tracking=false;

  // Keeps the pointer far outside the component until a real mouse event arrives.
  pressX=pressY=mouseX=mouseY=lastX=lastY=-1000;
  inspectMode=false;
 }

 /**
  * Computes canvas-relative coordinates from image-relative coordinates [0.0-1.0].
  * @param x x image-relative pixel coordinate 0.0-1.0
  * @param y y image-relative pixel coordinate 0.0-1.0
  * @param coords location to place computed canvas coordinates
  */
 private void imageToScreenPoint(float x,float y,int[] coords)
 {
  coords[0]=(int)(imageRect.width*x)+imageRect.x;
  coords[1]=(int)(imageRect.height*y)+imageRect.y;
 }

 /**
  * Zooms the displayed image by a factor of 2.
  */
  public void zoomIn()
  {
   // Zooms about the viewport centre while it lies over the image, otherwise about the centre of
   // the visible part.
   if(visibleRect.inside(viewBounds.x+viewBounds.width/2
                        ,viewBounds.y+viewBounds.height/2))
   {
    zoomInAt(viewBounds.x+viewBounds.width/2
            ,viewBounds.y+viewBounds.height/2);
   }
   else
   {
    zoomInAt(visibleRect.x+visibleRect.width/2
            ,visibleRect.y+visibleRect.height/2);
   }
  }

 /**
  * Zooms the displayed image by a factor of 0.5.
  */
  public void zoomOut()
  {
   if(visibleRect.inside(viewBounds.x+viewBounds.width/2
                        ,viewBounds.y+viewBounds.height/2))
   {
    zoomOutAt(viewBounds.x+viewBounds.width/2
             ,viewBounds.y+viewBounds.height/2);
   }
   else
   {
    zoomOutAt(visibleRect.x+visibleRect.width/2
             ,visibleRect.y+visibleRect.height/2);
   }
  }


 /**
  * Returns the current frame number, counting from 1.
  */
 public int getFrameNumber()
 {
  return(frame+1);
 }

 /**
  * Returns the normalized value of the left edge of the image bounds.
  */
 public float getVisibleLeft()
 {
  if(visibleRect!=null && imageRect!=null)
  {
   // A fraction of the frame's width, going below 0 or above 1 when the frame does not fill the
   // viewport. With imageRect x=-100 and width 800, visibleRect x=0 gives 0.125.
   return((float)(visibleRect.x-imageRect.x)/(float)imageRect.width);
  }
  return(0.0f);
 }

 /**
  * Returns the normalized value of the right edge of the image bounds.
  */
 public float getVisibleRight()
 {
  if(visibleRect!=null && imageRect!=null)
  {
   return((float)(visibleRect.x+visibleRect.width-imageRect.x)/(float)imageRect.width);
  }
  return(0.0f);
 }

 /**
  * Returns the normalized value of the top edge of the image bounds.
  */
 public float getVisibleTop()
 {
  if(visibleRect!=null && imageRect!=null)
  {
   return((float)(visibleRect.y-imageRect.y)/(float)imageRect.height);
  }
  return(0.0f);
 }

 /**
  * Returns the normalized value of the bottom edge of the image bounds.
  */
 public float getVisibleBottom()
 {
  if(visibleRect!=null && imageRect!=null)
  {
   return((float)(visibleRect.y+visibleRect.height-imageRect.y)/(float)imageRect.height);
  }
  return(0.0f);
 }

 /**
  * Turns inspect mode off.
  */
 public void hideHotspots()
 {
  inspectMode=false;
  if(panel!=null)
  {
   panel.setButtonState(ControlPanel.HOTSPOTS,ControlPanel.OFF);
  }
  repaintNeeded=true;
 }

 /**
  * Convenience function for converting image coordinates [0.0-1.0] to screen coordinates.
  * @param x x image-relative location (0.0-1.0).
  * @param y y image-relative location (0.0-1.0).
  * @param coords location to place device-relative results
  */
 private void imageToScreen(float x,float y,int[] coords)
 {
  coords[0]=(int)(imageRect.width*x)+imageRect.x;
  coords[1]=(int)(imageRect.height*y)+imageRect.y;
 }

 // Removes the hotspot at the given index.
 //
 public void removeHotspot(int index)
 {

  hotspots[index]=null;
  int i;


  for (i=hotspotCount-1; i>=0; i--)
  {
   if (hotspots[i] != null)
   {
       return;
   }
  }


 }


 /**
  * Resets the current view to the original one.
  */
 public void resetView()
 {
  setMode(3);
  tilesPerRow=0;
  setSpinSpeed(spinSpeed);
  player.playAudio();
  if(panel!=null)
  {
   panel.setMode(3);
  }

  player.playAudio();
  setMode(3);
  repaintNeeded=true;
 }

 /**
  * Move the display to the given frame and view region.
  * @param frameIndex frame to show.
  * @param minX left x bounds in relative coordinates.
  * @param maxX right x bounds in relative coordinates.
  * @param minY top y bounds in relative coordinates.
  * @param maxY bottom y bounds in relative coordinates.
  * @param immediate true to move the view without saving the current settings;
  *                  false to restore the current view after the next redraw.
  */
 public void moveToRegion(int frameIndex,
                         float minX,
                         float maxX,
                         float minY,
                         float maxY,
                         boolean immediate)
 {
  if(immediate)
  {
   setTargetView(frameIndex,minX,maxX,minY,maxY);
  }
  else
  {
   // Save the fact that we have saved a view.
   hasSavedView=true;

   savedMinX=this.minX;
   savedMaxX=this.maxX;
   savedMinY=this.minY;
   savedMaxY=this.maxY;
   // targetFrame is saved rather than the frame on screen, so the restore goes back to where the
   // view was heading.
   savedFrame=targetFrame;

   setTargetView(frameIndex,minX,maxX,minY,maxY);
  }
 }

 /**
  * Loads a new image to the viewer.
  */
 public void loadImage(String url,
                       int columns,
                       int rows,
                       float startAngle,
                       float endAngle,
                       float startRange,
                       float endRange,
                       int width,
                       int height,
                       boolean reverse,
                       boolean tiled,
                       float spinSpeed,
                       boolean inspect,
                       boolean initialDraw)
 {
  this.spinSpeed=spinSpeed;
  setSpinSpeed(spinSpeed);
  drawOnInit=initialDraw;

  // Required parameters
  this.columns=columns;
  this.rows=rows;
  singleFrame=columns*rows==1;

  this.startAngle=startAngle;
  this.endAngle=endAngle;
  this.startRange=startRange;
  this.endRange=endRange;
  this.imageWidth=width;
  this.imageHeight=height;
  this.reverse=reverse;
  this.tiled=tiled;
  int power,largerSide;

  if(this.tiled)
  {
   largerSide=this.imageWidth;
   if(largerSide<this.imageHeight)
   {
    largerSide=this.imageHeight;
   }

   // Rounds the larger side up to a power of two, starting at 2. For a 300x200 image the loop goes
   // 2, 4, ... 256, 512, so each tile slot is 512x512.
   for(power=2; power<largerSide; power=power<<1); // get higher power of 2
   tileStepX=power;
   tileStepY=power;
  }
  else
  {
   tileStepX=this.imageWidth;
   tileStepY=this.imageHeight;
  }

  // This check comes before the divisions by columns and rows below, so a zero count never reaches
  // them.
  if(this.columns==0 ||
     this.rows==0 ||
     this.imageWidth==0 ||
     this.imageHeight==0)
  {
   showError("Could not load the FlashPix image.","Verify that the URL is correct in the html file.");
   return;
  }

  // Pixels of drag needed to step one frame, capped at 40. A 400 px wide view with 36 columns
  // gives 11 px per frame.
  dragStepX=size().width/this.columns;
  if(dragStepX>40)
  {
   dragStepX=40;
  }
  dragStepY=size().height/this.rows;
  if(dragStepY>40)
  {
   dragStepY=40;
  }

  if(inspect)
  {
   showHotspots();
  }
  else
  {
   hideHotspots();
  }

  imageReady=false;
  try
  {
   viewImage=Toolkit.getDefaultToolkit().getImage(new URL(documentBase,url));
  }
  catch(Exception ex)
  {
   viewImage=null;
   showError("Could not load the FlashPix image.","Verify that the URL is correct in the html file.");
  }
 }

 public void showFrameAndRegion(int frameIndex,
                                float minX,
                                float maxX,
                                float minY,
                                float maxY)
 {
  resetPointer();

  this.frame=frameIndex;
  if(viewBounds==null)
  {
   viewBounds=new Rectangle(0,0,bounds().width,bounds().height-settings.controlBarHeight);
  }
  computeLayout(minX,maxX,minY,maxY);
 }

 public void setInteractive(boolean interactive)
 {
  this.interactive=interactive;
 }

 /**
  * Turns inspect mode on.
  * This allows you to scan the image for hotspots.
  */
 public void showHotspots()
 {
  inspectMode=true;
  if(panel!=null)
  {
   panel.setButtonState(ControlPanel.HOTSPOTS,ControlPanel.ON);
  }
  repaintNeeded=true;
 }

 // Open customer service page
 //
 public void openHelpPage()
 {
  try
  {
   appletContext.showDocument(new URL(customerServiceUrl),"viewerHelp");
  }
  catch(MalformedURLException mfe)
  {
  }
 }

 public void refresh()
 {
  tilesPerRow=0;
  repaintNeeded=true;
 }

// Open vendor page
//
 public void openVendorPage()
 {
  try
  {
   appletContext.showDocument(new URL(vendorUrl),"viewerVendor");
  }
  catch(MalformedURLException mfe)
  {
  }
 }

 /**
  * Converts from device to image coordinates.
  * @param coords place to write the computed image-relative coordinates.
  */
 private void toImageCoords(float[] coords)
 {
  coords[0]=(float)(mouseX-imageRect.x)/(float)imageRect.width;
  coords[1]=(float)(mouseY-imageRect.y)/(float)imageRect.height;
 }

 /**
  * Attempts to change the currently displayed view to show the given
  * region and frame.
  * @return true if the view was successfully changed.
  *         false if the view could not be changed because the image bits were not present.
  */
 private boolean tryUpdateView()
 {
  int dx,dy;

  dx=mouseX-lastX;
  dy=mouseY-lastY;

  // Don't do anything if the image hasn't been set yet from loadImage().
  if(columns<=0 ||
     rows<=0 ||
     imageWidth<=0 ||
     imageHeight<=0 )
  {
   return(false);
  }

  if(viewImage.getWidth(this)<=0)
  {
   return(false);
  }
  if(viewImage.getHeight(this)<=0)
  {
   return(false);
  }
  if(maxY-minY<=0.0f)
  {
   return(false);
  }
  if(maxX-minX<=0.0f)
  {
   return(false);
  }

  // imageReady latches after the first success, so isLoaded is not asked again on later redraws.
  if(!imageReady && !BaseViewer.isLoaded(viewImage,this))
  {
   return(false);
  }

  imageReady=true;

  // Compute viewport.
  if(tilesPerRow==0)
  {
   frame=targetFrame;
   computeLayout(minX,maxX,minY,maxY);
  }

  // Mode 2 pans with the drag. Every other mode steps through frames, with the drag direction
  // inverted.
  switch(mode)
  {
   case 0:
    // fall through
   case 1:
    // fall through
   case 3:
    scrollFrames(-dx,-dy);
    break;

   case 2:
    // Panning consumes the whole movement at once, so the last position is updated here. Frame
    // stepping updates it itself, only when it steps.
    lastX=mouseX;
    lastY=mouseY;
    panView(dx,dy);
    break;
  }

  updateRects();
  return(true);
 }

 private void clearOutsideImage(Graphics g)
 {
  g.setColor(Color.white);
  // Clear the area above the displayed image.
  g.fillRect(0,
             0,
             size().width,
             visibleRect.y);

  // Clear the area left of the displayed image.
  g.fillRect(0,
             0,
             visibleRect.x,
             size().height);

  // Clear the area right of the displayed image.
  g.fillRect(visibleRect.x+visibleRect.width,
             0,
             size().width-(visibleRect.x+visibleRect.width),
             size().height);

  // Clear the area below the displayed image.
  g.fillRect(0,
             visibleRect.y+visibleRect.height,
             size().width,
             size().height-(visibleRect.y+visibleRect.height));
 }

 private void paintHotspots(Graphics g)
 {
  // Coordinates stay at -1 when the pointer is outside the visible image, so no hotspot sees it as
  // inside.
  float relMouse[]={-1.0f,-1.0f};
  if(visibleRect.inside(mouseX,mouseY))
  {
   toImageCoords(relMouse);
  }
  int coords[]=new int[2];
  for(int i=0; i<hotspotCount; ++i)
  {
   if(hotspots[i]!=null)
   {
    imageToScreenPoint(hotspots[i].posX,hotspots[i].posY,coords);
    hotspots[i].draw(frame+1
                  ,relMouse[0]
                  ,relMouse[1]
                  ,appletContext
                  ,g
                  ,visibleRect
                  ,imageRect
                  ,viewBounds);
    hotspots[i].drawLabel(frame+1
                  ,size().width
                  ,size().height
                  ,mouseX
                  ,mouseY
                  ,coords[0]
                  ,coords[1]
                  ,g);
   }
  }
 }

 /**
  * Returns the Player subclass which owns this view.
  */
 public Player getImageSource()
 {
  return(player);
 }

 /**
  * Switches the mode while shift or control is held.
  */
 public boolean handleEvent(Event evt)
 {
  // Holding shift switches dragging to mode 1 (click zooms out), and holding control switches it
  // to mode 2 (drag pans). These modes stay in effect after the key is released.
  if(evt.shiftDown())
  {
   setMode(1);
  }
  else if(evt.controlDown())
  {
   setMode(2);
  }

  return(super.handleEvent(evt));
 }

 /**
  * Produces a new layout for the given region and frame.
  */
 private void computeLayout(float minX,
                            float maxX,
                            float minY,
                            float maxY)
 {
  int left,top;
  // Tiles per row and rows of tiles in the loaded strip; the +5 lets a strip a few pixels short of
  // a whole number of tile steps still count its last tile.
  tilesPerRow=(viewImage.getWidth(this)+5)/tileStepX;
  tileRows=(viewImage.getHeight(this)+5)/tileStepY;

  float viewAspect=(float)viewBounds.width/(float)viewBounds.height;

  // Compares the aspect of the requested region in pixels with the viewport's. A wider region is
  // fitted by width, otherwise by height. Example: a 400x300 view showing all of a 640x480 image
  // is not wider, so zoom=300/480=0.625.
  if((((float)(maxX-minX)*(float)(imageWidth))/
      ((float)(maxY-minY)*(float)(imageHeight)))>viewAspect)
  {
   // Fit the width of the image-relative viewport into the view bounds.
   zoom=(double)viewBounds.width/((maxX-minX)*(float)(imageWidth));

   // Crop the view so that it is never larger than the native image.
   if(zoom>1.0)
   {
    float w;
    float cx;
    w=(float)((maxX-minX)/2.0f*zoom);
    cx=(maxX+minX)/2.0f;
    minX=(float)Math.max(0.0,cx-w);
    maxX=(float)Math.min(1.0,cx+w);

    w=(float)((maxY-minY)/2.0f*zoom);
    cx=(maxY+minY)/2.0f;
    minY=(float)Math.max(0.0,cx-w);
    maxY=(float)Math.min(1.0,cx+w);

    zoom=1.0f;
   }

   // Compute a layout that makes good use of the viewport.
   if(viewBounds.width>(int)Math.ceil(zoom*imageWidth))
   {
    left=(int)(viewBounds.x
               -size().width/2+viewBounds.width/2
               -(double)(frame%tilesPerRow)*(zoom*(double)(tileStepX))
               +((double)viewBounds.width/(2.0*zoom*(double)(imageWidth))-0.5)*((double)zoom*(double)(imageWidth)));

   }
   else
   {
    left=(int)(viewBounds.x
               -(double)(frame%tilesPerRow)*(zoom*(double)(tileStepX))
               -(double)zoom*(double)(minX)*(double)(imageWidth));
   }

   if(viewBounds.height>(int)Math.ceil(zoom*imageHeight))
   {
    top=(int)(viewBounds.y
              -size().height/2+viewBounds.height/2
              -(double)(frame/tilesPerRow)*(zoom*(double)(tileStepY))
              +((double)viewBounds.height/(2.0*zoom*(double)imageHeight)-0.5)*((double)zoom*(double)imageHeight));
   }
   else
   {
    top=(int)(viewBounds.y
              -(double)(frame/tilesPerRow)*(zoom*(double)(tileStepY))
              -(((maxY+minY-(double)viewBounds.height/(zoom*(double)imageHeight))/2.0))*(double)zoom*(double)(imageHeight));

   }
  }
  else
  {
   zoom=(double)viewBounds.height/((maxY-minY)*(float)imageHeight);
   if(zoom>1.0)
   {
    float w;
    float cx;
    w=(float)((maxX-minX)/2.0f*zoom);
    cx=(maxX+minX)/2.0f;
    minX=(float)Math.max(0.0,cx-w);
    maxX=(float)Math.min(1.0,cx+w);

    w=(float)((maxY-minY)/2.0f*zoom);
    cx=(maxY+minY)/2.0f;
    minY=(float)Math.max(0.0,cx-w);
    maxY=(float)Math.min(1.0,cx+w);

    zoom=1.0;
   }
   if(viewBounds.width>(int)Math.ceil(zoom*imageWidth))
   {
    left=(int)(viewBounds.x
               -size().width/2+viewBounds.width/2
               -(double)(frame%tilesPerRow)*(zoom*(double)(tileStepX))
               +((double)size().width/(2.0*zoom*(double)(imageWidth))-0.5)*((double)zoom*(double)(imageWidth)));
   }
   else
   {
    left=(int)(viewBounds.x
               -(double)(frame%tilesPerRow)*(zoom*(double)(tileStepX))
               -(maxX+minX-(double)viewBounds.width/(zoom*(double)(imageWidth)))/2.0*(double)zoom*(double)(imageWidth));
   }

   if(viewBounds.height>(int)Math.ceil(zoom*imageHeight))
   {
    top=(int)(viewBounds.y
              -size().height/2+viewBounds.height/2
              -(double)(frame/tilesPerRow)*(zoom*(double)(tileStepY))
              +((double)viewBounds.height/(2.0*zoom*(double)imageHeight)-0.5)*((double)zoom*(double)imageHeight));
   }
   else
   {
    top=(int)(viewBounds.y
              - (double)(frame/tilesPerRow)*(zoom*(double)(tileStepY))
              - (double)zoom*(double)( minY)*(double)(imageHeight));
   }

  }
  // Apply the viewport transform.
  panX=panY=0.0;
  updateRects();
  // Find current pan position from this frame.
  panX=(left-fullImageRect.x)/(zoom*(double)(tileStepX));
  panY=(top-fullImageRect.y)/(zoom*(double)(tileStepY));
  updateRects();
 }

 public boolean mouseDown(Event evt,int x,int y)
 {
  interacting=true;
  tracking=true;
  pressX=x;
  mouseX=x;
  lastX=x;
  pressY=y;
  mouseY=y;
  lastY=y;
  return(true);
 }

 public boolean mouseDrag(Event evt,int x,int y)
 {
  if(tracking)
  {
   mouseX=x;
   mouseY=y;
  }
  repaintNeeded=true;

  return(true);
 }

 public boolean mouseExit(Event evt,int x,int y)
 {
  // Tracking is cleared on exit only under these flags; otherwise a drag keeps tracking after
  // leaving the component.
  if(ViewFlags.lowQuality && !ViewFlags.fullImage)
  {
   tracking=false;
  }
  repaintNeeded=true;

  return(true);
 }

 public boolean mouseMove(Event evt,int x,int y)
 {
  mouseX=x;
  lastX=x;
  mouseY=y;
  lastY=y;
  if (inspectMode)
  {
   // Hit-testing is skipped while a repaint is already pending.
   if (!repaintNeeded )
   {
    float relMouse[] = {-1.0f,-1.0f};
    toImageCoords(relMouse);
    for (int i = 0; i < hotspotCount; i++)
    {
     if (hotspots[i] != null)
     {
      // Hotspot frame 0 matches every frame; other values are 1-based, like getFrameNumber.
      if ((hotspots[i].frameIndex == 0) || (hotspots[i].frameIndex == frame+1))
      {
       // Compares containment with "not highlighted", so this is true only when the hotspot's
       // highlight must change.
       if ((hotspots[i].contains(relMouse[0],relMouse[1],imageRect,mouseX,mouseY)) == (hotspots[i].hovered==false))
       {
        hotspots[i].hovered = hotspots[i].contains(relMouse[0],relMouse[1],imageRect,mouseX,mouseY);
        repaintNeeded = true;
        if (hotspots[i].hovered)
        {
         super.frame.setCursor(Cursor.HAND_CURSOR);
        }
        else
        {
         setMode(mode);
        }
       }
      }
     }
    }
   }

  }
  return(true);
 }

 public boolean mouseUp(Event evt,int x,int y)
 {
  tracking=false;
  mouseX=x;
  mouseY=y;

  // A release within 2 px of the press counts as a click; anything longer was a drag.
  if (Math.abs(mouseX-pressX)<3 && Math.abs(mouseY-pressY)<3)
  {
      // Clicks outside the visible image are ignored.
      if (!visibleRect.inside(x,y))
      {
    return(true);
      }
      if (inspectMode)
      {
      float relMouse[] = {-1.0f,-1.0f};
      toImageCoords(relMouse);
              for (int i=0; i < hotspotCount; i++)
      {
       if (hotspots[i] != null)
       {
                     if ((hotspots[i].frameIndex == 0) || (hotspots[i].frameIndex == frame+1))
                     {
                        if ((hotspots[i].contains(relMouse[0],relMouse[1],imageRect,mouseX,mouseY)))
                        {
                  if (hotspots[i].target != null)
                        {
                   player.getRedospot().getViewState().setRegion(getVisibleLeft(),getVisibleRight(),getVisibleTop(),getVisibleBottom());
                   player.getRedospot().getViewState().setFrame(getFrameNumber());
                   openHotspot(player,hotspots[i]);
                  }
                  else if (hotspots[i].getLink()!=null)
                  {
                   if (hotspots[i].getLink().isNewWindow())
                   {
                    appletContext.showDocument(hotspots[i].getLink().getUrl(),"_blank");
                   }
                   else
                   {
                    if ( hotspots[i].getLink().getFrameName() != null )
                    {
                     appletContext.showDocument(hotspots[i].getLink().getUrl(),hotspots[i].getLink().getFrameName());
                    }
                    else
                    {
                     appletContext.showDocument(hotspots[i].getLink().getUrl());
                    }
                   }
                  }
          // A click that hit a hotspot does not also zoom.
          return(true);
                }
         }
        }
      }
      }
   if (mode==0)
   {
    zoomInAt(mouseX,mouseY);
   }
   else if (mode==1)
   {
    zoomOutAt(mouseX,mouseY);
   }
  }

  repaintNeeded=true;
  return(true);
 }

 public void paint(Graphics g)
 {
  repaintNeeded=true;
 }

 /**
  * Pans the view location by the given number of pixels in device coordinates.
  * The pan is undone when only a small part of the image remains visible at an edge of the viewport.
  * @param dx Number of pixels to pan in x direction.
  * @param dy Number of pixels to pan in y direction.
  */
 public void panView(int dx,int dy)
 {
  double oldX=panX;
  double oldY=panY;

  // Pixels become tile-step units. At zoom 0.5 with tileStepX 512, one unit is 256 px.
  panX+=dx/((double)zoom*(double)(tileStepX));
  panY+=dy/((double)zoom*(double)(tileStepY));

  updateRects();

  // Limit how far we can pan horizontally.
  if(visibleRect.width<viewBounds.width/2 &&
     (visibleRect.x<=viewBounds.x ||
      visibleRect.x+visibleRect.width>=viewBounds.x+viewBounds.width))
  {
   panX=oldX;
  }

  // Limit how far we can pan vertically.
  if(visibleRect.height<viewBounds.height/2 &&
     (visibleRect.y<=viewBounds.y ||
      visibleRect.y+visibleRect.height>=viewBounds.y+viewBounds.height))
  {
   panY=oldY;
  }
 }

 /**
  * Updates the number of milliseconds to pause betwen displayed frames.
  * The frame delay determines how quickly the image spins,
  * depending on the viewer's spin setting.
  */
 protected void updateFrameDelay()
 {
  movingForward = speed < 0.0f;
  frameDelay=50;
  if(columns>0)
  {
   // The delay is speed divided over the columns, in thousandths, with the sign dropped. For
   // example, speed 3.6 with 36 columns gives 100 ms per frame. A negative speed selects forward
   // motion above.
   frameDelay=Math.abs((int)((speed/(float)columns)*1000.0f));
  }
 }

 public void processMouseEvent(MouseEvent evt)
 {
  // The popup-trigger event sets a flag, and the next mouse event is swallowed with it, so the
  // click that belongs to the popup neither zooms nor opens a hotspot.
  if(evt.isPopupTrigger())
  {
   popupConsumed=true;
  }
  else if(popupConsumed)
  {
   popupConsumed=false;
  }
  else
  {
   switch(evt.getID())
   {
    case MouseEvent.MOUSE_PRESSED:
     interacting=true;
     tracking=true;
     pressX=evt.getX();
     mouseX=pressX;
     lastX=pressX;
     pressY=evt.getY();
     mouseY=pressY;
     lastY=pressY;
     break;

    case MouseEvent.MOUSE_RELEASED:
     tracking=false;
     mouseX=evt.getX();
     mouseY=evt.getY();

     if(Math.abs(mouseX-pressX)<3 &&
        Math.abs(mouseY-pressY)<3)
     {
      if (inspectMode)
      {
       float relMouse[] = {-1.0f,-1.0f};
       toImageCoords(relMouse);
       for (int i=0; i < hotspotCount; i++)
       {
        if (hotspots[i] != null)
        {
         if ((hotspots[i].frameIndex == 0) || (hotspots[i].frameIndex == frame+1))
         {
          if ((hotspots[i].contains(relMouse[0],relMouse[1],imageRect,mouseX,mouseY)))
          {
           if (hotspots[i].target != null)
           {
            player.getRedospot().getViewState().setRegion(getVisibleLeft(),getVisibleRight(),getVisibleTop(),getVisibleBottom());
            player.getRedospot().getViewState().setFrame(getFrameNumber());
            openHotspot(player,hotspots[i]);
           }
           else if (hotspots[i].getLink()!=null)
           {
            if (hotspots[i].getLink().isNewWindow())
            {
             appletContext.showDocument(hotspots[i].getLink().getUrl(),"_blank");
            }
            else
            {
             if ( hotspots[i].getLink().getFrameName() != null )
             {
              appletContext.showDocument(hotspots[i].getLink().getUrl(),hotspots[i].getLink().getFrameName());
             }
             else
             {
              appletContext.showDocument(hotspots[i].getLink().getUrl());
             }
            }
           }
           super.processMouseEvent(evt);
           return;
          }
         }
        }
       }
      }

      if(mode==0)
      {
       zoomInAt(mouseX,mouseY);
      }
      else if(mode==1)
      {
       zoomOutAt(mouseX,mouseY);
      }
     }
     repaintNeeded=true;
     break;
   }
  }

  super.processMouseEvent(evt);
 }

 public void processMouseMotionEvent(MouseEvent evt)
 {
  switch(evt.getID())
  {
   case MouseEvent.MOUSE_MOVED:
    lastX=mouseX=evt.getX();
    lastY=mouseY=evt.getY();

    if (inspectMode)
    {
     repaintNeeded = true;
    }
    break;

   case MouseEvent.MOUSE_DRAGGED:
    mouseX=evt.getX();
    mouseY=evt.getY();

    if(!moving)
    {
     repaintNeeded=true;
    }
    repaintNeeded=true;
    break;
  }

  super.processMouseMotionEvent(evt);
 }

 private void setTargetView(int frameIndex,
                            float minX,
                            float maxX,
                            float minY,
                            float maxY)
 {
  // Set new targets.
  this.targetFrame=frameIndex;
  // Negative frame numbers are clamped to the first frame.
  if(this.targetFrame<0)
  {
   this.targetFrame=0;
  }
  this.minX=minX;
  this.maxX=maxX;
  this.minY=minY;
  this.maxY=maxY;
 }

 private void restoreSavedView()
 {
  hasSavedView=false;

  // Set new targets.
  targetFrame=savedFrame;

  minX=savedMinX;
  maxX=savedMaxX;
  minY=savedMinY;
  maxY=savedMaxY;
 }

 /**
  * Steps through the frames by the given movement in device coordinates.
  * @param dx Horizontal movement, stepping through the columns of a row.
  * @param dy Vertical movement, stepping through the rows.
  */
 private void scrollFrames(int dx,int dy)
 {
  int oldFrame;

  oldFrame=frame;
  // Only the horizontal direction is flipped by reverse.
  dx=reverse?-dx:dx;

  // lastX advances only when at least one frame is stepped, so small moves add up across events
  // until they pass dragStepX.
  if(Math.abs(dx)>dragStepX)
  {
   frame=frame+dx/dragStepX;
   lastX=mouseX;
   if(frame>=0 && (frame/columns)>=(oldFrame/columns))
   {
    if((frame/columns)>(oldFrame/columns))
    {
     // A full 0..360 row wraps around within its row: with 36 columns, stepping +2 from frame 35
     // gives 37, which wraps to 1. Any other range stops at the ends of the row instead.
     if(startAngle==0.0f && endAngle==360.0f)
     {
      while(frame >= (oldFrame/columns+1)*columns)
      {
       frame=frame-columns;
      }
     }
     else
     {
      frame=(oldFrame/columns)*columns+(columns-1);
     }
    }
   }
   else
   {
    if(startAngle==0.0f && endAngle==360.0f)
    {
     while(frame<(oldFrame/columns)*columns)
     {
      frame+=columns;
     }
    }
    else
    {
     frame=(oldFrame/columns)*columns;
    }
   }
  }
  // Vertical steps move a whole row at a time and stop at the first or last row while keeping the
  // column. With 36 columns and 3 rows, stepping two rows up from frame 40 gives -32, which
  // becomes 40%36=4.
  if(Math.abs(dy)>dragStepY)
  {
   int prevFrame=frame;
   frame+=columns*(dy/dragStepY);
   lastY=mouseY;
   if(frame<0)
   {
    frame=prevFrame%columns;
   }
   if(frame>=columns*rows)
   {
    frame=(rows-1)*columns+(prevFrame%columns);
   }
  }
  if(oldFrame!=frame)
  {
   repaintNeeded=true;
  }
 }

 protected boolean animationStep()
 {
  // After an error, animation stops and redraw shows only the message.
  if(errorTitle!=null)
  {
   if(repaintNeeded)
   {
    repaintNeeded=false;
    redraw();
   }
   return(false);
  }

  if(interacting && autoplay && canAutoPlay())
  {
   pauseAutoPlay();
   player.startAutoPlay();
  }

  if(!interacting)
  {
   if(autoplay && canAutoPlay())
   {
    pauseAutoPlay();
    player.startAutoPlay();
   }

   int oldFrame=frame;

   if(movingForward)
   {
    // A step of dragStepX+1 moves exactly one frame while dragStepX is above 1.
    scrollFrames(dragStepX+1,0);
   }
   else
   {
    scrollFrames(-dragStepX-1,0);
   }
   try
   {
    redraw();
   }
   catch(Exception ex)
   {
    ex.printStackTrace();
   }

   // Turn around when the end of the row is reached.
   if(oldFrame==frame)
   {
    movingForward=!movingForward;
   }
   try
   {
    Thread.sleep(frameDelay);
   }
   catch(InterruptedException ex)
   {
    resetPointer();
   }
  }
  else if(repaintNeeded || tracking)
  {
   repaintNeeded=false;
   redraw();
   return(true);
  }

  return(false);
 }

 private void showError(String title,String subtitle)
 {
  // Only the first error is kept and shown.
  if(errorTitle!=null)
  {
   return;
  }

  errorTitle=title;
  this.errorMessage=subtitle;

  repaintNeeded=true;
 }

 /**
  * Computes the area of the source image to be displayed in the viewport,
  * draws this to a buffer image matching the size of the viewport,
  * then draws the viewport buffer to the screen.
  */
 public void redraw()
 {
  Graphics g,g2;

  if(viewBounds==null)
  {
   return;
  }

  if(errorTitle!=null)
  {
   g=getGraphics();
   FontMetrics fm=g.getFontMetrics();
   g.setColor(Color.white);
   g.fillRect(viewBounds.x,
              viewBounds.y,
              viewBounds.width,
              viewBounds.height);
   g.setColor(Color.black);
   g.drawString(errorTitle,
                viewBounds.x+(viewBounds.width>>1)-(fm.stringWidth(errorTitle)>>1),
                viewBounds.y+(viewBounds.height>>1));
   if(errorMessage!=null)
   {
    g.drawString(errorMessage,
                 viewBounds.x+(viewBounds.width>>1)-(fm.stringWidth(errorMessage)>>1),
                 viewBounds.y+(viewBounds.height>>1)+fm.getHeight());
   }
   g.dispose();
   return;
  }

  // While the image or its layout is not ready, another redraw is requested through repaintNeeded
  // instead of drawing.
  if(!tryUpdateView())
  {
   // Request that the image redraw at some later time.
   repaintNeeded=true;
   return;
  }

  // Create offscreen image if we need to.
  if(offscreenImage==null)
  {
   offscreenImage=createImage(size().width,size().height);
  }
  // Allocate viewport buffer to match the size of the view rectangle.
  if(viewBuffer==null)
  {
   viewBuffer=createImage(visibleRect.width,visibleRect.height);
  }
  // Reallocate the image buffer if the view rectangle changes size.
  if(viewBuffer.getWidth(this)!=visibleRect.width ||
     viewBuffer.getHeight(this)!=visibleRect.height)
  {
   viewBuffer=createImage(visibleRect.width,visibleRect.height);
  }

  // Draw the viewport to the viewport buffer.
  g2=viewBuffer.getGraphics();

  if(!ViewFlags.lowQuality && !ViewFlags.fullImage && ViewFlags.cropToView)
  {
   // Adjust the displayed image to match manipulation scale factor.
   float xScale=(float)viewImage.getWidth(this)/
                (float)fullImageRect.width;
   float yScale=(float)viewImage.getHeight(this)/
                (float)fullImageRect.height;
   g2.drawImage(viewImage,
                0,
                0,
                visibleRect.width,
                visibleRect.height,
                (int)((visibleRect.x-fullImageRect.x)*xScale),
                (int)((visibleRect.y-fullImageRect.y)*yScale),

                (int)((visibleRect.x-fullImageRect.x+visibleRect.width)*xScale),
                (int)((visibleRect.y-fullImageRect.y+visibleRect.height)*yScale),
                this);
  }
  else
  {
   // Offset frame rect to view rect.
   g2.drawImage(viewImage,
                fullImageRect.x-visibleRect.x,
                fullImageRect.y-visibleRect.y,
                fullImageRect.width,
                fullImageRect.height,
                this);
  }

  g2.dispose();

  // Draw picture to screen.
  g=getGraphics();

  clearOutsideImage(g);

  // Draw the viewport buffer to the screen.
  g.drawImage(viewBuffer,
              visibleRect.x,
              visibleRect.y,
              visibleRect.width,
              visibleRect.height,
              null);

  if(inspectMode)
  {
   paintHotspots(g);
  }

  if(audioPending)
  {
   player.playAudio();
   audioPending=false;
  }

  g.dispose();
  // A view set with immediate=false is shown for this one redraw; the earlier target is then put
  // back.
  if(hasSavedView)
  {
   restoreSavedView();
  }
 }

 /**
  * Prepares the view and creates the control panel when the viewer starts.
  */
 protected void initView()
 {
  // A speed of zero starts the viewer idle, so it does not spin.
  interacting=speed==0.0f;

  if(needsInit)
  {
   Graphics g=getGraphics();

   if(drawOnInit)
   {
    drawBackground(g);
    needsInit=false;
   }
   else if(progressBar && needsInit)
   {
    drawDeferred(g);
   }

   g.dispose();

   if(viewBounds==null)
   {
    viewBounds=new Rectangle(0,0,bounds().width,bounds().height-settings.controlBarHeight);
   }
  }

  if(panel==null)
  {
   panel=new ControlPanel(this,
                                 bounds().height,
                                 appletContext,
                                 documentBase,
                                 altIcon,
                                 true,
                                 false,
                                 false);

            // The button is enabled only if at least one hotspot slot is filled.
            for (int i = hotspotCount-1; i>=0 ; --i)
   {
    if(hotspots[i]!=null)
    {
     panel.enableButton(ControlPanel.HOTSPOTS);
     break;
    }
   }

   if(inspectMode)
   {
    panel.setButtonState(ControlPanel.HOTSPOTS,ControlPanel.ON);
   }

   panel.setMode(3);
  }

  placePanel();
  setMode(3);

  updateFrameDelay();

  requestFocus();
 }

 /**
  * Releases all internal resources when the viewer is no longer needed.
  */
 protected void dispose()
 {
  appletContext=null;

  viewImage=null;
  if(offscreenImage!=null)
  {
   offscreenImage.flush();
  }
  if(viewBuffer!=null)
  {
   viewBuffer.flush();
  }

  removeAll();
 }

 /**
  * Sets the idle flag so that the automatic spin stops.
  */
 public void resetPointer()
 {
  interacting=true;
 }

 /**
  * Paints without clearing the background first.
  */
 public void update(Graphics g)
 {
  // Skips the default clear before paint to avoid flicker; paint only asks for a redraw.
  paint(g);
 }

 /**
  * Adjusts the rectangles of the image to view after panning and zooming.
  */
 private void updateRects()
 {
  // Moves the strip so the current frame's tile sits at the origin. With tilesPerRow 4, frame 6 is
  // column 2, row 1. The -1.0e-4 makes values that land exactly on a half pixel round down instead
  // of up.
  double left=-(frame%tilesPerRow)*(zoom*(double)(tileStepX))-1.0e-4;
  double top=-(frame/tilesPerRow)*(zoom*(double)(tileStepY))-1.0e-4;

  double lx=left+panX*zoom*(double)(tileStepX);
  double ly=top+panY*zoom*(double)(tileStepY);

  // Set the full image bounds.
  fullImageRect.reshape((int)Math.round(lx),
                        (int)Math.round(ly),
                        (int)Math.round(viewImage.getWidth(this)*zoom),
                        (int)Math.round(viewImage.getHeight(this)*zoom));
  // Set the active frame bounds.
  imageRect.reshape((int)Math.round(lx+(frame%tilesPerRow)*(zoom*(double)(tileStepX))),
                    (int)Math.round(ly+(frame/tilesPerRow)*(zoom*(double)(tileStepY))),
                    (int)Math.round(zoom*imageWidth),
                    (int)Math.round(zoom*imageHeight));
  // Set the intersection of the full image bounds with the viewport bounds.
  visibleRect=imageRect.intersection(viewBounds);
 }

 public void triggerFirstLink()
 {
  for(int i=0; i<hotspotCount; ++i)
  {
   if(hotspots[i]!=null &&
      (hotspots[i].frameIndex==0 ||
       hotspots[i].frameIndex==frame+1))
   {
    if(hotspots[i].target!=null)
    {
     player.getRedospot().getViewState().setRegion(getVisibleLeft(),getVisibleRight(),getVisibleTop(),getVisibleBottom());
     player.getRedospot().getViewState().setFrame(getFrameNumber());
     openHotspot(player,hotspots[i]);
     break;
    }
   }
  }
 }

 // Doubles the zoom, up to 1.0, keeping the given point in the centre of the view.
 private void zoomInAt(int x,int y)
 {
  double oldZoom;

  oldZoom=zoom;
  zoom*=2.0;
  // Zoom stops at native size. notifyMaxZoom fires only when the view was already at 1.0 before
  // this click.
  if(zoom>1.0)
  {
   zoom=1.0;
   if(zoomController!=null && oldZoom==zoom)
   {
    zoomController.notifyMaxZoom();
   }
  }

  // Rescaling pan by oldZoom/zoom keeps its pixel offset unchanged. The next two lines then shift
  // the view so that the clicked point ends up at the viewport centre.
  panX*=oldZoom/zoom;
  panY*=oldZoom/zoom;
  panX-=((x-imageRect.x)*zoom/oldZoom+imageRect.x-(viewBounds.x+viewBounds.width/2))/(zoom*(double)(tileStepX));
  panY-=((y-imageRect.y)*zoom/oldZoom+imageRect.y-(viewBounds.y+viewBounds.height/2))/(zoom*(double)(tileStepY));
  repaintNeeded=true;
 }

 // Halves the zoom, but not below half the viewport, keeping the given point in the centre of the view.
 private void zoomOutAt(int x,int y)
 {
  double oldZoom;

  oldZoom=zoom;
  zoom/=2.0;
  // Zoom-out stops once both sides would fall below half the viewport; the image is then sized to
  // half the viewport. A 640x480 image in a 400x300 view gets min(400/1280, 300/960)=0.3125.
  if(zoom*imageWidth<viewBounds.width/2 &&
     zoom*imageHeight<viewBounds.height/2)
  {
   zoom=Math.min((double)(viewBounds.width)/(2.0*(double)(imageWidth)),
                 (double)(viewBounds.height)/(2.0*(double)(imageHeight)));
   if(zoom>1.0)
   {
    zoom=1.0;
   }
  }
  panX*=oldZoom/zoom;
  panY*=oldZoom/zoom;
  panX-=((x-imageRect.x)*zoom/oldZoom+imageRect.x-(viewBounds.x+viewBounds.width/2))/(zoom*(double)(tileStepX));
  panY-=((y-imageRect.y)*zoom/oldZoom+imageRect.y-(viewBounds.y+viewBounds.height/2))/(zoom*(double)(tileStepY));
  repaintNeeded=true;
 }

}
