/*
 * Stand-in for the Umeng feedback SDK (com.umeng.fb), a discontinued vendor service that is not
 * rebuilt. startFeedbackActivity opens no screen; the user info the app sets is kept in memory
 * (nothing is uploaded), so getUserInfo gives it back.
 */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {
    private static UserInfo userInfo;

    public FeedbackAgent(Context context) {
    }

    /** The feedback screen belongs to the vendor service; nothing is opened. */
    public void startFeedbackActivity() {
    }

    /** The info last set, or null before any was set. */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo info) {
        userInfo = info;
    }

    /** Would upload the info to the service; here it is only kept. */
    public boolean updateUserInfo() {
        return userInfo != null;
    }
}
