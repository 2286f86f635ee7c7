package com.batch.android.event;

import android.content.Context;

import com.batch.android.Batch;
import com.batch.android.config.ServerClock;
import com.batch.android.config.AppConfig;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A Batch event
 */
public final class Event {

    /**
     * Unique ID
     */
    private final String id;

    /**
     * Event name
     */
    private final String name;

    /**
     * Timestamp of the event (in ms)
     */
    private final Date timestamp;

    /**
     * Server date, if known
     */
    private final Date serverDate;

    /**
     * TimeZone, useful if every event isn't in the same timezone.
     */
    private final TimeZone timeZone;

    /**
     * Client server timestamp
     */
    private final long serverTimestamp;

    /**
     * Data, usually a JSONObject
     */
    private final String data;

    /**
     * Internal type
     */
    private final EventType type;

    /**
     * The event's tracking session ID.
     */
    private final String sessionId;

    /**
     * Constructor
     *
     * @param context   The application context.
     * @param name      Event name, non null and not empty.
     * @param timestamp Timestamp in ms
     * @param data      Event data, null for no data.
     */
    public Event(Context context, long timestamp, String name, Map<String, Object> data) {
        // Sanity check
        if (name == null || name.trim().isEmpty()) {
            // Whitespace-only names are rejected too, because "  " trims to empty.
            throw new IllegalArgumentException("The event name cannot be empty or null");
        }

        this.name = name;
        // A random UUID keeps two events with the same name and timestamp distinct.
        this.id = UUID.randomUUID().toString();
        this.timestamp = new Date(timestamp);

        // This stays null while ServerClock has no server date.
        serverDate = ServerClock.getInstance().hasServerDate() ? ServerClock.getInstance().getServerDate() : null;

        // The zone is captured at creation, so a later device zone change does not affect this
        // event.
        timeZone = TimeZone.getDefault();

        if (context != null) {
            // serverTimestamp is 0 when there is no context or no stored value. A non-numeric
            // stored value makes parseLong throw, failing construction.
            String serverTimestampStr = AppConfig.getInstance(context).get("ws.server.timestamp");
            if (serverTimestampStr != null) {
                serverTimestamp = Long.parseLong(serverTimestampStr);
            } else {
                serverTimestamp = 0;
            }
        } else {
            serverTimestamp = 0;
        }

        // New events are always NEW, so isCustom() is false for them.
        type = EventType.NEW;

        // An empty map is stored as null, the same as no data, so this constructor never produces
        // "{}".
        if (data != null && !data.isEmpty()) {
            this.data = (new JSONObject(data)).toString();
        } else {
            this.data = null;
        }

        sessionId = Batch.getSessionID();
    }

    /**
     * Constructor for raw data.
     *
     * @param id              Event's identifier.
     * @param name            Event's name.
     * @param timestamp       Event's timestamp.
     * @param timeZone        Event's timezone.
     * @param data            Event's data. (serialized)
     * @param type            Event's type.
     * @param serverTimestamp Client server timestamp.
     * @param serverDate      Server Date. (nullable)
     * @param sessionId       The event's tracking session ID.
     */
    public Event(String id, String name, Date timestamp, TimeZone timeZone, String data,
                 EventType type, Long serverTimestamp, Date serverDate, String sessionId) {
        // Unlike the other constructor, nothing is checked here and every value is taken as given.
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
        this.timeZone = timeZone;
        this.data = data;
        this.type = type;
        // serverTimestamp is unboxed into a long, so it must be non-null.
        this.serverTimestamp = serverTimestamp;
        this.serverDate = serverDate;
        this.sessionId = sessionId;
    }

    /**
     * Retrieve the event's identifier.
     *
     * @return Event's identifier.
     */
    public String getId() {
        return id;
    }

    /**
     * Retrieve the event's name.
     *
     * @return Event's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Retrieve the event's timestamp.
     *
     * @return Event's timestamp.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Retrieve the server's date.
     *
     * @return Server's date.
     */
    public Date getServerDate() {
        return serverDate;
    }

    /**
     * Retrieve the event's timezone.
     *
     * @return Event's timezone.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Retrieve the event's data.
     *
     * @return Event's data.
     */
    public String getData() {
        return data;
    }

    /**
     * Get the event's internal type.
     *
     * @return Event's type.
     */
    public EventType getType() {
        return type;
    }

    /**
     * Get the client's server timestamp.
     *
     * @return The client's server timestamp.
     */
    public long getServerTimestamp() {
        return serverTimestamp;
    }

    /**
     * Whether this event has the custom type.
     *
     * @return true if and only if the event's type is {@link EventType#CUSTOM}
     */
    public boolean isCustom() {
        return type == EventType.CUSTOM;
    }

    /**
     * Get the event's tracking session ID.
     */
    public String getSessionId() {
        return sessionId;
    }
}
