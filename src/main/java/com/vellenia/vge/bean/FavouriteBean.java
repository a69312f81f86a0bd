package com.vellenia.vge.bean;

/**
 * One favourite from the JS model. For a video favourite dialNumber holds the VMR address and
 * meetingCode the host PIN; type is "video", or "audio"/"" for audio.
 */
public class FavouriteBean {

    private String id;
    private String name;
    private String dialNumber;
    private String meetingCode;
    private String type;

    public FavouriteBean(String id, String name, String dialNumber, String meetingCode, String type) {
        this.id = id;
        this.name = name;
        this.dialNumber = dialNumber;
        this.meetingCode = meetingCode;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return dialNumber;
    }

    public String getMeetingCode() {
        return meetingCode;
    }

    public boolean isVideoTypeFav() {
        return "video".equals(type);
    }
}
