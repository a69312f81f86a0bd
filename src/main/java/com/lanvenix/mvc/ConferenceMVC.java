/*
 * Bridges app screens to a JavaScript conference controller. loadJS evaluates script files into
 * the environment inherited from MVC, defines a factory function and wraps the object it returns
 * in a JSObject. Most methods then forward their arguments to that object by function name and
 * return its result, so the scripts decide what happens. Video-call methods go instead to the
 * PexkitManager singleton, and the mIsVideoCall flag decides which side handles setView
 * registration and isCallInProgress. The view field must be set before loadJS runs, because the
 * factory call receives it.
 */
package com.lanvenix.mvc;

import android.app.Activity;
import android.content.Context;

import com.lanvenix.js.JSObject;
import com.lanvenix.logging.VLog;
import com.vellenia.vge.ConferenceView;
import com.vellenia.vge.MvcView;

import org.mozilla.javascript.Scriptable;
import org.webrtc.SurfaceViewRenderer;

public class ConferenceMVC extends MVC {
	
	private static final String TAG = "ConferenceMVC";
    /**
     * Handle to the script object built by createConferenceMVC. Every non-video call goes through
     * it, so loadJS must have assigned it before any of those methods is used.
     */
    private JSObject conferenceMVC;
    public ConferenceView view;
    /**
     * Starts false and changes only through setIsVideoCall. It is read when setView and
     * isCallInProgress are called, not stored per view.
     */
    private boolean mIsVideoCall = false;

