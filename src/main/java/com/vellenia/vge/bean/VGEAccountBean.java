/*
 * Holds the audio and video conferencing settings of one account, read from a JavaScript object
 * through the JSObject wrapper. The JSObject constructor first reads the isVideo and isAudio
 * flags, then copies plain string and boolean keys into fields through the setters. It also
 * collects four lists: legacy audio and video dial-in strings wrapped in objects, and audio and
 * video DINBean lists built from nested script objects. Each list-reading method enters a Rhino
 * Context before iterating and exits it in finally. Apart from these lists the class only holds
 * values behind getters and setters.
 */
package com.vellenia.vge.bean;

import com.lanvenix.js.JSEnv;
import com.lanvenix.js.JSObject;
import com.lanvenix.logging.VLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class VGEAccountBean {

    private static final String TAG = "VGEAccountBean";

    String ownerNumber;

    String pin;

    String name;

    String email;

    String dialInNumber;

    /**
     * Items are local-class wrappers whose toString gives the number string, filled by
     * setDialInNumbersFromScriptable.
     */
    List<Object> dialInNumbers = new ArrayList<Object>();

    /**
     * Starts empty and is filled by setDINList only when the account is audio registered.
     */
    List<DINBean> DINList = new ArrayList<DINBean>();

    String conferenceCode;

    boolean callbackEnabled;

    boolean recorderEnabled;

    /**
     * Defaults to true; the JSObject constructor does not change it, only setVideoEnable does.
     */
    boolean mVideoEnable = true;

    String mVideoUserName;

    String mVideoEmail;

    String mVideoVMRUrl;

    String mVideoHostPin;

    String mVideoLayoutSetting;

    boolean mVideoDisplayNameSetting;

    String mVideoLocale;

    String mVideoDialInNumber;

    String mVideoConferenceCode;

    /**
     * Video enabled dial in number list.
     */
    List<DINBean> mVideoDINList = new ArrayList<DINBean>();

    /**
     * Video counterpart of dialInNumbers, filled from "vidDialInNumbers" with the same kind of
     * wrapper objects.
     */
    List<Object> VideoDialInNumbers = new ArrayList<Object>();

    private String mVideoPassword;

    /**
     * Both flags are set only by the JSObject constructor. A bean made with the no-arg constructor
     * keeps them false, so setDINList and setVideoDINList then add nothing.
     */
    private boolean mIsVideoRegistered;

    private boolean mIsAudioRegistered;


    public List<DINBean> getDINList() {
        return DINList;
    }

    /**
     * Appends to DINList rather than replacing it, so a second call with the same object
     * duplicates every entry. An exception while reading stops the loop but is caught and logged.
     * Entries read before it stay in the list and the caller is not told.
     */
    public void setDINList(JSObject scriptable) {
        VLog.d(TAG, "setDINList Debug : " + scriptable);
        VLog.d(TAG, scriptable.has("dinList") + "");
        if (mIsAudioRegistered) {
            // Rhino needs a Context entered on the current thread while script objects are read.
            // The exit in finally keeps enter and exit paired even when reading throws.
            Context.enter();
            try {
                // Each element of the "dinList" property is taken as a nested script object and
                // wrapped in a JSObject with a fresh JSEnv, so its keys can be read with
                // getString.
                Iterator iterator = scriptable
                        .iterate(Scriptable.class, "dinList");
                while (iterator.hasNext()) {
                    JSObject ob = new JSObject((Scriptable) iterator.next(),
                            new JSEnv());
                    VLog.d(TAG, "DON JSON OBJECT : " + ob.toJSON());
                    DINBean dinBean = new DINBean();
                    dinBean.number = ob.getString("number");
                    dinBean.countryCode = ob.getString("countryCode");
                    dinBean.prefix = ob.getString("prefix");
                    dinBean.full = ob.getString("full");
                    dinBean.formatted = ob.getString("formatted");
                    DINList.add(dinBean);
                }
            } catch (Exception e) {
                e.printStackTrace();
                VLog.e(TAG, "EXCEPTION");
            } finally {
                Context.exit();
            }
            VLog.d(TAG, "Dial in numbers (DIN). " + dialInNumbers.size());
        }
    }

    public String getOwnerNumber() {
        return ownerNumber;
    }

    public void setOwnerNumber(String ownerNumber) {
        this.ownerNumber = ownerNumber;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDialInNumber(String dialInNumber) {
        this.dialInNumber = dialInNumber;
    }

    public String getDialInNumber() {
        return dialInNumber;
    }

    /**
     * Fetch the dial in number for video
     *
     * @return - String

     */
    public String getVideoDialInNumber() {
        return mVideoDialInNumber;
    }

    /**
     * Unlike the DIN readers this has no catch and no registration check. A failure while
     * iterating leaves through the finally, after Context.exit, and propagates out of the JSObject
     * constructor.
     */
    private void setDialInNumbersFromScriptable(JSObject scriptable) {
        Context.enter();
        try {
            Iterator iterator = scriptable.iterate(String.class, "dialInNumbers");
            while (iterator.hasNext()) {

                String number = (String) iterator.next();

                // The local class makes each list item report its number through toString while
                // the list stays List<Object>. For example, "555" wrapped returns "555" from
                // toString.
                class customOb {

                    String sOb;

                    @Override
                    public String toString() {
                        return sOb;
                    }
                }

                customOb ob = new customOb();
                ob.sOb = number;
                dialInNumbers.add(ob);
            }
        } finally {
            Context.exit();
        }
        VLog.d(TAG, "Dial in numbers (legacy)" + dialInNumbers.size());
    }

    public List<Object> getDialInNumbers() {
        return dialInNumbers;
    }

    public String getConferenceCode() {
        return conferenceCode;
    }

    public void setConferenceCode(String conferenceCode) {
        this.conferenceCode = conferenceCode;
    }

    public boolean isCallbackEnabled() {
        return callbackEnabled;
    }

    public void setCallbackEnabled(boolean callbackEnabled) {
        this.callbackEnabled = callbackEnabled;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setRecorderEnabled(boolean recorderEnabled) {
        this.recorderEnabled = recorderEnabled;
    }

    public boolean isRecorderEnabled() {
        return recorderEnabled;
    }

    public boolean isVideoEnable() {
        return mVideoEnable;
    }

    public String getVideoUserName() {
        return mVideoUserName;
    }

    public String getVideoEmailStr() {
        return mVideoEmail;
    }

    public String getVideoVMRUrl() {
        return mVideoVMRUrl;
    }

    public String getVideoHostPin() {
        return mVideoHostPin;
    }

    public String getVideoLayoutSetting() {
        return mVideoLayoutSetting;
    }

    public boolean getVideoDisplayNameSetting() {
        return mVideoDisplayNameSetting;
    }

    public String getVideoLocale() {
        return mVideoLocale;
    }

    public List<DINBean> getVideoDINList() {
        return mVideoDINList;
    }

    public String getVideoMeetingCode() {
        return mVideoConferenceCode;
    }

    public void setVideoEnable(boolean enable) {
        mVideoEnable = enable;
    }

    public void setVideoUserName(String strUSerName) {
        mVideoUserName = strUSerName;
    }

    public void setVideoEmail(String strEmail) {
        mVideoEmail = strEmail;
    }

    public void setVideoVMRUrl(String strURL) {
        mVideoVMRUrl = strURL;
    }

    public void setVideoHostPin(String strPin) {
        mVideoHostPin = strPin;
    }

    public void setVideoLayoutSetting(String strLS) {
        mVideoLayoutSetting = strLS;
    }

    public void setVideoDisplayNameSetting(boolean status) {
        mVideoDisplayNameSetting = status;
    }

    public void setVideoLocale(String strLocale) {
        mVideoLocale = strLocale;
    }

    public void setVideoDialInNumber(String number) {
        mVideoDialInNumber = number;
    }

    public List<Object> getVideoDialInNumbers() {
        return VideoDialInNumbers;
    }

    /**
     * Same pattern as setDINList, but it reads "vidDinList" into mVideoDINList and is gated on
     * mIsVideoRegistered. Only number, countryCode and locale are copied, so the other DINBean
     * fields that setDINList fills stay at their defaults here.
     */
    public void setVideoDINList(JSObject scriptable) {
        VLog.d(TAG, "setDINList Video Debug : " + scriptable);
        VLog.d(TAG, scriptable.has("vidDinList") + "");
        if (mIsVideoRegistered) {
            Context.enter();
            try {
                Iterator iterator = scriptable
                        .iterate(Scriptable.class, "vidDinList");
                while (iterator.hasNext()) {
                    JSObject ob = new JSObject((Scriptable) iterator.next(),
                            new JSEnv());
                    VLog.d(TAG, "DON JSON OBJECT : " + ob.toJSON());
                    DINBean dinBean = new DINBean();
                    dinBean.number = ob.getString("number");
                    dinBean.countryCode = ob.getString("countryCode");
                    dinBean.locale = ob.getString("locale");
                    mVideoDINList.add(dinBean);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                VLog.e(TAG, "EXCEPTION");
            } finally {
                Context.exit();
            }

        }
    }

    /**
     * Mirrors setDialInNumbersFromScriptable for the "vidDialInNumbers" key. It appends to
     * VideoDialInNumbers and also has no catch.
     */
    private void setVideoDialInNumbersFromScriptable(JSObject scriptable) {
        Context.enter();
        try {
            Iterator iterator = scriptable.iterate(String.class, "vidDialInNumbers");
            while (iterator.hasNext()) {

                String number = (String) iterator.next();

                class customOb {

                    String sOb;

                    @Override
                    public String toString() {
                        return sOb;
                    }
                }

                customOb ob = new customOb();
                ob.sOb = number;
                VideoDialInNumbers.add(ob);
            }
        } finally {
            Context.exit();
        }
        VLog.d(TAG, "Video Dial in numbers (legacy)" + VideoDialInNumbers.size());
    }

    public void setVideoPassword(String mPassword) {
        mVideoPassword = mPassword;
    }

    public void setVideoConferenceCode(String mVideoCode) {
        mVideoConferenceCode = mVideoCode;
    }

    public String getVideoPassword() {

        return mVideoPassword;
    }

    public VGEAccountBean() {
    }

    /**
     * Order matters: the two registration flags must be read before setDINList and
     * setVideoDINList, which check them. Each list reader appends to lists that start empty on a
     * new bean.
     */
    public VGEAccountBean(JSObject object) {
        this();
        VLog.d(TAG, "Instantiating VGE account bean");
        mIsVideoRegistered = object.getBoolean("isVideo");
        mIsAudioRegistered = object.getBoolean("isAudio");
        setOwnerNumber(object.getString("ownerNumber"));
        setPin(object.getString("pin"));
        setName(object.getString("name"));
        setEmail(object.getString("email"));
        setDialInNumber(object.getString("dialInNumber"));
        // The legacy strings are read before the DIN list. If this call throws, the constructor
        // stops and no later field is set.
        setDialInNumbersFromScriptable(object);
        setDINList(object);
        setConferenceCode(object.getString("conferenceCode"));
        setCallbackEnabled(object.getBoolean("callBackEnabled"));
        setRecorderEnabled(object.getBoolean("recorderEnabled"));
        // Video fields follow. Note that the "vidVrmEmail" and "vidVrmPassword" keys feed
        // mVideoEmail and mVideoPassword, read back through getVideoEmailStr and getVideoPassword.
        setVideoUserName(object.getString("vidUserName"));
        setVideoEmail(object.getString("vidVrmEmail"));
        setVideoVMRUrl(object.getString("vidVmrUrl"));
        setVideoHostPin(object.getString("vidHostPin"));
        setVideoLayoutSetting(object.getString("vidLayoutSetting"));
        setVideoDisplayNameSetting(object.getBoolean("vidDisplayNameSetting"));
        setVideoDialInNumber(object.getString("vidDialInNumber"));
        setVideoConferenceCode(object.getString("vidConferenceCode"));
        setVideoLocale(object.getString("vidLocale"));
        setVideoDialInNumbersFromScriptable(object);
        setVideoDINList(object);
        setVideoPassword(object.getString("vidVrmPassword"));
    }
}
