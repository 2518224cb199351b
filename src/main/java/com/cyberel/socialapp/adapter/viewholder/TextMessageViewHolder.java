/*
 * Binds a text message by running the shared bind and then showing the message body.
 */
package com.cyberel.socialapp.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyberel.socialapp.adapter.ChatAdapter;
import com.cyberel.socialapp.dataset.Message;

import org.apache.commons.text.StringEscapeUtils;

import store.innovativedeveloper.socialapp.R;

public class TextMessageViewHolder extends MessageViewHolder {

    TextView txtMessage;

    public TextMessageViewHolder(@NonNull View itemView, boolean receiving, boolean enableNames,
                                 final ChatAdapter.OnMessageClickListener listener) {
        super(itemView, receiving, enableNames, listener);
        txtMessage = itemView.findViewById(R.id.txtMessage);
    }

    @Override
    public void setMessageSet(Message messageSet) {
        super.setMessageSet(messageSet);
        txtMessage.setText(StringEscapeUtils.unescapeJava(messageSet.message));
    }
}
