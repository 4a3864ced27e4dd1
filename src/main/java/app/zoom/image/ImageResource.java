package app.zoom.image;

import java.awt.Image;
import java.awt.image.BufferedImage;

/** An RGB pixel buffer that is drawn as an Image: write pixels, then commit() copies them into buffer.
  */
public class ImageResource {
  public int width;
  public int height;
  public int[] pixels;
  public Image buffer;

  public ImageResource(int width, int height) {
    this.width = width;
    this.height = height;
    pixels = new int[width * height];
    buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
  }

  public void commit() {
    ((BufferedImage) buffer).setRGB(0, 0, width, height, pixels, 0, width);
  }

  public void dispose() {
    buffer.flush();
    pixels = null;
  }
}
