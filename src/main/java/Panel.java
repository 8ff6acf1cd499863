import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Callbacks a panel implements for lifecycle, key input, layout and painting; paintBackground also
 * receives the view size.
 */
public interface Panel
{
  public void onHeroDies();
  public void drawText(String s, int i, int j, int anchor, Graphics g);  
  public int getShots();
  public void setShots(int shots, boolean fired);
  public void onLifeLost();

  public void onLevelComplete();
  public void onTargetsRemaining();
  public void onPickup(ExitPoint exitPoint, Board.Position pos);
  public void setTargetsLeft(int count);
  
  public void onMove();
  public Vector getPlacedComponents();
  public void paintBackground(Graphics g, int width, int height);
  public void chooseBackground();
  public void onDestroy();
  
  
  public void scrollBackground(int px, int py);
}
