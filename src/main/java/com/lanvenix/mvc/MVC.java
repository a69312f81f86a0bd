/*
 * Owns one JSEnv script environment and bootstraps it for the app. loadJS evaluates bundled asset
 * scripts, hands the Android context to the script-side Services object, builds the settings
 * object from a template filled with application meta-data, and finally defines timer globals that
 * forward to TimerManager. The other methods reach script functions by resetting the environment's
 * path, pushing nested object names such as Services then Network, and invoking a named function
 * there. Script functions are also called directly through Rhino, with enter and exit kept in
 * pairs.
 */
package com.lanvenix.mvc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.lanvenix.js.JSEnv;
import com.lanvenix.js.JSObject;
import com.lanvenix.logging.VLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class MVC  {

	private static final String TAG = "MVC";

	JSEnv env;
	Context context;
    /**
     * Created on the constructing thread, so it posts to that thread's looper.
     */
    final Handler mHandler = new Handler();

    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        @Override
        public void run() {
        }
    };

    public MVC() {

    	VLog.i(TAG, "Creating MVC");
        // The environment exists from construction, but its globals only appear after loadJS.
        env = new JSEnv();

    }

    /**
     * Each wrapper returns the TimerManager id, so scripts can pass it to clearInterval as with
     * browser timers.
     */
    private void defineRequiredGlobalVars() {
    	
    	// Timer functions are delegated to the Java TimerManager
    	evalLine("var setInterval = function(f, time){ return Packages.com.lanvenix.time.TimerManager.setInterval(f, time)}");
        evalLine("var clearInterval = function(id){ Packages.com.lanvenix.time.TimerManager.clearInterval(id)}");
        evalLine("var setTimeout = function(f, time){ return Packages.com.lanvenix.time.TimerManager.setTimeout(f, time)}");
        
    }
    
    
    public void loadJS(Context context) {

    	VLog.d(TAG, "PARENT MVC : loadJS");

        // JSON support
        evalFile(context, "json.js");

        evalFile(context, "services.js");
        evalFile(context, "mustache-bchery-latest.js");


		// Runs after the asset scripts are evaluated, since it navigates to the Services object
		// inside the script environment.
		setAndroidContext(context);

		String settingsDummyData = "var BASE_URI_AUDIO = 'https://mobilews.meet.example/proxy/rest';\n" +
				"\n" +
				"var BASE_URI_VIDEO = '__BASE_URL__';\n" +
				"\n" +
				"var VIDEO_CISCO_DIALIN_NUMBERS_URL = 'https://join.video.example/vc/vc-dial-in-numbers.json';\n" +
				"\n" +
				"var VIDEO_SCHEDULE_MEETING_BASE_URL = '__MEETING_BASE__';\n" +
				"\n" +
				"var settings ={\n" +
				"\tbaseURI: \t\t    \t BASE_URI_AUDIO,\n" + // base uri for the API
				"    authURIAudio:            BASE_URI_AUDIO+'/auth/',\n" + // audio auth uri
				"    registerURIAudio:        BASE_URI_AUDIO+'/prov/account',\n" + // audio register uri
				"    accessNumbersURIAudio:   BASE_URI_AUDIO+'/prov/access-numbers',\n" + // audio access numbers uri
				"    callControlURIAudio:     BASE_URI_AUDIO+'/call/',\n" + // call control URI base
				"    confManagementURIAudio:  BASE_URI_AUDIO+'/conference-management/',\n" + // conference management URI base
				"    calendarScanAccessNumberListURIAudio: 'https://join.video.example/vc/calendar-scan-access-numbers.csv',\n" +
				"    registerURIVideo: \t\t BASE_URI_VIDEO + '/fred/v1/user',\n" + // video register uri
				"    dialInNumbersURIVideo:\t BASE_URI_VIDEO + '/fred/v1/dial',\n" + // video dial-in numbers uri
				"    preAuthURIVideo:\t\t BASE_URI_VIDEO + '/fred/v1/pxpauth',\n" + // video pre-auth uri
				"    versionURI:\t\t BASE_URI_VIDEO + '/fred/v1/version?vmaversion=',\n" +
				"    preDialTimeout:     8000,\n" +
				"\tcolours: {\n" +
				"\t\tbgBlack:    '#000000',\n" +
				"\t\tbtBlack:    '#000000',\n" +
				"\t\tbtWhite:    '#FFFFFF',\n" +
				"\t\tlbGrey :    '#CCCCCC',\n" +
				"\t\tbgGrey :    '#CCCCCC',\n" +
				"\t\teBgGrey:    '#CCCCCC',\n" +
				"\t\tbbBgGrey:   '#C5C5C5'\n" +
				"\t},\n" +
				"    tableRowSelectedBgColor: '#404040',\n" +
				"\timages : {\n" +
				"\t\tbuttonLargeBlackOff: 'images/buttons/large-blue-off.png',\n" +
				"\t\tbuttonLargeBlackOn:  'images/buttons/large-blue-on.png'\n" +
				"\t},\n" +
				"    urlScheme: 'examplemeet',\n" + // used as a prefix for a url
				"    scheduleMeetingBaseUrlVideo : VIDEO_SCHEDULE_MEETING_BASE_URL\n" +
				"};\n";

		try {
			// The replacement values come from the meta-data in the application manifest.
			Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// The placeholders contain no regex metacharacters, so replaceAll matches them
			// literally.
			settingsDummyData = settingsDummyData.replaceAll("__BASE_URL__", bundle.getString("baseurl"));
			settingsDummyData = settingsDummyData.replaceAll("__MEETING_BASE__", bundle.getString("meetingBase"));
			// Optional settings: each replaces its fixed address above when present.
			String[][] optionalSettings = {{"audioBaseUri", "https://mobilews.meet.example/proxy/rest"},
					{"videoDialInNumbersUrl", "https://join.video.example/vc/vc-dial-in-numbers.json"},
					{"calendarScanAccessNumbersUrl", "https://join.video.example/vc/calendar-scan-access-numbers.csv"}};
			for (String[] setting : optionalSettings) {
				// Plain replace of the fixed address; when a key is absent getString returns that
				// same address, making the step a no-op. Because the audio address appears once,
				// in the BASE_URI_AUDIO declaration, replacing it moves every setting built on
				// that variable.
				settingsDummyData = settingsDummyData.replace(setting[1], bundle.getString(setting[0], setting[1]));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the template is evaluated with its placeholders
			// untouched.
			e.printStackTrace();
		}

		// Evaluated before the timer globals are defined, so it cannot schedule timers at load
		// time.
		evalLine(settingsDummyData);


        defineRequiredGlobalVars();

    }

    public void setAndroidContext(Context context) {
    	VLog.d(TAG, "PARENT MVC : Setting up context");
    	this.context = context;
    	// No reset first: this assumes the path is already at the root. Resetting afterwards
    	// leaves it there for the next caller.
    	env.push("Services");
    	env.invoke("setJSEnv", getEnv());
        env.invoke("setAndroidContext", context);
        // The environment itself is also passed in, so script-side Services can call back into
        // Java.
        env.reset();

    }

    public void setCurrentActivity(Activity activity) {
    	VLog.d(TAG, "PARENT MVC : Setting up context");
    	env.push("Services");
    	env.invoke("setCurrentActivity", activity);
    	env.reset();
    }

    public void setCookies(String cookies) {
    	// Resetting first clears any path left by an earlier call before navigating to
    	// Services.Network.
    	env.reset();
    	env.push("Services");
    	env.push("Network");
    	env.invoke("setCookies", cookies);
    	env.reset();
    }

    protected void getEmailOptions() {

    	env.reset();
    	env.push("Services");
    	env.push("Email");

        Scriptable emailOptsGetter = env.invoke(Scriptable.class, "getEmailOpts");

        // The returned object is wrapped with a new JSEnv rather than the shared one, so its calls
        // do not touch the shared path.
        JSObject jsEmailOpts = new JSObject(emailOptsGetter, new JSEnv());
        jsEmailOpts.getString("barColor");

        jsEmailOpts.invoke("onsend");

        env.reset();

    }


    public String iso8601ParseDate(String iso8601DateString) {
        env.reset();

        env.push("Services");
        env.push("Utils");

        // Returns without resetting, leaving the path at Services.Utils.
        return env.invoke(String.class, "iso8601ParseDate", iso8601DateString);
    }



    public Context getAndroidContext() {
        return context;
    }


    public JSEnv getEnv() {
    	return env;
    }

    public void evalFile(Context context, String filename) {
    	try {
    		// Reads from the app's bundled assets; the file name also serves as the script's
    		// source name in errors.
    		InputStream is = context.getAssets().open(filename);
    		InputStreamReader fr = new InputStreamReader(is);
			env.eval(fr, filename);
			// A missing asset or read failure is printed and skipped, so loading continues with
			// the next script.
			fr.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    public void evalLine(String code) {
    	// The code text doubles as its own source name in error messages.
    	env.eval(code, code);
    }

    public void invokeFunction(Scriptable jsFn, JSObject arg) {
    	try {
        	// Any failure, including a non-function argument failing this cast, is caught below
        	// and only printed.
        	Function fn = (Function)jsFn;
        	Object[] args = new Object[] { arg.getScriptable() };
        	try {
	        	org.mozilla.javascript.Context jsCtx = org.mozilla.javascript.Context.enter();
	        	Scriptable jsScope = env.getScriptable();
				// The shared environment's scope serves as both scope and this, so the function
				// sees the globals defined by loadJS.
				fn.call(jsCtx, jsScope, jsScope, args);
        	}
        	finally {
				org.mozilla.javascript.Context.exit();
			}
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }

}
