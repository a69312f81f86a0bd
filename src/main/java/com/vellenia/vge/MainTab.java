/*
 * Top-level tab screen hosting five tabs (register, meetings, account, register-without-account,
 * help), each backed by its own activity. Launch-intent extras pick the first tab and are
 * forwarded to the register tab, and to the meetings tab only for a dial intent. The activity
 * registers itself with AppMVC and keeps the meetings and register views for menu actions. The
 * options menu is rebuilt from scratch for whichever tab AppMVCUtils reports as selected. A
 * landscape flag, set through changeMenuOptionForMeetingView and cleared by the navigation
 * actions, hides the profile and about items. At startup it also turns off ViewConfiguration's
 * permanent-menu-key field through reflection, ignoring any failure.
 */
package com.vellenia.vge;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.TabHost;
import android.widget.Toast;

import com.lanvenix.logging.VLog;
import com.rogansoft.remotelogger.RemoteLogger;

import java.lang.reflect.Field;

public class MainTab extends TabActivity {
    
    private final static String TAG = "MainTab";
    RegisterView registerView;
    MeetingsView view;
    
    /**
     * Tab tags used to create the tabs and to match tab ids in the change listener.
     */
    String tabRegisterTag = "register";
    String tabMeetingsTag = "meetings";
    String tabAccountTag = "account";
    String tabRegisterNoVGE = "registerNoVGE";
    String tabHelp = "help";
    
