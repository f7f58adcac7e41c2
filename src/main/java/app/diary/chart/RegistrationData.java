/*
 * Mutable holder that collects the three registration answers through setters and hands them back
 * through getters. Setters keep the given references, so the area list is the caller's own list,
 * not a copy.
 */
package app.diary.chart;

import java.util.List;

/**
 * Answers of the three initial-registration steps; a step not answered stays null.
 */
public class RegistrationData {

    private List<Attribute> areas;
    private UserInfo userInfo;
    private SkinConditions skinConditions;

    public List<Attribute> getAreas() {
        return areas;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public SkinConditions getSkinConditions() {
        return skinConditions;
    }

    public void setAreas(List<Attribute> areas) {
        this.areas = areas;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setSkinConditions(SkinConditions skinConditions) {
        this.skinConditions = skinConditions;
    }
}
