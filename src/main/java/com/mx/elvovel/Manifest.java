/*
 * Holds two permission-name constants for GetuiService, one for a demo package and one for this
 * app.
 */
package com.mx.elvovel;

public final class Manifest {

    public static final class permission {

        public static final String demo = "getui.permission.GetuiService.com.getui.demo";

        public static final String elvovel = "getui.permission.GetuiService.com.mx.elvovel";
    }
}
