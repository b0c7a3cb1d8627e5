import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of a frame set, drawn shifted by its offset so that a set's frames share one anchor.
 */
public final class Frame
{
    public Image image;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;

    public Frame(Image image, int offsetX, int offsetY)
    {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void draw(Graphics graphics, int x, int y, int anchor)
    {
        graphics.drawImage(this.image, x + this.offsetX, y + this.offsetY, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
