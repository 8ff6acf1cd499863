/*
 * Holds an image array and a frame delay for one animation; directional animations store four
 * equal blocks of frames, one per moving direction, and getDirectionalFrame turns a direction and
 * a step into an array slot.
 */
import javax.microedition.lcdui.Image;

/**
 * a s60 series animation offering the s60 design specific attributes and methods
 */
public class Animation
{
    protected Image []      frames;
    protected int           delay;
    protected int framesPerDirection = 0;
    
    public static final int TYPE_SINGLE = 0;
    public static final int TYPE_DIRECTIONAL = 1;
    
    private int type; // single or directional

    public Animation(Image [] frames, int delay, int type)
    {
        
        this.frames = frames;
        this.delay = delay;
        this.type = type;
        
        // A directional array is split into four blocks, so 12 frames give 3 per direction; a
        // single animation keeps 0.
        if(type == TYPE_DIRECTIONAL) {
            this.framesPerDirection = frames.length / 4;
        }
    }
    
    public int getType()
    {
        return type;
    }
    
    public int getDelay()
    {
        return delay;
    }
    
    public void clearFrames()
    {
        for(int i = 0; i < frames.length; i++)
            frames[i] = null;
    }
    
    public int getFramesPerDirection() {
        return framesPerDirection;
    }
    
    public Image getDirectionalFrame(int index, int direction) {
        
        int realI = index;
        
        // Direction 1 uses block 0, 4 block 1, 2 block 2 and 3 block 3; with 8 frames, direction 2
        // and index 1 give slot 2*2+1 = 5, and any other direction uses the index unchanged.
        if(direction == 1) {
            realI = index;
        }
        else if(direction == 4)  {
            realI = (1 * framesPerDirection) + index;
        }
        else if(direction == 2) {
            realI = (2 * framesPerDirection) + index;
        }
        else if(direction == 3) {
            realI = (3 * framesPerDirection) + index;
        }
        
        if(realI > frames.length) 
            return null;
        return frames[realI];
    }
    
    public Image getFrame(int index)
    {
        if(index > frames.length) 
            return null;
        return frames[index];
    }
    
    public int getFrameCount()
    {
        return frames.length;
    }
}
