package app.diary.chart;

import java.io.Serializable;

/**
 * The announced event's id and page URL; both stay null until set.
 */
public class AnnounceEvent implements Serializable {

    private Integer eventId;
    private String eventUrl;

    public Integer getEventId() {
        return eventId;
    }

    public String getEventUrl() {
        return eventUrl;
    }

    public void setEventId(Integer eventId) {
        this.eventId = eventId;
    }

    public void setEventUrl(String eventUrl) {
        this.eventUrl = eventUrl;
    }

}
