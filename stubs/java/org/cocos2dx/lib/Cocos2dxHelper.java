/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper (org.cocos2dx.lib). The engine stops its
 * sound and ends the process here; the stand-in has nothing to stop and leaves the process alone.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    public static void end() {
    }

    public static void terminateProcess() {
    }
}