    /**
     * The view is assigned before loadJS because loadJS passes it to getMVC. An Exception thrown
     * while loading is caught and printed rather than passed to the caller.
     */
    public ConferenceMVC(Context mContext, ConferenceView mConferenceView) {
        try {
            view = mConferenceView;
            loadJS(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadJS(Context mContext) {
        // The base environment is loaded first, then the three files in this order into the same
        // scope, so each later script can use names defined by the earlier ones.
        super.loadJS(mContext);
        evalFile(mContext, "i18n-dialing-codes.js");
        evalFile(mContext, "mock-private-conf-data.js");
        evalFile(mContext, "conference-mvc.js");

        // The JS constructor is given the global settings, not the view argument.
        evalLine("function createConferenceMVC(view){ return new ConferenceMVC(settings)}");
        // This has to run after the evalLine above, because createConferenceMVC only exists once
        // that line has been evaluated.
        conferenceMVC = new JSObject(getMVC(view), getEnv());
    }


    public void setView(MvcView v) {
        // The script always receives the view. When the flag is set, the same view and this
        // wrapper are also registered with PexkitManager, so setIsVideoCall must be called before
        // setView for that to happen.
        conferenceMVC.invoke("setView", v);
        if( mIsVideoCall ){
        	PexkitManager.getManager().setMvcAndView( v , this);
        }
    }
    
    public void setIsVideoCall( boolean isVideoCall ){
    	mIsVideoCall = isVideoCall;
    }

    private Scriptable getMVC(Object v) {
        // Calls the global factory through the environment and casts the result to Scriptable;
        // JSObject then wraps it together with the same environment.
        return (Scriptable) getEnv().invoke("createConferenceMVC", v);
    }

    public String getNote() {
        return conferenceMVC.invoke(String.class, "getNote");
    }

    public void setNote(String newNoteValue) {
        conferenceMVC.invoke("setNote", newNoteValue);
    }

    public boolean hasNotes() {
        return conferenceMVC.getBoolean("hasNotes");
    }

    public void setDefaultNoteEdited() {
        // The Java and script names differ here ("Note" against "Notes"), so renaming either side
        // means updating this string.
        conferenceMVC.invoke("setDefaultNotesEdited");
    }

    public void setNoteEdited() {
        conferenceMVC.invoke("setNotesEdited");
    }

    public boolean hasNoteEdited() {
        // The result is unboxed from Boolean, so a null result from invoke would throw a
        // NullPointerException.
        return conferenceMVC.invoke(Boolean.class, "hasNotesEdited");
    }

    public String getJoinMessage() {
        return conferenceMVC.getString("getJoinMessage");
    }

    public void dialConference(String conferenceNo, String pin) {
        conferenceMVC.invoke("dialConference", conferenceNo, pin);
    }
    
    public boolean isCallBackEnabled(){
    	return conferenceMVC.getBoolean( "isCallBackEnabled" );
    }
    
    public void requestCallback(){
		conferenceMVC.invoke( "requestCallback" );
	}
    
    public void sendVideoNotes(){
		conferenceMVC.invoke( "sendVideoNotes" );
	}

	public void requestOTA(){
		conferenceMVC.invoke("requestOTA");
	}
    
    public void mute(boolean toggle, String uuid) {
        // A null uuid gives a one-argument script call with only the toggle; otherwise the uuid is
        // passed as a second argument.
        if (uuid == null) {
            conferenceMVC.invoke("mute", toggle);
        } else {
            conferenceMVC.invoke("mute", toggle, uuid);
        }
    }

    public void privateCall(String uuid, boolean toggle) {
        conferenceMVC.invoke("privateCall", uuid, toggle);
    }

    /**
     * Calls the JS function of the same name, which disconnects the participant with this uuid.
     */
    public void disconnect(String uuid) {
        conferenceMVC.invoke("disconnect", uuid);
    }

    public void endCall() {
        conferenceMVC.invoke("endCall");
    }

    public void recordCall(boolean toggle) {
        conferenceMVC.invoke("recordCall", toggle);
    }

    public void sendInvite(String url) {
        conferenceMVC.invoke("sendInvite", url);

    }
    
    public void sendVideoInvite(String link, String password){
    	conferenceMVC.invoke("sendVideoInvite", link, password);
    }

    public void lockCall(boolean toggle) {
        conferenceMVC.invoke("lockCall", toggle);
    }

    public void dialAddressBookParticipant() {
        conferenceMVC.invoke("dialAddressBookParticipant");
    }

    public void dialManualParticipant(String name, String number, boolean save) {
        conferenceMVC.invoke("dialManualParticipant", name, number, save);
    }

    public void dialParticipant(String conferenceNo, String pin) {
        conferenceMVC.invoke("dialParticipant", conferenceNo, pin);
    }
    
    public void startDialGroup( String jsonSettings ){
    	VLog.d( TAG , "startDialGroup. Group JSON: " + jsonSettings );
    	conferenceMVC.invoke( "startDialGroup" , jsonSettings );
    }

    public boolean isUserConferenceCode(String confCode) {
        // The script function name has an extra "s" ("isUsersConferenceCode") compared with this
        // method.
        return conferenceMVC.invoke(boolean.class, "isUsersConferenceCode", confCode);
    }

    public void startSession(String host, String pin, String menu, boolean isLeader) {
        conferenceMVC.invoke("startSession", host, pin, menu, isLeader);
    }

    public void startLeaderSession(String code, boolean isPersonalConf) {
        conferenceMVC.invoke("startLeaderSession", code, isPersonalConf);
    }

    public void startParticipantSession(String code, String name, boolean isPresetConf) {
        conferenceMVC.invoke("startParticipantSession", code, name, isPresetConf);
    }

    public void startSessionRefresh() {
    	conferenceMVC.invoke("startSessionRefresh");
    }

    public void endSession() {
        conferenceMVC.invoke("endSession");
    }

    public void refreshView() {
        conferenceMVC.invoke("refreshView");
    }

    public boolean isCallInProgress() {
        // In video mode the answer comes from PexkitManager and the script is not asked at all; in
        // audio mode only the script is asked.
        if( mIsVideoCall ){
        	return PexkitManager.getManager().isCallInProgress();
        }else {
        	return conferenceMVC.invoke(boolean.class, "isCallInProgress");		
        }

    }

    public void startContactsLookupLoop() {
        conferenceMVC.invoke("startContactsLookupLoop");
    }

    public String getContactIdForNumber(String number) {
        return conferenceMVC.invoke(String.class, "getContactIdForNumber", number);
    }

    public String getContactIdForName(String name) {
        return conferenceMVC.invoke(String.class, "getContactIdForName", name);
    }
    
    public String getAudioInviteBody(){
    	return conferenceMVC.invoke( String.class , "getAudioInviteBody" );
    }
    
    public void authorisePexkitUser(){
    	// Forwards to the script function "authVideoUser", whose name differs from this method's.
    	conferenceMVC.invoke( "authVideoUser" );
    }

    /// ----------------- Video calling functionality --------///
    public void  startVideoSession(boolean isParticipant, String vmr, String pin, String address, Activity videoCallActivity,
    		SurfaceViewRenderer selfVideoView,  SurfaceViewRenderer pexVideoView ){
    	// From here on, most calls go to the PexkitManager.getManager() singleton instead of the
    	// script object; the clock methods, startVideoSessionRefresh and addNewFREDParticipant are
    	// the exceptions.
    	PexkitManager.getManager().startVideoSession( isParticipant, vmr, pin, address, videoCallActivity, selfVideoView, pexVideoView );
    }
    
    public void startClockForVideo(){
    	// The video call timer still runs in the script, even though the rest of the video session
    	// is handled by PexkitManager.
    	conferenceMVC.invoke( "startClockForVideo" );
    }
    
    public void stopClockForVideo(){
    	conferenceMVC.invoke( "stopClockForVideo" );
    }
    
    public void startVideoSessionRefresh(){
    	
    }
    
    public void endVideoSession( boolean endCallForAllParticipants ){
    	PexkitManager.getManager().endVideoSession( endCallForAllParticipants );
    }
    
    public void dialOutVideo( boolean isAudio , String address ){
    	PexkitManager.getManager().dialOut( isAudio , address );
    }
    
    public void muteAll(boolean mute){
    	PexkitManager.getManager().muteAll( mute );
    }
    
    public void muteSelf( boolean mute ){
    	PexkitManager.getManager().muteSelf( mute );
    }

    public void lockVideoCall(boolean lock){
    	PexkitManager.getManager().lockCall( lock );
    }
    
    public void setPositionSelfView(){
    	PexkitManager.getManager().setPositionSelfView();
    }
    
    public void hideSelfView(){
    	PexkitManager.getManager().hideSelfView();
    }

    public void setVideoMute( boolean isEnableVideoMute ){
    	PexkitManager.getManager().setVideoMute( isEnableVideoMute );
    }
    
    public void disconnectVideoParticipant( String uuid ){
		PexkitManager.getManager().disconnectParticipant( uuid );
	}
	
	public void muteParticipant( String uuid ){
		PexkitManager.getManager().muteParticipant( uuid );
	}
    
    public void addToVideoMeeting( String uuid ){
		// Adding someone to the video meeting means unlocking that participant on the manager
		// side.
		PexkitManager.getManager().unlockParticipant( uuid );
	}
	
	public void leaveVideoMeeting( String uuid  ){
		// Calls the same manager method as disconnectVideoParticipant, so both methods have the
		// same effect.
		PexkitManager.getManager().disconnectParticipant( uuid );
	}
	
	public void unlockAllParticipant(){
		PexkitManager.getManager().unlockAllParticipant();
	}
    
    public void disconnectMediaAndStartScanQRCodeActivity(){
    	PexkitManager.getManager().disconnectMediaAndStartScanQRCodeActivity();
    }
    
    public void escalateMedia(){
    	PexkitManager.getManager().escalateMedia();
    }
   
    public void swapCamera(){
    	PexkitManager.getManager().swapCamera();
    }
    
    public void setVideoCallEnable( boolean enable ){
    	PexkitManager.getManager().setVideoCallEnable( enable );
    }

	public void endVideoCallForAppReset(){
		PexkitManager.getManager().endVideoCallForResetApp();
	}
	
	public void pauseMediaForActivity() {
		PexkitManager.getManager().pauseMediaForActivity();
	}
	
	public void resumeMediaForActivity(){
		PexkitManager.getManager().resumeMediaForActivity();
	}
	
	public void endCallForActivityDestroy(){
		PexkitManager.getManager().endCallOnActivityDestroy();
	}
	
	public boolean isVideoParticipantSelf( String participantId ){
		return PexkitManager.getManager().isPartSelf( participantId );
	}
	
	public String getSelfUUIDForVideo(){
		return PexkitManager.getManager().getSelfUUID();
	}

	public void sendChatMessage( String message, int anchor){
		// The anchor value is passed to the manager unchanged; this class puts no range on it.
		PexkitManager.getManager().sendChatMessage( message , anchor );
	}

	public void addNewFREDParticipant(String name, String number, String address, String pin) {
		conferenceMVC.invoke("addNewFREDParticipant", name, number, address, pin);
	}

	public  void changeVideoStreamLayout(String layoutName){
		PexkitManager.getManager().changeVideoStreamLayout( layoutName );
	}
}
