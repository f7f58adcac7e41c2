/*
 * Carries the gender code, birthday string and product kind code list fixed at construction, with
 * no setters. The strings are kept as given, so their format is not checked here.
 */
package app.diary.chart;

/**
 * Gender code (0 = unset), birthday (yyyy/MM/dd) and the comma-separated product kind codes.
 */
public class UserInfo {

    private int genderCode;
    private String birthday;
    private String useCurelProductKindCodes;

    public UserInfo(int genderCode, String birthday, String useCurelProductKindCodes) {
        this.genderCode = genderCode;
        this.birthday = birthday;
        this.useCurelProductKindCodes = useCurelProductKindCodes;
    }

    public int getGenderCode() {
        return genderCode;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getUseCurelProductKindCodes() {
        return useCurelProductKindCodes;
    }
}
