package geometry;

/**
 * Width and height of an image or of a view port, in pixels.
 */
public class BlockSize {

    public final float width;

    public final float height;

    public BlockSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

}
