/*
 * Pairs a label with a Bundle key, a getter name that Part invokes by reflection, and a source for
 * the part's outline Path.
 */
package jp.fentevia.curel.lib.parts;

public class PartSpec {

    public final String label;

    public final String key;

    public final String getterName;

    public final BlockView.PathSource pathFactory;

    public PartSpec(String label, String key, String getterName, BlockView.PathSource pathFactory) {
        this.label = label;
        this.key = key;
        this.getterName = getterName;
        this.pathFactory = pathFactory;
    }

}
