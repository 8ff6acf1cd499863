import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Callbacks a panel implements for lifecycle, key input, layout and painting; onPaint also
 * receives the map position.
 */
public interface Panel
{
  public void onShow();
  public void drawText(String s, int i, int j, int anchor, Graphics g);  
  public int getHeight2();
  public void setFlag(int index, boolean value);
  public void onUpdate();

  public void onHide();
  public void onReset();
  public void handleAction(ExitPoint exitPoint, Board.Position pos);
  public void setIndex(int index);
  
  public void onKeyUp();
  public Vector getChildren();
  public void onPaint(Graphics g, int mapX, int mapY);
  public void onLayout();
  public void onDestroy();
  
  
  public void setPosition(int px, int py);
}
