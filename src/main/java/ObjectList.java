/*
 * Stores objects in a growable array packed from index 0 and acts as its own enumeration over
 * them. add doubles the capacity when the array is full. remove and removeAt null a slot and call
 * compact to close the gap, so enumeration, which stops at the first null, sees the remaining
 * items. elements() resets one shared cursor and returns this list, so only one enumeration can
 * run at a time.
 */
import java.util.Enumeration;

public class ObjectList implements Enumeration
{
  private Object[] items;
  private int size = 0;
  private int cursor;
  
  public ObjectList(int length)
  {
    items = new Object[length];
  }
  
  public ObjectList()
  {
    items = new Object[5];
  }
  
  public Object[] getItems()
  {
    return items;
  }
  
  public void add(Object obj)
  {
    if(size >= items.length)
    {
      //grow the storage
      Object[] temp = new Object[items.length * 2];
      int len = items.length;
      for(int j = 0; j < len; j++)
        temp[j] = items[j];
      items = temp;
    }
    items[size] = obj;
    size++;
  }
  
  public void setAt(Object obj, int index)
  {
    items[index] = obj;
  }
  
  public Object get(int index)
  {
    return items[index];
  }
  
  public void remove(Object obj)
  {
    int len = size;
    for(int j = 0; j < len; j++)
    {
      if(items[j].equals(obj))
      {
        //remove it 
        items[j] = null;
        
        //re-structure collection...
        if(j != items.length - 1)
          compact();

        size--;
        break;
      }
    }
  }
  
  private void compact()
  {
    Object[] temp = new Object[items.length];
    int len = items.length;

    // Copies the non-null items forward in order into a new array of the same length; a, null, c
    // becomes a, c, null.
    for(int pos = 0, j = 0; j < len; j++)
    {
      if(items[j] != null)
      {
        temp[pos] = items[j];
        pos++;
      }
    }
    items = temp;
  }
  
  public Object first()
  {
    return items[0];
  }
  
  public Object last()
  {
    for(int j = items.length - 1; j >= 0; j--)
    {
      if(items[j] != null)
        return items[j];
    }
    return null;
  }  
  
  public void clear()
  {
    int len = items.length;
    for(int j = 0; j < len; j++)
    {
      items[j] = null;
    }
    size = 0;
  }
  
  public void removeAt(int index)
  {
    items[index] = null;
    size--;
    
    //trim List
    compact();
  }
  
  public Enumeration elements()
  {
    cursor = 0;
    return this;
  }
  
  public boolean contains(Object obj)
  {
    // Uses the list's shared cursor, so it restarts any enumeration already in progress.
    Enumeration e = elements();
    Object o = null;
    while(e.hasMoreElements())
    {
      o = e.nextElement();
      if(o.equals(obj))
      {
        return true;
      }
    }
    return false;
  }
  
  public int getSize()
  {
    return size;
  }

  public boolean hasMoreElements()
  {
    boolean has = false;
    if(cursor < items.length)
    {
      if(items[cursor] != null)
      {
        has = true;
      }
    }  
    return has; 
  }

  public Object nextElement()
  {
    return items[cursor++];
  }
}
