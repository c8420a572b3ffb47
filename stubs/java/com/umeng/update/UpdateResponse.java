/*
 * Stand-in for the Umeng auto-update SDK's description of a newer version (see UmengUpdateAgent).
 * The app only hands it on to showUpdateDialog, so it carries nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
