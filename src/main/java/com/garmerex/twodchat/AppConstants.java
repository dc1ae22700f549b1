/*
 * Intent extra keys shared by the app's broadcasts and login result.
 */
package com.garmerex.twodchat;

public final class AppConstants {

    public static final String ID           = "id";
    public static final String NAME         = "name";
    public static final String COOKIE       = "cookie";
}
