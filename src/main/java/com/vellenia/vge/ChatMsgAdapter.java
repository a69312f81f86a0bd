/*
 * Feeds chat messages to a list view: updateMessageList swaps in a new message list and redraws,
 * and getView binds one message to each row. Rows are reused through a view holder stored as the
 * view's tag. Each row's avatar is the sender's photo from the conference view, or the sender's
 * initials when there is no photo. The photo lookup casts the constructor's context to
 * ConferenceActivity, so the adapter must be created with one.
 */
package com.vellenia.vge;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellenia.vge.bean.ChatMessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for showing multiple group messages in a message list
 */
public class ChatMsgAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<ChatMessageBean> mMsgList;


    public ChatMsgAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mMsgList = new ArrayList<>();
    }

    public void updateMessageList(List<ChatMessageBean> msgList) {
        // Stores the caller's list itself, not a copy, so later changes to that list appear at the
        // next redraw.
        this.mMsgList = msgList;
        this.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMsgList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMsgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessageBean msgObj = mMsgList.get(position);
        ChatMsgViewHolder viewHolder;
        // A recycled view whose tag is not a ChatMsgViewHolder is not reused; a fresh row is
        // inflated instead.
        if (convertView == null || !(convertView.getTag() instanceof ChatMsgViewHolder)) {
            viewHolder = new ChatMsgViewHolder();
            convertView = mInflater.inflate(R.layout.chat_row, null);
            viewHolder.profilePicView = (ImageView) convertView.findViewById(R.id.chat_row_profile_img_view);
            viewHolder.profilePicTextView = (TextView) convertView.findViewById(R.id.chat_row_profile_short_name);
            viewHolder.msgTextView = (TextView) convertView.findViewById(R.id.chat_row_msg);
            viewHolder.participantNameTextView = (TextView) convertView.findViewById(R.id.chat_row_participant_name);
            viewHolder.timestampTextView = (TextView) convertView.findViewById(R.id.chat_row_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChatMsgViewHolder) convertView.getTag();
        }

        viewHolder.msgTextView.setText(msgObj.getMessageText());
        viewHolder.participantNameTextView.setText(msgObj.getParticipantName());
        viewHolder.timestampTextView.setText(msgObj.getShortTimeStr());

        Bitmap bm = AppMVC.getInstance().getConferenceView((ConferenceActivity)mContext).getPhotoForVideoParticipant(mContext, msgObj.getParticipantId(), msgObj.getParticipantName());
        if (bm != null) {
            viewHolder.profilePicView.setImageBitmap(bm);
            viewHolder.profilePicTextView.setVisibility(View.GONE);
        } else {
            // The image is cleared because a recycled row may still show the previous sender's
            // photo.
            viewHolder.profilePicView.setImageBitmap(null);
            viewHolder.profilePicTextView.setVisibility(View.VISIBLE);
            viewHolder.profilePicTextView.setText(getShortName(msgObj.getParticipantName()));
        }
        return convertView;
    }

    static class ChatMsgViewHolder {
        ImageView profilePicView;
        TextView profilePicTextView;
        TextView participantNameTextView;
        TextView msgTextView;
        TextView timestampTextView;
    }

    private String getShortName(String name) {
        // Takes the first letter of each of the first two whitespace-separated words. "  Ada
        // Lovelace King" becomes "AL" and "Ada" becomes "A". A blank name gives "", because trim
        // and split leave one empty word.
        String rawName[] = name.trim().split("\\s+");
        String short_name = "";
        if (rawName.length > 0 && !rawName[0].isEmpty()) {
            short_name = short_name + rawName[0].charAt(0);
        }
        if (rawName.length > 1) {
            short_name = short_name + rawName[1].charAt(0);
        }
        return short_name;
    }
}
