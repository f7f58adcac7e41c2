/*
 * Serializable set of twelve independent on/off switches, each read through its isXxx getter and
 * written through its setter. Every switch starts false, so a freshly created set has all of them
 * off. Each name matches a code field of DailyRecord and a key in ToggleItem's label map.
 */
package app.diary.chart;

import java.io.Serializable;

public class ToggleSet implements Serializable {

    /**
     * These names and ToggleItem's label keys are separate string lists with nothing in the code
     * linking them, so renaming one side does not change the other.
     */
    private boolean physiologyEnabled;
    private boolean stressEnabled;
    private boolean alcoholEnabled;
    private boolean sleepEnabled;
    private boolean defecationEnabled;
    private boolean sportsEnabled;
    private boolean eatEnabled;
    /**
     * DailyRecord's skinConditionCode and its weather fields have no switch here; only these
     * twelve codes do.
     */
    private boolean skinStateEnabled;
    private boolean skincareEnabled;
    private boolean cosmeEnabled;
    private boolean bodyConditionEnabled;
    private boolean sweatEnabled;

    /**
     * Every accessor is a plain read or write of its own field with no side effects, so setting
     * one switch never changes another.
     */
    public boolean isAlcoholEnabled() {
        return alcoholEnabled;
    }

    public boolean isBodyConditionEnabled() {
        return bodyConditionEnabled;
    }

    public boolean isCosmeEnabled() {
        return cosmeEnabled;
    }

    public boolean isDefecationEnabled() {
        return defecationEnabled;
    }

    public boolean isEatEnabled() {
        return eatEnabled;
    }

    public boolean isPhysiologyEnabled() {
        return physiologyEnabled;
    }

    public boolean isSkinStateEnabled() {
        return skinStateEnabled;
    }

    public boolean isSkincareEnabled() {
        return skincareEnabled;
    }

    public boolean isSleepEnabled() {
        return sleepEnabled;
    }

    public boolean isSportsEnabled() {
        return sportsEnabled;
    }

    public boolean isStressEnabled() {
        return stressEnabled;
    }

    public boolean isSweatEnabled() {
        return sweatEnabled;
    }

    public void setAlcoholEnabled(boolean alcoholEnabled) {
        this.alcoholEnabled = alcoholEnabled;
    }

    public void setBodyConditionEnabled(boolean bodyConditionEnabled) {
        this.bodyConditionEnabled = bodyConditionEnabled;
    }

    public void setCosmeEnabled(boolean cosmeEnabled) {
        this.cosmeEnabled = cosmeEnabled;
    }

    public void setDefecationEnabled(boolean defecationEnabled) {
        this.defecationEnabled = defecationEnabled;
    }

    public void setEatEnabled(boolean eatEnabled) {
        this.eatEnabled = eatEnabled;
    }

    public void setPhysiologyEnabled(boolean physiologyEnabled) {
        this.physiologyEnabled = physiologyEnabled;
    }

    public void setSkinStateEnabled(boolean skinStateEnabled) {
        this.skinStateEnabled = skinStateEnabled;
    }

    public void setSkincareEnabled(boolean skincareEnabled) {
        this.skincareEnabled = skincareEnabled;
    }

    public void setSleepEnabled(boolean sleepEnabled) {
        this.sleepEnabled = sleepEnabled;
    }

    public void setSportsEnabled(boolean sportsEnabled) {
        this.sportsEnabled = sportsEnabled;
    }

    public void setStressEnabled(boolean stressEnabled) {
        this.stressEnabled = stressEnabled;
    }

    public void setSweatEnabled(boolean sweatEnabled) {
        this.sweatEnabled = sweatEnabled;
    }

}
