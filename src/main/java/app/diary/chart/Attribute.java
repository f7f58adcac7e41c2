/*
 * Serializable pair of a type and a value, each with a numeric id and a name, filled through
 * setters.
 */
package app.diary.chart;

import java.io.Serializable;

public class Attribute implements Serializable {

    /**
     * typeId can be set but has no getter here, unlike typeName, valueId and valueName.
     */
    private int typeId;
    private String typeName;
    private int valueId;
    private String valueName;

    public int getValueId() {
        return valueId;
    }
    public String getValueName() {
        return valueName;
    }
    public String getTypeName() {
        return typeName;
    }

    public void setValueId(int valueId) {
        this.valueId = valueId;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
