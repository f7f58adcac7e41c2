/*
 * Immutable pair of a numeric status code and its text, both fixed by the constructor.
 */
package app.diary.chart;

public class StatusInfo {

	private int code;
	private String text;

	public StatusInfo(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
	
}
