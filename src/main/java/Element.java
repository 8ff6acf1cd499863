import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Element 
{
  protected int frameIndex = 0,
                frameTicks = 0;
              
  public abstract void paint(int xx, int yy, Graphics g);
  /**
   * ElementStack caches this sprite's getHeight value as the element's height.
   */
  public abstract Sprite getNode();
  public abstract Image  getImage(); 
  public abstract void   update();
 
}
