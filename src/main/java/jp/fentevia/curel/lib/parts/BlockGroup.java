/*
 * Holds one group's name, overview and full images, part specs and size in final fields; the
 * package-private constructor limits creation to this package.
 */
package jp.fentevia.curel.lib.parts;

import geometry.BlockSize;
import geometry.BlockResource;

public class BlockGroup {

    public final String name;

    public final BlockResource overviewImage;

    public final BlockResource fullImage;

    public final PartSpec[] parts;

    public final BlockSize size;

    BlockGroup(String name, BlockResource overviewImage, BlockResource fullImage, PartSpec[] parts, BlockSize size) {
        this.name = name;
        this.overviewImage = overviewImage;
        this.fullImage = fullImage;
        this.parts = parts;
        this.size = size;
    }

}
