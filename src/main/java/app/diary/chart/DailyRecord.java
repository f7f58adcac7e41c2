/*
 * Serializable snapshot of one day: self-reported codes such as sleep, stress and skin, weather
 * readings for an area, two dates kept as text, and two flags. Every numeric field is a nullable
 * Integer, so a value never set reads back as null rather than 0, while the two booleans start
 * false. Values are only stored and returned; no range, code or date format is checked anywhere in
 * the class.
 */
package app.diary.chart;

import java.io.Serializable;

public class DailyRecord implements Serializable {

    /**
     * Null until a setter runs; a caller that unboxes any of these Integer getters into an int
     * gets a NullPointerException while the field is still null.
     */
    private Integer alcoholCode;
    private Integer areaId;
    private String areaName;
    private Integer bodyConditionCode;
    private Integer cosmeCode;
    /**
     * Dates stay plain strings, with no parsing or format check, so createDate and targetDate hold
     * exactly what the caller passed.
     */
    private String createDate;
    private Integer defecationCode;
    private Integer diaryId;
    private Integer eatCode;
    /**
     * Primitive flags, false until set and never null; existsDiary is stored on its own and is not
     * derived from diaryId.
     */
    private boolean existsDiary;
    private boolean futureDate;
    private Integer humidity;
    private Integer maxDegrees;
    private Integer minDegrees;
    private Integer physiologyCode;
    private Integer pollenCode;
    private Integer rainyPercent;
    private Integer roughSkinCode;
    private Integer skinConditionCode;
    private String skinMemo;
    private Integer skinStateCode;
    private Integer skincareCode;
    private Integer sleepCode;
    private Integer sportsCode;
    private Integer stressCode;
    private Integer sweatCode;
    private String targetDate;
    private Integer uvCode;
    private Integer weatherCode;

    public Integer getAlcoholCode() {
        return alcoholCode;
    }

    public Integer getAreaId() {
        return areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public Integer getBodyConditionCode() {
        return bodyConditionCode;
    }

    public Integer getCosmeCode() {
        return cosmeCode;
    }

    public String getCreateDate() {
        return createDate;
    }

    public Integer getDefecationCode() {
        return defecationCode;
    }

    public Integer getDiaryId() {
        return diaryId;
    }

    public Integer getEatCode() {
        return eatCode;
    }

    public Integer getHumidity() {
        return humidity;
    }

    public Integer getMaxDegrees() {
        return maxDegrees;
    }

    public Integer getMinDegrees() {
        return minDegrees;
    }

    public Integer getPhysiologyCode() {
        return physiologyCode;
    }

    public Integer getPollenCode() {
        return pollenCode;
    }

    public Integer getRainyPercent() {
        return rainyPercent;
    }

    public Integer getRoughSkinCode() {
        return roughSkinCode;
    }

    public Integer getSkinConditionCode() {
        return skinConditionCode;
    }

    public String getSkinMemo() {
        return skinMemo;
    }

    public Integer getSkinStateCode() {
        return skinStateCode;
    }

    public Integer getSkincareCode() {
        return skincareCode;
    }

    public Integer getSleepCode() {
        return sleepCode;
    }

    public Integer getSportsCode() {
        return sportsCode;
    }

    public Integer getStressCode() {
        return stressCode;
    }

    public Integer getSweatCode() {
        return sweatCode;
    }

    public String getTargetDate() {
        return targetDate;
    }

    public Integer getUvCode() {
        return uvCode;
    }

    public Integer getWeatherCode() {
        return weatherCode;
    }

    public boolean isExistsDiary() {
        return existsDiary;
    }

    public boolean isFutureDate() {
        return futureDate;
    }

    /**
     * Takes an int, so the value is boxed and the field can be filled but never reset to null
     * through its setter; the same holds for every setter here declared with an int parameter,
     * fourteen in all.
     */
    public void setAlcoholCode(int alcoholCode) {
        this.alcoholCode = alcoholCode;
    }

    /**
     * Takes an Integer, so passing null clears the id; areaName is set separately and nothing
     * keeps the id and the name consistent.
     */
    public void setAreaId(Integer areaId) {
        this.areaId = areaId;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public void setBodyConditionCode(int bodyConditionCode) {
        this.bodyConditionCode = bodyConditionCode;
    }

    public void setCosmeCode(int cosmeCode) {
        this.cosmeCode = cosmeCode;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setDefecationCode(int defecationCode) {
        this.defecationCode = defecationCode;
    }

    /**
     * Once set through this int setter, diaryId can no longer become null again.
     */
    public void setDiaryId(int diaryId) {
        this.diaryId = diaryId;
    }

    public void setEatCode(int eatCode) {
        this.eatCode = eatCode;
    }

    public void setExistsDiary(boolean existsDiary) {
        this.existsDiary = existsDiary;
    }

    public void setFutureDate(boolean futureDate) {
        this.futureDate = futureDate;
    }

    /**
     * Weather setters take Integer, so humidity, both temperatures, rainyPercent, pollenCode,
     * uvCode and weatherCode can each be reset to null; minDegrees is never compared with
     * maxDegrees.
     */
    public void setHumidity(Integer humidity) {
        this.humidity = humidity;
    }

    public void setMaxDegrees(Integer maxDegrees) {
        this.maxDegrees = maxDegrees;
    }

    public void setMinDegrees(Integer minDegrees) {
        this.minDegrees = minDegrees;
    }

    public void setPhysiologyCode(int physiologyCode) {
        this.physiologyCode = physiologyCode;
    }

    public void setPollenCode(Integer pollenCode) {
        this.pollenCode = pollenCode;
    }

    public void setRainyPercent(Integer rainyPercent) {
        this.rainyPercent = rainyPercent;
    }

    /**
     * roughSkinCode is the only skin-related code whose setter accepts null; skinConditionCode and
     * skinStateCode take an int.
     */
    public void setRoughSkinCode(Integer roughSkinCode) {
        this.roughSkinCode = roughSkinCode;
    }

    public void setSkinConditionCode(int skinConditionCode) {
        this.skinConditionCode = skinConditionCode;
    }

    /**
     * Free text stored as given, null included.
     */
    public void setSkinMemo(String skinMemo) {
        this.skinMemo = skinMemo;
    }

    public void setSkinStateCode(int skinStateCode) {
        this.skinStateCode = skinStateCode;
    }

    public void setSkincareCode(int skincareCode) {
        this.skincareCode = skincareCode;
    }

    public void setSleepCode(int sleepCode) {
        this.sleepCode = sleepCode;
    }

    public void setSportsCode(int sportsCode) {
        this.sportsCode = sportsCode;
    }

    public void setStressCode(int stressCode) {
        this.stressCode = stressCode;
    }

    public void setSweatCode(int sweatCode) {
        this.sweatCode = sweatCode;
    }

    public void setTargetDate(String targetDate) {
        this.targetDate = targetDate;
    }

    public void setUvCode(Integer uvCode) {
        this.uvCode = uvCode;
    }

    public void setWeatherCode(Integer weatherCode) {
        this.weatherCode = weatherCode;
    }

}
