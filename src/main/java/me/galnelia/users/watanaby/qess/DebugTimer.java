/*
 * Measures elapsed milliseconds since the last start call through one shared static field.
 */
package me.galnelia.users.watanaby.qess;

public class DebugTimer {
    static long startTime;

    static void start(){
        startTime = System.currentTimeMillis();
    }

    static long getDiff(){
        return System.currentTimeMillis()-startTime;
    }
}
