/*
 * Holds the outcome of one API call: a message that starts as an empty string, plus an exception
 * and a status that both start null until set.
 */
package app.diary.chart;

public class ApiResult {

    private String message = "";
    private Exception error = null;
    private StatusInfo data = null;

    public String getMessage() {
        return message;
    }

    public Exception getError() {
        return error;
    }

    public StatusInfo getData() {
        return data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public void setData(StatusInfo data) {
        this.data = data;
    }
}
