import javax.microedition.lcdui.Image;

public class Collectible extends Sprite
{
    private boolean solid;
    private boolean visible;
    private int damage;
    private Animation animation;
    private int score;
    private boolean blocking;
    private int kind;
    
    public static final int KIND_FIRST = 0;
    public static final int KIND_SECOND = 1;
    public static final int KIND_THIRD = 2;
    
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final int MODE_THIRD = 2; 
    
    /**
     * Still-image variant: getFrame always returns this image and the sequence count is 1.
     */
    public Collectible(Image image, int frame, boolean loop, boolean flip, boolean solid, int damage, boolean visible, 
            int score, boolean blocking, int kind)
    {
        super(image, frame, loop, flip);
        this.solid = solid;
        this.damage = damage;
        this.visible = visible;
        this.score = score;
        // The loader passes its locked flag here; blocking tiles are registered through addTile.
        this.blocking = blocking;
        this.kind = kind;
    }
    
    public Collectible(Animation animation, int frame, boolean loop, boolean flip, 
            boolean solid, int damage, boolean visible, int score, boolean blocking, int kind)
    {
        // The animation's first frame doubles as the base image, so the animation must be
        // non-null.
        super(animation.getFrame(0), frame, loop, flip);
        this.solid = solid;
        this.damage = damage;
        this.animation = animation;
        this.visible = visible;
        this.score = score;
        this.blocking = blocking;
        this.kind = kind;
    }
    
    public boolean isPickup()
    {
        return solid;
    }
    
    public boolean isVisible()
    {
        return visible;
    }
    
    public int getPushMode()
    {
        return score;
    }
    
    public boolean isBlocking()
    {
        return blocking;
    }
    
    public int getKind()
    {
        return kind;
    }
    
    public int getDamage()
    {
        return damage;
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
    
    public Image getFrame(int index)
    {
        if(animation == null)
            return getImage();
        else
            return animation.getFrame(index);
    }
    
    public int getFrameCount()
    {
        // Returns the animation delay, as in AnimatedSprite; ExitPoint.update waits that many
        // calls plus one per frame step.
        if(animation == null)
            return 0;
        else
            return animation.getDelay();
    }
        
    public int getSequenceCount()
    {
        // Uses every frame, not one direction's block, since collectibles have no directions.
        if(animation == null)
            return 1;
        else
            return animation.getFrameCount();
    }

    public void releaseImage()
    {
        // The animation's frame array is cleared in place, so any other sprite built on the same
        // Animation loses its frames too.
        super.releaseImage();
        if(animation != null)
            animation.clearFrames();
    }
}
