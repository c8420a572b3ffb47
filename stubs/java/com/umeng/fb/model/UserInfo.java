/*
 * Stand-in for the Umeng feedback SDK's user info (see FeedbackAgent): holds the contact map the
 * app fills in (keys such as "UserName" and "NickName").
 */
package com.umeng.fb.model;

import java.util.Map;

public class UserInfo {
    private Map<String, String> contact;

    public Map<String, String> getContact() {
        return contact;
    }

    public void setContact(Map<String, String> contact) {
        this.contact = contact;
    }
}
