/*
 * Mutable record of one event's reservation state. The event id is fixed at construction, while
 * the status and the active flag can be replaced through setters. The time of the last change is
 * set on its own through setTimestamp, so it stays 0 until a caller sets it.
 */
package de.teldatix.android.eyeguidecf.data.sync;

/**
 * Reservation status of one event, as cached by ReservationService.
 */
public class DownloadInfo {
    private final String eventId;
    private ReservationService.ReservationStatus state;
    private boolean active;
    /** uptime milliseconds of the last update */
    private long timestamp;

    public DownloadInfo(String eventId, ReservationService.ReservationStatus state, boolean active) {
        this.eventId = eventId;
        this.state = state;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setIsActive(boolean active) {
        this.active = active;
    }

    public ReservationService.ReservationStatus getState() {
        return state;
    }

    public void setState(ReservationService.ReservationStatus state) {
        this.state = state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
