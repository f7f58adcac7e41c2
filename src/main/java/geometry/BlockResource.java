package geometry;

/**
 * A drawable with the pixel size of its image and the bounds of the drawn body within it.
 */
public class BlockResource {

    public final int drawableId;

    public final BlockSize size;

    public final BlockBounds bounds;

    public BlockResource(int drawableId, BlockSize size, BlockBounds bounds) {
        this.drawableId = drawableId;
        this.size = size;
        this.bounds = bounds;
    }

}
