import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Element 
{
  protected int originX = 0,
                originY = 0;
              
  public abstract void paint(int xx, int yy, Graphics g);
  /**
   * ElementStack caches this sprite's getFrame value as the element's height.
   */
  public abstract Sprite getNode();
  public abstract Image  getImage(); 
  public abstract void   update();
 
}
