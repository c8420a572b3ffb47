/*
 * Stand-in for the Umeng auto-update SDK's listener (see UmengUpdateAgent): hears the result of an
 * update check; updateStatus 0 means a newer version, 1 none.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