    private TabHost mTabHost;
    private boolean mMeetingViewOnLandScapeMode;
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VLog.d(TAG, "MainTab onCreate");
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main_tab);
        
        mMeetingViewOnLandScapeMode = false;
        // Extras, when present, give the tab index below and are forwarded to the register tab and,
        // for a dial intent, to the meetings tab.
        Bundle bn = getIntent().getExtras();
        TabHost.TabSpec spec; 
        Intent intent; 
        Resources res = getResources(); 
        TabHost tabHost = getTabHost(); 
        mTabHost = getTabHost();

        intent = new Intent().setClass(this, RegisterMainActivity.class);
        spec = tabHost.newTabSpec(tabRegisterTag).setIndicator("Register", res.getDrawable(R.drawable.app_logo)).setContent(intent);
        if(null != bn){
            intent.putExtras(bn);
        }
        tabHost.addTab(spec);     
        
        intent = new Intent().setClass(this, MeetingsActivity.class);
        // Only a dial action, with its extras, is passed to the meetings tab; any other launch
        // opens it with a plain intent.
        if    (true== (getIntent() != null && getIntent().getAction() != null
                    && getIntent().getAction().equals(Intent.ACTION_DIAL))){
            intent.setAction(Intent.ACTION_DIAL);
            if(null != bn){
                intent.putExtras(bn);
            }
        }
        
        spec = tabHost.newTabSpec(tabMeetingsTag).setIndicator("Meetings", res.getDrawable(R.drawable.app_logo)).setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, VGEAccountDetailsActivity.class);
        spec = tabHost.newTabSpec(tabAccountTag).setIndicator("Account", res.getDrawable(R.drawable.app_logo)).setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, RegisterNoVGALoginActivity.class);
        // This tab uses the same "Account" label as the account tab and differs only in its tag
        // and target activity.
        spec = tabHost.newTabSpec(tabRegisterNoVGE).setIndicator("Account", res.getDrawable(R.drawable.app_logo)).setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, HelpActivity.class);
        spec = tabHost.newTabSpec(tabHelp).setIndicator("Help", res.getDrawable(R.drawable.app_logo)).setContent(intent);
        tabHost.addTab(spec);
        
        // Without extras, or when "tab" is absent (Bundle.getInt returns 0), the first tab added,
        // the register tab, is selected.
        tabHost.setCurrentTab(null != bn ? bn.getInt("tab") : 0);
        
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            
            // getDeclaredField throws when the field is absent, so that case ends in the catch
            // below rather than in the null check.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
            VLog.d(TAG, "set option menu key field");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
            }
            }
            catch (Exception ex) {
            // Ignore
            }
        
        // MainTab is registered with AppMVC before the meetings and register views are fetched
        // with it.
        AppMVC.getInstance().setMainTab(this);
        view = AppMVC.getInstance().getMeetingsView(this);
        registerView = AppMVC.getInstance().getRegisterView(this);
                
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            
            @Override
            public void onTabChanged(String tabId) {
                VLog.d(TAG, "Tab changed");
                // Both register tabs drop the calendar-scan item; this uses the menu stored by
                // onCreateOptionsMenu, so that method must have run before a tab change.
                if (tabId.equals(tabRegisterTag)){
                    VLog.d(TAG, "Tab changed: tabRegister");
                    menu.removeItem(R.id.action_scan_calendar);
                }
                if (tabId.equals(tabRegisterNoVGE)){
                    VLog.d(TAG, "Tab changed: tabRegisterNoVGE");
                    menu.removeItem(R.id.action_scan_calendar);
                }
                if (tabId.equals(tabMeetingsTag)){
                    VLog.d(TAG, "Tab changed: tabMeetings");
                }
                if (tabId.equals(tabAccountTag)){
                    VLog.d(TAG, "Tab changed: tabAccount");
                }       
                if (tabId.equals(tabHelp)){
                    VLog.d(TAG, "Tab changed: tabHelp");
                }
                
            }
        });
        
        
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        this.menu = menu;

        // The tab is identified through AppMVCUtils and matched against its constants, not against
        // this class's tag fields or mTabHost.
        String tabName = AppMVCUtils.getCurrentSelectedTabId();
        
        MenuInflater inflater = getMenuInflater();      
        // Clearing first keeps items from the previous tab's menu from piling up when the menu is
        // recreated.
        menu.clear();
        if (tabName.equals(AppMVCUtils.tabMeetingsTag)) {
            VLog.d(TAG, "tabMeetingsTag");
            inflater.inflate(R.menu.meeting_tab_actions, menu);     
            MenuItem startStopLoggingItem = menu.findItem(R.id.action_start_stop_logging);
            // On the meetings tab the logging items are inflated but hidden.
            startStopLoggingItem.setVisible(false);
            MenuItem deleteLogFileItem = menu.findItem(R.id.action_delete_log_file);
            deleteLogFileItem.setVisible(false);
        }
        if (tabName.equals(AppMVCUtils.tabHelpTag)){
            VLog.d(TAG, "tabHelpTag");
            inflater.inflate(R.menu.top_level_activity_actions, menu);
        }
        if (tabName.equals(AppMVCUtils.tabRegisterTag)||tabName.equals(AppMVCUtils.tabRegisterNoVGETag)){
            VLog.d(TAG, "tabRegisterTag || tabRegisterNoVGETag");
            inflater.inflate(R.menu.empty_actions, menu);
        }
        if (tabName.equals(AppMVCUtils.tabAccountTag)){
            VLog.d(TAG, "tabAccountTag");
            inflater.inflate(R.menu.no_register_actions, menu);
            }
                   
        return super.onCreateOptionsMenu(menu);
        
    }
    
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        VLog.d(TAG, "menu = " + menu);
        // In landscape mode the profile and about items are hidden; the current menu must contain
        // both, because findItem returns null otherwise.
        if (mMeetingViewOnLandScapeMode) {
            MenuItem navigateProfileMenuItem = menu.findItem(R.id.action_navigate_profile);
            navigateProfileMenuItem.setVisible(false);
            
                MenuItem navigateAboutMenuItem = menu.findItem(R.id.action_navigate_about);
                navigateAboutMenuItem.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
        
      }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
                
        // Navigation cases return true straight away and reset the landscape flag; logging,
        // delete-log and calendar-scan break out to the final return true.
        switch (item.getItemId()) {
        
            case R.id.action_navigate_home:
                view.showMeetingsScreen(false);
                mMeetingViewOnLandScapeMode = false;
                return true;
            case R.id.action_navigate_profile: 
                view.showRegisterVGEAccountDetails(false);
                mMeetingViewOnLandScapeMode = false;
                return true;             
            case R.id.action_navigate_about: 
                view.showHelpScreen(false);
                mMeetingViewOnLandScapeMode = false;
                return true;                
            case R.id.action_start_stop_logging:
                // Toggle logging on/off
                if(!RemoteLogger.toggleLogging(this)) {
                    // If logging turned off then prompt the user to send the (now final) log.
                    RemoteLogger.launchSendLogWithAttachment(this);
                    // The title names the action the next tap will take.
                    item.setTitle("Start logging");
                }
                else item.setTitle("Stop logging");
                break;
            case R.id.action_delete_log_file:
                RemoteLogger.deleteLog(this);
                Toast.makeText(this, "Log file deleted.", Toast.LENGTH_SHORT).show();
                break;
            case android.R.id.home:
            {
                    view.showMeetingsScreen(false);
                    mMeetingViewOnLandScapeMode = false;
                    return true;
            }
                case R.id.action_scan_calendar:
                {
                    // The calendar ids to scan come from the Microsoft selection when the user is
                    // logged in to a Microsoft account, and from the device selection otherwise.
                    boolean isMicrosoftCalendar = AppMVC.getInstance().getMicrosoftCalendarMVC().isUserLoggedInToMSAcc();
                    String calendarsToScan = null;
                    
                    if (isMicrosoftCalendar){
                        calendarsToScan = registerView.getRegisterMVC().getSelectedMicrosoftCalendarIds();
                        
                    } else {
                        calendarsToScan = registerView.getRegisterMVC().getSelectedCalendarIdsStr();
                    }
                    
                    view.getCallsMVC().scanDeviceCalendarForMeetings(calendarsToScan);
                }
                break;
                
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    /**
     * Invalidating the menu makes the system rebuild it, so onPrepareOptionsMenu applies the new
     * landscape flag.
     */
    public void changeMenuOptionForMeetingView(boolean onLandscapeMode) {
        mMeetingViewOnLandScapeMode = onLandscapeMode;
        invalidateOptionsMenu();
    }
}
