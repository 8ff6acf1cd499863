/**
 * Holds one lazily created, process-wide list of sprites reached through getInstance, indexed in
 * the order they were added. clearAll releases each sprite's image and nulls its slot but leaves
 * the list's size as it was. clear nulls the slots without releasing images and resets the size.
 */
public class SharedRegistry 
{
  private static SharedRegistry instance = null;
  private ObjectList objects = null;
 
  public static byte TYPE_HERO        =  11;
  public static byte TYPE_FLOOR       =  13;

  private SharedRegistry()
  {
    objects = new ObjectList();
  } 
  
  public static SharedRegistry getInstance()
  {
    if(instance == null)
      instance = new SharedRegistry();
    return instance;
  }
  
  public Sprite get(int index)
  { 
    // An index at or past the size gives null; a slot below the size that clearAll emptied also
    // gives null.
    if(index >= objects.getSize())
    {
      return null;
    }
    else
    { 
      return (Sprite)objects.get(index);
    }
  }
  
  public void add(Sprite obj)
  {
    objects.add(obj);
  }
  
  public void set(Sprite obj, int index)
  {
    objects.setAt(obj, index);
  }
  
  public void clearAll()
  { 
    Object[] items = objects.getItems();
    int len = items.length;
    Sprite obj;
    for(int j = 0; j < len; j++)
    {
      obj = (Sprite)items[j];      
      if(obj != null)
      {
        obj.releaseImage();
        objects.setAt(null, j);
      }
    }
  }
  
  private boolean containsByte(int obj, byte[] list)
  {
    boolean found = false;
    for(int j = 0; j < list.length; j++)
    {
      if(obj == list[j])
      {
        found = true;
        break;
      }
    }
    return found;
  }

  public void clear()
  {
    objects.clear();
  }
}
