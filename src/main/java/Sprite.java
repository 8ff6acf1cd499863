import javax.microedition.lcdui.Image;

/**
 * this class acts as a component for moving objects
 */
public abstract class Sprite 
{
    /**
     * Base for board graphics: a still image plus the frame, loop and flip values read from game
     * data; subclasses supply animation and counts.
     */
    protected Image image;
    protected int frame;
    protected boolean loop;
    protected boolean flip;
    
    public Sprite(Image image, int frame, boolean loop, boolean flip) 
    {
        this.image = image;
        this.frame = frame;
        this.loop = loop;
        this.flip = flip;
    }
    
    public Image getImage()
    {
        return image;
    }
    
    public int getFrame()
    {
        return frame;
    }    
    
    public boolean isWalkable()
    {
        return loop;
    }
    
    public boolean isDeadly()
    {
        return flip;
    }
    
    public abstract Animation getAnimation();
    public abstract boolean isAnimated();
    public abstract int getFrameCount();
    public abstract int getSequenceCount();
    
    /**
     * Drops only the image reference; subclasses holding an animation also clear its frames.
     */
    public void releaseImage()
    {
        image = null;
    }
}
