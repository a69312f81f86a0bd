/*
 * Holds app-wide state in a single instance: the registration, pass-code, meetings and conference
 * views, the Microsoft calendar MVC, and flags that screens read and set across resumes. init
 * builds that instance on a separate looper thread. It blocks its caller until both the instance
 * and its calendar MVC exist or an error is recorded, and getInstance then returns it. Each view
 * getter creates its view when needed and records it as the static current view. A pair of timer
 * methods marks the app as backgrounded when a started timer is not stopped within 2000 ms.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.lanvenix.js.JSEnv;
import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.MicrosoftCalendarMVC;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.mozilla.javascript.Scriptable;

public class AppMVC 
{
	private static final String TAG     							   = "AppMVC";

	/**
	 * status starts at INITIALIZE, and isReady is true only while it holds READY.
	 */
	private  static final int INITIALIZE  							   = 0;
	private  static final int READY      							   = 1;
	
	private	 MeetingsView		meetingsView          		   = null;
    private  MicrosoftCalendarMVC microsoftCalendarMVC          = null;
	

	public 		 int    status          							   = INITIALIZE;		
	private 	 static AppMVC  instance   							   = null;
	private  static Exception initError								   = null;
	private  static MainTab mainTab 						           = null;
	/**
	 * Last view handed out by a getter; shared statically and null until one is called.
	 */
	private  static MvcView  currentView 						       = null;

    /**
     * Window between starting and stopping the transition timer; once it passes, wasInBackground
     * becomes true.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS    = 2000;
    
    private TimerTask mActivityTransitionTimerTask;
    private Timer mActivityTransitionTimer;

    public boolean wasInBackground;
	
	public String lockedAccountDialogMsg;
    public boolean showLockedAccountDialog; 
    
    //Reset Password for expired passwords
    public String resetPasswordErrorMsgForExpiredPassword;
    public boolean showResetPasswordDialogForExpiredPassword; 
    public boolean showEnterPasswordDialogForVideoLogin;
    
	//Store meeting view bundle obj
    private Bundle mMeetingBundle;
    
    public Date lastAudioRemovalPopupDate = null;
    
    public boolean doLoginCheckOnNextResumeOfMeetingActivity;
    public boolean checkAudioRemovalPopupOnNextResume;
    
	// -----------------------------------------------------------------------------
	// Register View.
	// -----------------------------------------------------------------------------
	
	private RegisterView registerView = null;
	
	private RegisterView createRegisterViewInstance(Context ctx)
	{
		VLog.d(TAG, "createRegisterView");
		this.registerView = new RegisterView(ctx);
		return this.registerView;
	}
	
	/**
	 * The cached view is rebound to the calling activity on every call, so it works with whichever
	 * activity asked last.
	 */
	public RegisterView getRegisterView(Activity activity)
	{
		if (this.registerView == null)
			this.registerView = createRegisterViewInstance(activity);
		this.registerView.setCurrenActivity(activity);
		this.registerView.setCurrentContext(activity);
		currentView = this.registerView;
		return this.registerView;
	}
	
	public RegisterView getRegisterView()
	{
		return this.registerView;
	}
	
	// -----------------------------------------------------------------------------
	// Pass Code View.
	// -----------------------------------------------------------------------------
	
	private PassCodeView passCodeView = null;
	
	private PassCodeView createPassCodeViewInstance(JSEnv jse)
	{	
        VLog.d(TAG, "createPassCodeView");
		this.passCodeView = new PassCodeView(jse);
		return this.passCodeView;
	}
	
	/**
	 * Created on the first call with the given JSEnv; later calls return that same view and do not
	 * use jse.
	 */
	public PassCodeView getPassCodeView(JSEnv jse)
	{
		if (this.passCodeView == null)
			this.passCodeView = createPassCodeViewInstance(jse);
		currentView = this.passCodeView;
		return this.passCodeView;
	}
	
	// -----------------------------------------------------------------------------
	// Meeting View.
	// -----------------------------------------------------------------------------
	private MeetingsView createMeetingsViewInstance(Context ctx)
    {            
        VLog.d(TAG, "createMeetingsView");
        this.meetingsView = new MeetingsView(ctx);
        return this.meetingsView;
    }
	
	
	// -----------------------------------------------------------------------------
	// Conference View.
	// -----------------------------------------------------------------------------
	
	private ConferenceView conferenceView = null;

	private ConferenceView createConferenceViewInstance(Context ctx)
	{
		VLog.d(TAG, "createConferenceView");
		this.conferenceView = new ConferenceView(ctx);
		return this.conferenceView;
	}

	public ConferenceView getConferenceView(Context ctx)
	{
		// The constructor already built this view, so ctx is not used here and the view keeps the
		// constructor's context.
		if (this.conferenceView == null)
			this.conferenceView = createConferenceViewInstance(ctx);	
		currentView = this.conferenceView;
		return this.conferenceView;
	}
	
	
    // -----------------------------------------------------------------------------
    // Meetings View.
    // -----------------------------------------------------------------------------

    public MeetingsView getMeetingsView(Activity ctx)
    {
        // As with the conference view, the constructor built this view, so ctx is not used and the
        // original context is kept.
        if (this.meetingsView == null)
        	this.meetingsView = createMeetingsViewInstance(ctx);
        currentView = this.meetingsView;
        return this.meetingsView;
    }
    
    public MeetingsView getMeetingsView()
    {
    	return this.meetingsView;
    }
	
    // -----------------------------------------------------------------------------
    // Microsoft Calendar MVC
    // -----------------------------------------------------------------------------  
    
    public MicrosoftCalendarMVC getMicrosoftCalendarMVC()
    {
    	return this.microsoftCalendarMVC;
    }
    
    private void createMicrosoftCalendarMVC(Context ctx)
    {
        this.microsoftCalendarMVC = new MicrosoftCalendarMVC(ctx);
    }
	
	//----------------------------------------------------------------

	
	public AppMVC(Context ctx)
	{
		VLog.d(TAG, "Creating AppMVC");
		
		this.status = INITIALIZE; 

		// These three views are built eagerly; the pass-code view needs a JSEnv and is built on
		// the first getPassCodeView call.
		createRegisterViewInstance(ctx);
		createMeetingsViewInstance(ctx);
		createConferenceViewInstance(ctx);
		
		//Initially doLogin check should happen, so set it to true
		doLoginCheckOnNextResumeOfMeetingActivity = true;
		//By default the audio removal popup check should happen
		checkAudioRemovalPopupOnNextResume = true;		
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public boolean isReady()
	{
		VLog.d(TAG, "IS READY : " + this.status);
		return this.status == READY;
	}
	
	public static final AppMVC init(final Context ctx) throws Exception
	{
		VLog.d(TAG,"Initializing");
		// A later call finds the instance set and returns it at once, without starting another
		// thread.
		if (instance == null)
		{
			VLog.d(TAG,"Creating instance");	
			// Kept so the worker thread can interrupt this thread's sleep once setup ends.
			final Thread  factoryThread  = Thread.currentThread();
			Runnable r = new Runnable()
			{
				public void run()
				{
					VLog.d(TAG,"Run...");
				}
			};
			
			// 32 * 1024 * 1024 = 33,554,432 bytes requested; the Thread constructor treats the
			// stack size as a hint a VM may ignore.
			long MB = 1024 * 1024;
			ThreadGroup threadGroup = Thread.currentThread().getThreadGroup(); 
			Runnable target = r;
			// Runs the app setup on its own looper thread with a 32 MB stack
			Thread initThread = new Thread(threadGroup, target, "mainEvalThread", 32*MB)
			{
				public void run()
				{
					VLog.d(TAG,"Starting thread");
					// Prepared before any setup so code run on this thread that needs a Looper
					// finds one.
					Looper.prepare();
					try
					{
						AppMVC.instance = new AppMVC(ctx);
						// The instance is published and marked READY before the calendar MVC
						// exists, as its constructor reads the instance. init's wait loop waits for
						// both.
						AppMVC.instance.setStatus(READY);
						AppMVC.instance.createMicrosoftCalendarMVC(ctx);
						// Unblock closure factory thread.
						factoryThread.interrupt();

						VLog.d(TAG,"App Instance was set to :: " + instance);
						
						// Processes this thread's message queue and does not return while the loop
						// runs, so the setup above happens once on this thread.
						Looper.loop();
					}
					catch (Exception e)
					{
						// On failure the exception is stored and the caller interrupted, so init's
						// wait loop ends and init rethrows it.
						System.err.println("Thread exception");
						e.printStackTrace();
						// Set exception status.
						AppMVC.initError = e;
						// Unblock closure factory thread.
						factoryThread.interrupt();
					}
				}
			};
			initThread.start();
			
			//wait for instance to become ready
            while(AppMVC.initError==null && (AppMVC.instance==null || AppMVC.instance.getMicrosoftCalendarMVC()==null))
            {
				// Polls every 10 ms; an interrupt cuts the current sleep short, the exception is
				// dropped, and the condition is checked again.
				try{Thread.sleep(10);}catch(InterruptedException e){}
			}
			
            // Example: if the AppMVC constructor throws, initError is set, the loop exits and init
            // throws that same exception, while instance stays null.
            if(AppMVC.initError!=null)throw AppMVC.initError;
		}
		VLog.d(TAG,"Returning instance");
		return AppMVC.instance;
	}
	
	public static final AppMVC getInstance()
	{
		VLog.d(TAG,"AppMVC : getInstance");
		
		// Null until the worker thread has assigned the instance.
		if(instance != null)
		{
			return instance;
		}
		return null;
	}
	
	//MainTab set and get method
	
	public static final void setMainTab(MainTab temp)
	{
		mainTab = temp;
	}
	
	public static final MainTab getMainTab()
	{
		return mainTab;
	}
	
	//Methode to get current mvc view that is created by app mvc
	public static MvcView getCurrentView()
	{
		if(currentView==null)
    	{
		    VLog.d(TAG,"Not current view on app factory.");
    	}
		return currentView;
	}
	
	/*
	 * @function name: setCallBackInConferenceView
	 * @description: methdo to set CallBack Function in conference view
	 * @param 1: Scriptable callbackmethode
	 * */
	public void setCallBackInConferenceView(Scriptable callBack)
	{
		VLog.d(TAG, "Setting callback in conference view.");
		// The conference view exists from construction on, so this sets the script callback on
		// that one shared object.
		this.conferenceView.callback = callBack;
	}
	
	/*
	 * @function name: setMeetingBundle
	 * @description: Method to set meeting bundle
	 * @param 1: Bundle meeting bundle
	 * */
	 public void setMeetingBundle(Bundle temp)
	 {
	 	this.mMeetingBundle = temp;
	 }
	 
	 /*
	 * @function name: getMeetingBundle
	 * @description: Method to get meeting bundle
	 * */ 
	 public Bundle getMeetingBundle()
	 {
	 	return this.mMeetingBundle;
	 }
	 
    /* 
     * @function name: startActivityTransitionTimer
     * @description:  Start the timer
     * */
    public void startActivityTransitionTimer() 
	{
        // Each start makes a new Timer with its own background thread, so the task runs off the
        // calling thread.
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                // Goes through getInstance rather than this, so it flags the single shared
                // instance.
                getInstance().wasInBackground = true;
            }
        };

        // Example: started at t=0, if stop is not called before t=2000 ms, the task fires and
        // wasInBackground turns true.
        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }
    
    /* 
     * @function name: stopActivityTransitionTimer
     * @description: Stop the activity transition timer and clear the background flag
     * */
    public void stopActivityTransitionTimer() 
	{
        if (this.mActivityTransitionTimerTask != null) {
            // Cancelling both the task and the timer drops a pending run and ends the timer's
            // thread; wasInBackground is then cleared whether or not the task had already fired.
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }
    
    /**
     * Checks whether the audio removal date is passed
     * @return - Returns True if it is passed
     * Returns False otherwise
     */
    public boolean hasAudioRemovalDatePassed()
    {
        // GregorianCalendar months are zero-based, hence the named constant; the result is
        // midnight at the start of that day in the default time zone.
        GregorianCalendar cal = new GregorianCalendar(2020, Calendar.APRIL, 1);
        Date removalDate = cal.getTime();
        
        Date currentDate = new Date();
        
        // compareTo is negative only when the removal date lies strictly before now, so the method
        // returns true from that instant on.
        if(removalDate.compareTo(currentDate) < 0)
            return true;
        else
            return false;
    }
}
