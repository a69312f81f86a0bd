/*
 * Bridges Android code to a JavaScript RegisterMVC object run through Rhino. loadJS evaluates the
 * scripts and a factory function, then wraps the created object in a JSObject held in registerMVC.
 * Nearly every public method forwards to one JS method by name through registerMVC.invoke. The
 * typed form (Boolean.TYPE, String.class, JSObject.class) converts the result, and some results
 * are wrapped in beans. The calendar methods read device calendars and exchange the selection with
 * JS as a comma-joined id string, so construction or startApp must have built the JS object before
 * any forwarding call.
 */
package com.lanvenix.mvc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.lanvenix.js.JSObject;
import com.lanvenix.logging.VLog;
import com.vellenia.vge.AppMVC;
import com.vellenia.vge.AppUtil;
import com.vellenia.vge.bean.CalendarBean;
import com.vellenia.vge.bean.UserProfileBean;
import com.vellenia.vge.bean.VGEAccountBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mozilla.javascript.Scriptable;

public class RegisterMVC extends MVC{

    private static final String TAG = "Register";
    /**
     * Wrapper around the JS RegisterMVC instance; loadJS sets it and each startApp call replaces
     * it, and it stays unset if loading threw in the constructor.
     */
    private JSObject registerMVC;
    /**
     * The view handed to createRegisterMVC when loadJS builds the first instance.
     */
    Object view;

