/*
 * Stand-in for the Getui push SDK's constants (com.igexin.sdk), as the app's push receiver reads a
 * message: the extra that tells what the push service hands on, and the value for a message.
 */
package com.igexin.sdk;

public class PushConsts {
    public static final String CMD_ACTION = "action";
    public static final int GET_MSG_DATA = 10001;
}
