/*
 * A board sprite that carries pickup, visibility, amount, kind, push mode and blocking values read
 * from game data, built either on one still image or on an animation. Frame requests fall back to
 * the still image when no animation is set, and the delay and sequence count tell a caller how to
 * step through the frames.
 */
import javax.microedition.lcdui.Image;

public class Collectible extends Sprite
{
    private boolean pickup;
    private boolean visible;
    private int amount;
    private Animation animation;
    private int pushMode;
    private boolean blocking;
    private int kind;
    
    public static final int KIND_SCORE = 0;
    public static final int KIND_HEALTH = 1;
    public static final int KIND_SHOTS = 2;
    
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final int MODE_THIRD = 2; 
    
    public Collectible(Image image, int height, boolean walkable, boolean deadly, boolean pickup, int amount, boolean visible, 
            int pushMode, boolean blocking, int kind)
    {
        super(image, height, walkable, deadly);
        this.pickup = pickup;
        this.amount = amount;
        this.visible = visible;
        this.pushMode = pushMode;
        // The loader passes its blocking flag here; blocking tiles are registered through addTile.
        this.blocking = blocking;
        this.kind = kind;
    }
    
    public Collectible(Animation animation, int height, boolean walkable, boolean deadly, 
            boolean pickup, int amount, boolean visible, int pushMode, boolean blocking, int kind)
    {
        // The animated form keeps frame 0 as its still image, so getImage still returns a picture.
        super(animation.getFrame(0), height, walkable, deadly);
        this.pickup = pickup;
        this.amount = amount;
        this.animation = animation;
        this.visible = visible;
        this.pushMode = pushMode;
        this.blocking = blocking;
        this.kind = kind;
    }
    
    public boolean isPickup()
    {
        return pickup;
    }
    
    public boolean isVisible()
    {
        return visible;
    }
    
    public int getPushMode()
    {
        return pushMode;
    }
    
    public boolean isBlocking()
    {
        return blocking;
    }
    
    public int getKind()
    {
        return kind;
    }
    
    public int getAmount()
    {
        return amount;
    }
    
    public Animation getAnimation()
    {
        return animation;
    }
    
    public boolean isAnimated()
    {
        if(animation == null)
            return false;
        else
            return true;
    }
    
    /**
     * Without an animation every index yields the same still image, so callers may step indices
     * freely.
     */
    public Image getFrame(int index)
    {
        if(animation == null)
            return getImage();
        else
            return animation.getFrame(index);
    }
    
    public int getFrameDelay()
    {
        if(animation == null)
            return 0;
        else
            return animation.getDelay();
    }
        
    /**
     * Counts all frames rather than one direction's block, because Collectible frames are read by
     * plain index; without an animation, 1 keeps a stepping index at 0.
     */
    public int getSequenceCount()
    {
        if(animation == null)
            return 1;
        else
            return animation.getFrameCount();
    }

    /**
     * Also nulls the slots of the Animation's array, so every sprite holding the same Animation
     * object sees null frames afterwards.
     */
    public void releaseImage()
    {
        super.releaseImage();
        if(animation != null)
            animation.clearFrames();
    }
}
