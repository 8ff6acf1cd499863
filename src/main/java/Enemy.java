import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * class to represent a moving gfx-object, a node, basically 
 * all game-elements that actively move arround are represented
 * through instances of this class 
 * 
 */
public class Enemy extends Element
{
    protected Sprite sprite;
    protected int currentDirection;
    protected int startDirection;
    
    protected boolean hero;
    
    private int flashTimer = 0;
    private boolean flashVisible = true;
        
    public Enemy(AnimatedSprite sprite)
    {
        this.sprite = sprite;
        this.currentDirection = 1;
        this.startDirection = 1;
        hero = false;
    }
    
    public void startFlash() {
        // A flash lasts 60 ticks of tickFlash; the bar colour changes at 40 and 20.
        flashTimer = 60;
    }
    
    public void stopFlash() {
        flashTimer = 0;
        flashVisible = true;
    }
    
    public boolean isFlashing() {
        if(flashTimer > 0)
            return true;
        else
            return false;
    }
    
    public Sprite getNode()
    {
        return sprite;
    }
    
    public void paint(int startX, int startY, Graphics g)
    {
        // While flashing, update toggles flashVisible each call, so the image blinks; the bar is
        // drawn regardless.
        if(flashVisible) 
            g.drawImage(getImage(), startX,startY, Graphics.TOP | Graphics.LEFT);
        
        if(flashTimer > 0) {
            /* draw a flash progress bar */
            int barWidth = 20;
            int barHeight = 5;
            
            g.setColor(0x333333);
            g.fillRect(startX, startY-5, barWidth, barHeight);
            
            /* show current progress */
            int scale = barWidth*1000/barWidth;
            int show = (flashTimer/3) * 1000 / scale;
            if(flashTimer > 40) {
                g.setColor(0x00AE10);
            } 
            else if(flashTimer > 20) {
                g.setColor(0xCB8E17);
            }
            else {
                g.setColor(0xC00808);
            }
            
            g.fillRect(startX, startY-5, show, barHeight);
        }
    }
    
    /**
     * frameTicks counts calls up to the sprite's frame delay, so a delay of 3
     * takes 4 calls per step; on wrap frameIndex moves to the next frame and cycles back to 0. With a
     * delay of 0 every call steps.
     */
    public void update()
    {
        int frameDelay = sprite.getFrameDelay();
        
        if(frameTicks < frameDelay) {
            frameTicks += 1;
        }
        else {
            frameTicks = 0;
            
            if(frameIndex < (sprite.getSequenceCount()-1))
                frameIndex++;
            else 
                frameIndex = 0;            
        }
        
        if(flashTimer > 0) {
            flashVisible = !flashVisible;
        }        
    }
    
    /**
     * Reaching zero restores visibility so the sprite is not left hidden; calling it at 0 drives
     * the timer negative, which isFlashing treats as not flashing.
     */
    public void tickFlash() {
        flashTimer--;
        if(flashTimer == 0) {
            flashVisible = true;
        }
    }
    
    /**
     * frameIndex is the index within the current direction's block; the cast relies on the
     * constructor taking an AnimatedSprite.
     */
    public Image getImage()
    {
        return ((AnimatedSprite)sprite).getFrame(
                frameIndex, currentDirection);
    }
    
    /**
     * a node has an current index, which tells you
     * how many frames are behined, this method returns
     * this number != the size of a frame-sequence
     */
    public int getCurrentIndex()
    {
        return frameIndex;
    }
    
    public void setDirection(int direction)
    {
        this.currentDirection = direction;
    }
    
    /**
     * Sets both, so resetDirection later returns the actor to this loaded direction.
     */
    public void setStartDirection(int direction)
    {
        this.startDirection = direction;
        this.currentDirection = direction;
    }
    
    public void resetDirection()
    {
        this.currentDirection = this.startDirection;
    }
    
    public int getDirection()
    {
        return currentDirection;
    }
    
    public boolean isHero() {
        return hero;
    }
    
    public void setHero(boolean hero) {
        this.hero = hero;
    }
}
