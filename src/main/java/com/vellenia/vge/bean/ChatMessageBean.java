/*
 * Represents one chat line from a participant, stamped at construction with a sequential ID and
 * the creation time. The time is formatted once, in a long and a short form. The message state is
 * changed only through setMessageState, which callers set to one of the CHAT_MSG_STATE constants.
 */
package com.vellenia.vge.bean;

import android.text.format.DateFormat;

import com.vellenia.vge.AppMVC;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessageBean {
	/**
	 * Every new message starts in this state until a caller sets another one.
	 */
	public static final int CHAT_MSG_STATE_NONE = -1;

	/**
	 * Initial message sending process.
	 */
	public static final int CHAT_MSG_STATE_SEND_INITIATED = 0;

	/**
	 * Failed in sending message.
	 */
	public static final int CHAT_MSG_STATE_SENDING_FAILED = 1;

	/**
	 * Message sent.
	 */
	public static final int CHAT_MSG_STATE_SENT = 2;

	/**
	 * Message received.
	 */
	public static final int CHAT_MSG_STATE_RECEIVED = 3;
	
	// static variable holding the last chat message ID 
	private static int smLastMessageID = -1;

	
	private String mParticipantName;
	private String mPID;
	private String mMsg;
	private int mMsgState = CHAT_MSG_STATE_NONE;
	private int mMsgID = -1;
	private Date mTimeCreated;
	private String mTimeStr;
	private String mShortTimeStr;

	public ChatMessageBean( String name, String pid, String msg ){
		mParticipantName = name;
		mPID = pid;
		mMsg = msg;
		// Pre-incrementing from -1 gives the first message ID 0 and each later one the next
		// integer; the counter is static, so it is shared by every instance.
		mMsgID = ++smLastMessageID;
		mTimeCreated = new Date();
		// The clock style follows the device's 24-hour setting, which the constructor reads
		// through AppMVC's conference activity.
		if( DateFormat.is24HourFormat(AppMVC.getInstance().getConferenceView(null).getConfActivity() )){
			SimpleDateFormat sdf = new SimpleDateFormat( "[dd/MM/yy, HH:mm:ss]" );
			mTimeStr = sdf.format( mTimeCreated );
			SimpleDateFormat sdfShort = new SimpleDateFormat( "HH:mm" );
            mShortTimeStr = sdfShort.format( mTimeCreated );
		}else{
			// This is the 12-hour form with an AM/PM marker: the short string reads "02:07 PM"
			// where the 24-hour branch gives "14:07".
			SimpleDateFormat sdf = new SimpleDateFormat( "[dd/MM/yy, hh:mm:ss a]" );
			mTimeStr = sdf.format( mTimeCreated );
			SimpleDateFormat sdfShort = new SimpleDateFormat( "hh:mm a" );
            mShortTimeStr = sdfShort.format( mTimeCreated );
		}
	}
	
	public void setMessageState( int msgState ){
		mMsgState = msgState;
	}
	
	public int getMessageState(){
		return mMsgState;
	}
	
	public int getMessageID(){
		return mMsgID;
	}
	
	public String getMessageText(){
		return mMsg;
	}
	
	public String getParticipantName(){
		return mParticipantName;
	}
	
	public String getParticipantId(){
		return mPID;
	}
	
	public String getCreatedTimeStr(){
		return mTimeStr;
	}
	
	public String getShortTimeStr(){
		return mShortTimeStr;
	}
	
	/**
	 * Joins the bracketed full timestamp, a space, the participant name, a colon and a space, then
	 * the message text.
	 */
	public String getFormattedMsgWithTimeStamp(){
		return mTimeStr + " " + mParticipantName + ": " + mMsg;
	}
	
}
