/*
 * Declares an empty interface with no methods or constants.
 */
package com.unity3d.player.util;

public interface NetworkStateObserver {
}
