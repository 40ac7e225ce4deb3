/*
 * Declares an empty public class in the ad package, with no fields or methods.
 */
package com.unity3d.player.Ad;

public class AdMobManager {
}
