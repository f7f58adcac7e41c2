/*
 * Mutable, serializable bean for one row of the prefecture list, filled through its setters. Until
 * a setter runs, the ids are 0 and the names are null.
 */
package app.diary.chart;

import java.io.Serializable;

/**
 * Region and prefecture of the prefecture list; a region header row has no prefecture name.
 */
public class Prefecture implements Serializable {

    private int regionId;
    private String regionName;
    private int prefectureId;
    private String prefectureName;

    /**
     * Same as getPrefectureId.
     */
    public int getId() {
        // Returns the prefecture id, not the region id, so a region header row whose prefecture id
        // was never set answers 0.
        return prefectureId;
    }

    public int getRegionId() {
        return regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    public int getPrefectureId() {
        return prefectureId;
    }

    public String getPrefectureName() {
        return prefectureName;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setPrefectureId(int prefectureId) {
        this.prefectureId = prefectureId;
    }

    public void setPrefectureName(String prefectureName) {
        this.prefectureName = prefectureName;
    }
}
