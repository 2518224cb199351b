// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking): request priority.
package com.androidnetworking.common;

/**
 * Priority a caller gives a request. OkHttp has no request priorities, so the stand-in only keeps it.
 */
public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
