/*
 * Holds one Android permission name as a string constant, nested under a permission class.
 */
package com.calvavik.srr;

public final class Manifest { 
    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
