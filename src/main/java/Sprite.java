import javax.microedition.lcdui.Image;

/**
 * this class acts as a component for moving objects
 */
public abstract class Sprite 
{
    /**
     * Base for board graphics: a still image plus the height, walkable and deadly values read from
     * game data; subclasses supply animation and counts.
     */
    protected Image image;
    protected int height;
    protected boolean walkable;
    protected boolean deadly;
    
    public Sprite(Image image, int height, boolean walkable, boolean deadly) 
    {
        this.image = image;
        this.height = height;
        this.walkable = walkable;
        this.deadly = deadly;
    }
    
    public Image getImage()
    {
        return image;
    }
    
    public int getHeight()
    {
        return height;
    }    
    
    public boolean isWalkable()
    {
        return walkable;
    }
    
    public boolean isDeadly()
    {
        return deadly;
    }
    
    public abstract Animation getAnimation();
    public abstract boolean isAnimated();
    public abstract int getFrameDelay();
    public abstract int getSequenceCount();
    
    /**
     * Drops only the image reference; subclasses holding an animation also clear its frames.
     */
    public void releaseImage()
    {
        image = null;
    }
}
