package com.selbenex.pexkit;

/**
 * One server-sent event: its name, its id and one data line.
 */
public class Event {
    public final String type;
    public final String id;
    public final String data;

    public Event(String type, String id, String data) {
        this.type = type;
        this.id = id;
        this.data = data;
    }
}
