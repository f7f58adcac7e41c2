/*
 * Holds the three skin sensitivity codes given to the constructor. There are no setters, so an
 * instance keeps its codes for life, and the codes are stored as given without range checks.
 */
package app.diary.chart;

/**
 * Sensitivity codes of face, body and scalp skin (0 = unset).
 */
public class SkinConditions {

    private int faceSkinSensitiveCode;
    private int bodySkinSensitiveCode;
    private int scalpSkinSensitiveCode;

    public SkinConditions(int faceSkinSensitiveCode, int bodySkinSensitiveCode, int scalpSkinSensitiveCode) {
        this.faceSkinSensitiveCode = faceSkinSensitiveCode;
        this.bodySkinSensitiveCode = bodySkinSensitiveCode;
        this.scalpSkinSensitiveCode = scalpSkinSensitiveCode;
    }

    public int getFaceSkinSensitiveCode() {
        return faceSkinSensitiveCode;
    }

    public int getBodySkinSensitiveCode() {
        return bodySkinSensitiveCode;
    }

    public int getScalpSkinSensitiveCode() {
        return scalpSkinSensitiveCode;
    }
}
