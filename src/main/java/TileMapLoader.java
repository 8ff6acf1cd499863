import java.io.DataInputStream;
import java.io.InputStream;

public abstract class TileMapLoader
{
  protected byte[] data = null;
  protected boolean ready = true;
  protected String status = "";
  
  protected void loadMapInfo(int mapId)
  {
    try
    { 
      // File layout is a big-endian int count followed by that many bytes.
      InputStream is = (new Object()).getClass().getResourceAsStream("/map_info_" + mapId + ".dat");
      DataInputStream dis = new DataInputStream(is);
      int size = dis.readInt();
      data = new byte[size];
      for(int j = 0; j < size; j++)
      {
        // status holds the index of the byte currently being read.
        status = "reading NT: " + j;
        data[j] = dis.readByte();
      }
        
      //dispose stream objects
      dis.close(); 
    }
    catch(Exception e)
    {
      // Failures are only printed; data may stay null or be partly filled.
      e.printStackTrace();
    }
  }
  
  protected boolean containsValue(int value)
  {  
    boolean found = false;
    for(int j = 0; j < data.length; j++)
    {      
      // data holds signed bytes, so values outside -128..127 never match.
      if(value == data[j])
      {
        found = true;
        break;
      }
    }
    return found;
  }
  
  public void setData(byte[] data) throws Exception
  {
    this.data = data;
    init(-2);
  }

  public abstract void init(int mapId) throws Exception;
  
  //temporarily pops the elements above index floor to read the element at floor, then restores them
  protected Element trimStack(ElementStack stack, int floor)
  {
    // With count 5 and floor 1, len is 3: slots 4, 3 and 2 are popped, slot 1 is peeked, then they
    // are pushed back in their original order, with heights re-read from their sprites.
    int len = stack.getCount() - floor - 1;
    Element[] items = new Element[len];
    int j;
    for(j = 0; j < len; j++)
    {
      items[j] = stack.pop();
    }
    Element result = stack.peek();
    for(j = len; j > 0; j--)
    {
      stack.push(items[j - 1]);
    }
    return result;
  }
  
  protected boolean toBoolean(int value)
  {
    // Any nonzero value counts as true.
    if(value == 0)
      return false;
    else
      return true;
  }

  protected abstract Board transform(Board board, int x, int y, int floor) throws Exception;
}
