/*
 * A board element that draws a shared Collectible while keeping its own frame index, so several
 * tiles can show one sprite at different frames. update steps that index at most once until
 * resetAdvance is called, and toggleFrame flips it between 0 and 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * board element that refers to a shared Collectible
 */
public class ExitPoint extends Element
{
    protected Sprite target;
    
    protected boolean visible = false;
    private boolean advanced = false;
    private boolean open = false;
    
    public ExitPoint(Collectible target)
    {
        this.target = target;
    }
    
    public void setOpen(boolean open) {
        this.open = open;
    }
    
    public boolean isOpen() {
        return this.open;
    }
        
    public Sprite getNode()
    {
        return target;
    }
    
    public void paint(int startX, int startY, Graphics g)
    {
        //paint the refered Collectible
        g.drawImage(getImage(), startX,startY, Graphics.TOP | Graphics.LEFT);
    }
    
    public void update()
    {
        // The advanced flag means an instance the loader placed on several tiles still steps only
        // once between resetAdvance calls.
        if(!advanced) {
            int frameDelay = target.getFrameDelay();

            if(frameTicks < frameDelay) {
                frameTicks += 1;
            }
            else {
                frameTicks = 0;

                if(frameIndex < (target.getSequenceCount()-1))
                    frameIndex++;
                else 
                    frameIndex = 0;            
            }
           advanced = true;
       }
    }
    
    public void toggleFrame() {
        if(this.frameIndex == 0) {
            this.frameIndex = 1;
        }
        else {
            this.frameIndex = 0;
        }
    }
    
    public void resetAdvance() {
        advanced = false;
    }
    
    public Image getImage()
    {
        // The cast holds because the constructor only accepts a Collectible.
        return ((Collectible)target).getFrame(frameIndex);
    }
}