    public RegisterMVC(Context context,Object v){
        VLog.d(TAG, "Instantiating RegisterMVC");
        try {
            // view must be assigned before loadJS, which passes it to the JS factory; any
            // exception during loading is printed rather than thrown.
            view = v;
            loadJS(context);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadJS(Context context) {
        VLog.d(TAG, "Register MVC : loadJS");
        // Base loading runs first, then the two scripts are evaluated in order, and the one-line
        // factory is defined after them so createRegisterMVC can build the JS RegisterMVC from the
        // view and the script-level settings value.
        super.loadJS(context);
        evalFile(context, "i18n-dialing-codes.js");
        evalFile(context, "register-mvc.js");
        evalLine("function createRegisterMVC(view){ return new RegisterMVC( view, settings )}");
        registerMVC = new JSObject( getMVC(view), getEnv() );

    }

    /**
     * Calls the JS factory through the environment and casts the returned JS object to Scriptable;
     * a result that is not Scriptable fails the cast.
     */
    private Scriptable getMVC(Object v) {
        // Cast the JS thing :-)
        return (Scriptable) getEnv().invoke( "createRegisterMVC", v );
    }

    /**
     * Builds a fresh JS instance for this view, replacing the one made at construction, and starts
     * it; every later forwarding call goes to the new instance.
     */
    public void startApp(Object v) {
        registerMVC = new JSObject( getMVC(v), getEnv() );
        registerMVC.invoke("startApp");
    }

    public boolean hasVGEAccount(){
        // Returns a Boolean type
        return registerMVC.invoke( Boolean.TYPE, "hasVGEAccount" );
    }

    /**
     * The JS result is requested as a JSObject and handed to the VGEAccountBean constructor;
     * getUserProfileData follows the same pattern with UserProfileBean.
     */
    public VGEAccountBean getVGEAccountData(){
        VLog.d(TAG, "getVGEAccountData");
        JSObject result = registerMVC.invoke(JSObject.class, "getVGEAccountData");
        return new VGEAccountBean( result );
    }

    public String getVmrDomain(){
        VLog.d(TAG, "getVmrDomain");
        return registerMVC.invoke( String.class, "getVmrDomain");
    }

    public Scriptable getDINList(){
        return (Scriptable) registerMVC.invoke("getDINList");
    }

    public UserProfileBean getUserProfileData(){
        JSObject result = registerMVC.invoke( JSObject.class, "getUserProfileData");
        return new UserProfileBean( result );
    }

    public void registerVGEAudio(String email, String phone){
        registerMVC.invoke("registerVGEAudio", email, phone);
    }

    public void registerVGEVideo(String userName, String email){
        registerMVC.invoke("registerVGEVideo", userName, email);
    }

    /**
     * Java and JS names differ here and in several methods below. This calls requestNewPassword,
     * changeVideoHostPin calls changeVGEVideoHostPin, setAudioEmail calls setUserEmail and
     * setAudioPhoneNum calls setUserPhoneNumber.
     */
    public void requestNewVideoPassword(String email){
        registerMVC.invoke("requestNewPassword", email);
    }

    public void updateVideoUserInfo(){
        registerMVC.invoke("updateVideoUserInfo");
    }

    public void authenticateVideoLogin(){
        registerMVC.invoke("authenticateVideoLogin");
        VLog.d(TAG, "authenticateVideoLogin");
    }

    public void updateVideoLoginWithPassword(String password){
        registerMVC.invoke("updateVideoLoginWithPassword", password);
    }

    public void createAccount(String email, String phone){
        VLog.d(TAG, "create account : EMAIL : " + email + " PHONE : " + phone);
        registerMVC.invoke("createAccount", email, phone);

    }

    public void createVideoAccount(){
        registerMVC.invoke("createVideoAccount");
    }

    public void changeVideoHostPin(String pin){
        registerMVC.invoke("changeVGEVideoHostPin", pin);
    }

    public void changeVideoLayout(String layout){
        registerMVC.invoke("changeVideoLayout", layout);
    }

    public void changeDisplayNameSetting(boolean newSetting){
        registerMVC.invoke("changeDisplayNameSetting", newSetting);
    }

    public void changeVideoPassword(String password){
        registerMVC.invoke("changeVideoPassword", password);
    }

    public void changeVideoPasswordWithCredentials(String email, String oldPassword,
                                                   String newPw){
        // Calls the JS changeVideoPasswordWithCredential (singular name) and passes a fourth
        // argument that is always true.
        registerMVC.invoke("changeVideoPasswordWithCredential", email, oldPassword, newPw, true);

    }

    public void createProfile(String userid, String email, String phone){
        VLog.d(TAG, "NAME " + userid + " EMAIL : " + email + " PHONE : " + phone);

        registerMVC.invoke("createProfile", userid, email, phone);
    }

    public boolean isAutoJoinCallsEnabled(){
        boolean autoJoinCalls=registerMVC.invoke( Boolean.TYPE, "isAutoJoinCallsEnabled");
        VLog.d(TAG, "isAutoJoinCallsEnabled " + autoJoinCalls);
        return autoJoinCalls;
    }

    public void setAutoJoinCalls(boolean autoJoin){
        VLog.d(TAG, "setAutoJoinCalls to: "+autoJoin);
        registerMVC.invoke("setAutoJoinCalls", autoJoin);
    }

    public boolean isAudioRegistered() {
        return registerMVC.invoke( Boolean.TYPE, "isAudioRegistered");
    }

    public void setAudioEmail(String email){
        registerMVC.invoke("setUserEmail", email);
    }

    public void setAudioPhoneNum(String phone){
        registerMVC.invoke("setUserPhoneNumber", phone);
    }

    public void setDefaultAudDialingNumber(String din){
        VLog.d(TAG, "Setting default dialing number : "+din);
        registerMVC.invoke("setDefaultDialInNumber", din);
    }

    public void setVidDialingNumber(String din){
        VLog.d(TAG, "Setting video dialing number : "+din);
        registerMVC.invoke("setVideoDialInNumber", din);
    }

    public void validateAppVersion(String version){
        VLog.d(TAG, "Validate app version  : "+version);
        registerMVC.invoke("validateAppVersion", version);
    }

    public void resetApp(boolean audio, boolean video){
        registerMVC.invoke("resetApp", audio, video);
        // After the JS reset, the last audio-removal popup date on the AppMVC singleton is cleared
        // so it does not carry over into the reset app.
        AppMVC.getInstance().lastAudioRemovalPopupDate=null;
    }

    public void closeApp(){
        // This goes around registerMVC: closeApp is invoked on env after env is reset and Services
        // then UI are pushed, not on the register object.
        env.reset();
        env.push("Services");
        env.push("UI");
        env.invoke("closeApp");
    }

    public void registerHandshake(){
        // The JS method gets an empty string as its only argument; the two list checks below pass
        // the same.
        registerMVC.invoke("registerHandshake", "");
    }

    public boolean isVideoRegistered(){
        return registerMVC.invoke( Boolean.TYPE, "isVideoRegistered");
    }


    public void doCalendarScanAccessNumberListCheck(){
        registerMVC.invoke("doCalendarScanAccessNumberListCheck", "");
    }

    public void doCiscoDialInListCheck(){
        registerMVC.invoke("doCiscoDialInListCheck", "");
    }

    public String getSelectedCalendarIdsStr() {
        // Reads the JS getSelectedCalendarId value, the comma-joined id string that
        // getCalendarList splits and setCalendarListStr writes.
        return registerMVC.invoke( String.class, "getSelectedCalendarId");
    }

    public JSObject getCiscoDialin() {
        return registerMVC.invoke(JSObject.class, "getCiscoDialIn");
    }

    /**
     * Selects every device calendar by collecting ids only when READ_CALENDAR is granted. Without
     * the permission, or if reading throws before any id is added, an empty string is still sent
     * to setSelectedCalendarIds; ids gathered before a throw are kept and sent.
     */
    public void setDefaultAllCalendarSelected(Activity activity) {
        // List result to be sent over to MVC
        List<String> calendarIdList = new ArrayList<>();
        // Read all available system calendars
        if(AppUtil.isPermissionGranted(activity,Manifest.permission.READ_CALENDAR)==true) {
            CalendarManagerICS calManager = new CalendarManagerICS(activity);
            try {
                CalendarBean[] arrySystemCal = calManager.getCalendars();
                for (int i = 0; i < arrySystemCal.length; i++) {
                    // Select a calendar to be scanned
                    calendarIdList.add(arrySystemCal[i].getCalendarId());
                }
            }catch ( Exception e){

            }

        }

        // Convert to Array
        String[] arrayIds= calendarIdList.toArray(new String[calendarIdList.size()]);
        // Example: calendar ids 3 and 7 give "3,7", and with no ids the string stays empty.
        String ids = "";

        for (String s: arrayIds) {
            // On second instance, add comma before new string
            if(ids.length()>0)
                ids+=",";
            ids+=s;
        }

        // Select the calendar
        registerMVC.invoke("setSelectedCalendarIds", ids);
    }

    /**
     * Returns the device calendars, each marked selected when its id is in the JS selection
     * string, or all of them when that string is empty. Without READ_CALENDAR, or if reading
     * throws at once, the list is empty; a throw partway keeps the beans already added.
     */
    public List<CalendarBean> getCalendarList(Activity activity){
        // Calendars to be returned, marked as selected or not
        List<CalendarBean> calendarBeanList = new ArrayList<>();
        // Read all available system calendars
        if(AppUtil.isPermissionGranted(activity,Manifest.permission.READ_CALENDAR)==true) {
            String currentSelectedString = registerMVC.invoke( String.class, "getSelectedCalendarId");
            // Example: "3,7" gives [3, 7], so only calendars 3 and 7 are marked; an empty string
            // splits to one empty entry that matches nothing, which is why the separate default
            // flag below exists.
            List<String> currentSelectedList = Arrays.asList(currentSelectedString.split(","));
            boolean defaultSelected=false;
            if(currentSelectedString.equals("")){
                defaultSelected=true;
            }
            CalendarManagerICS calManager = new CalendarManagerICS(activity);
            try {
                CalendarBean[] arrySystemCal = calManager.getCalendars();
                for (int i = 0; i < arrySystemCal.length; i++) {
                    CalendarBean calendarBean = arrySystemCal[i];
                    if(defaultSelected==false) {
                        // Select a calendar to be scanned
                        if (currentSelectedList.contains(calendarBean.getCalendarId()))
                            calendarBean.setSelected(true);
                    }else{
                        calendarBean.setSelected(true);
                    }
                    calendarBeanList.add(calendarBean);
                }
            }catch ( Exception e){

            }

        }
        return calendarBeanList;
    }

    /**
     * Sends an id string that is already joined, unchanged; setDefaultAllCalendarSelected makes
     * the same call after building its own string.
     */
    public void setCalendarListStr(String ids){
        // Select the calendar
        registerMVC.invoke("setSelectedCalendarIds", ids);
    }

    public void updateVideoAccessNumberList(){
        registerMVC.invoke("updateVideoAccessList");
    }

    public String getMicrosoftAccountID(){
        // The untyped invoke result is cast to String, as in getSelectedMicrosoftCalendarIds
        // below.
        return (String) registerMVC.invoke("getMicrosoftAccountId");

    }

    public void setMicrosoftAccountID(String accountEmail){
        registerMVC.invoke("setMicrosoftAccountId",accountEmail);
    }

    public void removeMicrosoftAccountID(){
        registerMVC.invoke("removeMicrosoftAccountId");
    }

    public String getSelectedMicrosoftCalendarIds(){
        // Calls getSelectedMicrosoftCalendarId (singular name), while the setter and remover use
        // the plural Ids names.
        return (String) registerMVC.invoke("getSelectedMicrosoftCalendarId");
    }
    public void setSelectedMicrosoftCalendarIds(String calendarIds){
        registerMVC.invoke("setSelectedMicrosoftCalendarIds",calendarIds);
    }

    public void removeSelectedMicrosoftCalendarIds(){
        registerMVC.invoke("removeSelectedMicrosoftCalendarIds");
    }
}
