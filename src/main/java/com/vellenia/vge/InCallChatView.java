/*
 * Shows a call's chat room: a message list backed by chatMessages and drawn by ChatMsgAdapter,
 * plus an input field and a send button. Sending builds a ChatMessageBean, passes its text and
 * message ID to the conference controller, and adds the bean to the list as outgoing. Later status
 * changes find a message by that ID and refresh the adapter. The list also answers count queries
 * and joins into a plain-text history.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellenia.vge.bean.ChatMessageBean;

import java.util.ArrayList;

/**
 * Chat room shown during a call: message list, input field and send button
 */
public class InCallChatView extends LinearLayout{
    private Activity mActivity;

    private ListView mMsgListView;
    private ChatMsgAdapter mMsgAdapter;
    /**
     * The single store of messages, in arrival order; the adapter is handed this same list on
     * every update.
     */
    private ArrayList<ChatMessageBean> chatMessages;
    private EditText mInputTextView;
    private Button mSendButton;

    private CustomPagerAdapter mCustomPagerAdapter;

    public InCallChatView(Activity activity, CustomPagerAdapter customPagerAdapter){
        super(activity);
        mActivity = activity;
        chatMessages = new ArrayList<ChatMessageBean>();
        mCustomPagerAdapter = customPagerAdapter;

        // Inflating into this view must come before initInCallChatView, because findViewById only
        // searches the inflated children.
        LayoutInflater.from(activity).inflate(R.layout.in_call_chat_room, this, true);

        initInCallChatView();
    }

    /**
     *  add message to the chat room
     */
    public void addMessageToList(String userName, String _uuid, String msg, boolean isIncoming){
    	addMessageToList(new ChatMessageBean(userName, _uuid, msg), isIncoming);
    }
    private void addMessageToList(ChatMessageBean chatMessage, boolean isIncoming){
        chatMessages.add(chatMessage);
        if(isIncoming){
        	// Received messages are set to state 3; outgoing ones start at 0 until
        	// updateStatusForMessageID sets another state.
        	chatMessage.setMessageState(3);//received
        } else {
        	chatMessage.setMessageState(0);
        }
        
        mMsgAdapter.updateMessageList(chatMessages);
        
        // give the focus back to the input field once the list has been updated
		new Handler().postDelayed(new Runnable() {
			public void run() {
                mInputTextView.requestFocus();
			}
		}, 50);
    }
    
    public int getMsgCount(){
    	return chatMessages.size();
    }
    
    /**
     * Linear search that returns the first bean with a matching ID, or null if none matches.
     */
    private ChatMessageBean getMsgBeanForMsgID(int msgId){
		for(int i=0; i<chatMessages.size(); i++){
			ChatMessageBean msg = chatMessages.get(i);
			if(msg.getMessageID() == msgId){
				return msg;
			}
		}
    	
		return null;
    }
    
    /**
     * IDs that match no message are ignored without an error.
     */
    public void updateStatusForMessageID(int messageId, int status){
    	ChatMessageBean msg = getMsgBeanForMsgID(messageId);
    	if(msg != null) {
    		msg.setMessageState(status);
    		mMsgAdapter.notifyDataSetChanged();
    	}
    }

    /**
     * Constructs views and register listeners
     */
    private void initInCallChatView(){
        mMsgListView = (ListView) findViewById(R.id.chat_room_msg_list);
        mMsgAdapter = new ChatMsgAdapter(mActivity);
        mMsgListView.setAdapter(mMsgAdapter);

        mInputTextView = (EditText) findViewById(R.id.chat_room_input_text);
        mSendButton = (Button) findViewById(R.id.chat_room_send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only empty text is rejected; text of just spaces is still sent.
                int length = mInputTextView.getText().toString().length();
                if(length == 0){
                    return;
                }

                ConferenceView conferenceView = AppMVC.getInstance().getConferenceView((ConferenceActivity) mActivity);
                String msg = mInputTextView.getText().toString();
                
				String userName = AppMVC.getInstance().getRegisterView(null).getRegisterMVC().getVGEAccountData().getVideoUserName();
				String _uuid = conferenceView.mvc.getSelfUUIDForVideo();
				ChatMessageBean chatMessage = new ChatMessageBean(userName, _uuid, msg);
				// The bean's own message ID goes out with the text, so later status callbacks can
				// find this bean through updateStatusForMessageID.
				conferenceView.mvc.sendChatMessage(msg, chatMessage.getMessageID());
				addMessageToList(chatMessage, false);
				mInputTextView.getText().clear();
				mCustomPagerAdapter.resetReadMessageCount();
            }
        });

    }

    public boolean hasChatMessages()
    {
        return chatMessages.size() > 0;
    }

    public String getChatHistory()
    {
        StringBuffer allMessages = new StringBuffer();

        for(int ii = 0; ii < chatMessages.size(); ii++)
        {
            ChatMessageBean cmb = chatMessages.get(ii);
            allMessages.append(cmb.getFormattedMsgWithTimeStamp());
            // A newline goes only between entries, so there is no trailing newline; an empty list
            // yields an empty string.
            if(ii < chatMessages.size()  - 1)
            {
                allMessages.append("\n");
            }
        }

        return allMessages.toString();
    }
}
