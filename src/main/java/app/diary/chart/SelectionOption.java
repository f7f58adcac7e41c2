package app.diary.chart;

import java.io.Serializable;

/**
 * Option id and display name; both stay null until set.
 */
public class SelectionOption implements Serializable {

    private Integer optionId;
    private String optionName;

    public Integer getOptionId() {
        return optionId;
    }

    public String getOptionName() {
        return optionName;
    }

    public void setOptionId(Integer optionId) {
        this.optionId = optionId;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

}
