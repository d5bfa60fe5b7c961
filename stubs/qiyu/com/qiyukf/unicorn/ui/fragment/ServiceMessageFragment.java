/*
 * Stand-in for the Qiyu customer-service SDK (not served by any registry): the chat screen, here a plain
 * fragment. onLinkClicked is where the chat UI delivers a tap on a link inside a message.
 */
package com.qiyukf.unicorn.ui.fragment;

import androidx.fragment.app.Fragment;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;

public class ServiceMessageFragment extends Fragment {

    private String title;
    private ConsultSource source;

    public void setSource(String title, ConsultSource source) {
        this.title = title;
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public ConsultSource getSource() {
        return source;
    }

    /** A link in a message was tapped: handed to the options' OnMessageItemClickListener, if any. */
    public void onLinkClicked(String url) {
        YSFOptions options = Unicorn.getOptions();
        if (options != null && options.onMessageItemClickListener != null) {
            options.onMessageItemClickListener.onURLClicked(getContext(), url);
        }
    }
}
