/*
 * Keeps a fixed-capacity stack of elements, with each one's sprite height cached at push time and
 * a running total, and paints them upward from a base point. push, pop and measure keep heights
 * and totalHeight in step. The paint methods read only the cached heights, so measure must run
 * after sprite heights change for the layout to follow.
 */
import javax.microedition.lcdui.Graphics;

public class ElementStack 
{
  private Element[] elements;
  /**
   * Heights are cached as signed bytes, so they must stay within -128..127; a height of 200
   * would be stored as -56.
   */
  private byte[] heights;
  private int totalHeight;
  private int count; 
  
  public ElementStack(int size)
  {
    elements = new Element[size];
    heights = new byte[size];
    totalHeight = 0;
    count = 0;
  }
  
  public void clear()
  {
    this.elements = null;
    this.heights = null;
  }
  
  /**
   * Re-reads every height, since push only cached the height it had at that moment.
   */
  public void measure()
  {
    totalHeight = 0;
    for(int j = 0; j < count; j++)
    {
      heights[j] = (byte)elements[j].getNode().getHeight();
      totalHeight += heights[j];
    }
  }
  
  public void paint(int xx, int yy, Graphics g)
  {
    // Each element is drawn at the base minus its own height and the heights of all elements below
    // it: heights 10 and 20 with yy 100 paint element 0 at 90 and element 1 at 70.
    int dy = 0;
    for(int j = 0; j < count; j++)
    {
      dy += heights[j];    
      elements[j].paint(xx, (yy - dy), g);
    }
  }
  
  public void paintWithOffset(int xx, int yy, int dx, int dy, int gap, Graphics g, int dt)
  {
    int sy = 0;
    for(int j = 0; j < count; j++)
    {
      sy += heights[j];
      // Only the top dt elements get the offset; with count 5 and dt 2 those are slots 3 and 4.
      if(j >= count - dt)
        elements[j].paint(xx + dx, yy - sy + dy - gap, g);
      else
        elements[j].paint(xx, (yy - sy), g);
    }
  }
  
  public void paintTail(int xx, int yy, Graphics g, int dt)
  {
    int dy = 0;
    for(int j = 0; j < count; j++)
    {
      dy += heights[j];     
      if(j >= count - dt)
      {
        elements[j].paint(xx, (yy - dy), g);
      }
    }
  }
  
  public int getTotalHeight()
  {
    return totalHeight;
  }
  
  public Element[] getElements()
  {
    return elements;
  }
  
  public Element peek()
  {
    return (count > 0) ? elements[count - 1] : null;
  }
  
  public void push(Element obj)
  {
    elements[count] = obj; 
    heights[count] = (byte)obj.getNode().getHeight();
    totalHeight += heights[count];
    count++;
  }
  
  public Element pop()
  {
    // Returns null both on an empty stack and when the top slot holds null, leaving count
    // unchanged in either case.
    if(count - 1 < 0)
      return null;
      
    if(elements[count - 1] != null)
    {
      Element element = elements[count - 1];
      totalHeight -= heights[count - 1];    //adjust total element height
      elements[count - 1] = null;           //remove the element
      heights[count - 1] = 0;               //remove related height
      count--;                              //decrease element counter
      return element;
    }
    
    return null;
  }
  
  public int getCount()
  {
    return count;
  }
}
