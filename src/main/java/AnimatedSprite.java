import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Sprite
{
    /*
     * the animated sprite depends on an animation which consists 
     * of a single or several animation-frames
     */
    
    private Animation animation;

    public AnimatedSprite(Animation animation, int height, 
                            boolean walkable, boolean deadly)
    {
        // No still image; all frames come from the animation.
        super(null, height, walkable, deadly);        
        this.animation = animation;
    }
    
    public Animation getAnimation()
    {
        return animation;
    }
    
    public boolean isAnimated()
    {
        return true;
    }

    /**
     * returns the frame currently active
     */
    public Image getFrame(
            int index /* current index in sequence */,
            int direction /* current moving direction */)
    {
        return animation.getDirectionalFrame(index, direction);
    }

    // if this is a single Sprite, no frames exist
    public int getFrameDelay()
    {
        // Returns the animation delay, the count Enemy.update waits before stepping a frame; 0
        // without an animation.
        if(animation == null)
            return 0;
        else
            return animation.getDelay();
    }
        
    public int getSequenceCount()
    {
        // Steps per direction, so Enemy cycles frameIndex within one direction's block; 1 without an
        // animation keeps it at 0.
        if(animation == null)
            return 1;
        else
            return animation.getFramesPerDirection();
    }

    public void releaseImage()
    {
        super.releaseImage();
        if(animation != null)
            animation.clearFrames();
    }
}
