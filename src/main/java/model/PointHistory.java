package model;

/**
 * One row of the point history. A row with grantDate set is the date header; the others hold
 * the grant type (1 login, 2 diary) and the points granted.
 */
public class PointHistory {

    private String grantDate = null;
    private int grantType;
    private int grantPoint;

    public String getGrantDate() {
        return grantDate;
    }

    public void setGrantDate(String grantDate) {
        this.grantDate = grantDate;
    }

    public int getGrantType() {
        return grantType;
    }

    public void setGrantType(int grantType) {
        this.grantType = grantType;
    }

    public int getGrantPoint() {
        return grantPoint;
    }

    public void setGrantPoint(int grantPoint) {
        this.grantPoint = grantPoint;
    }
}
