// Stand-in for the AppLovin MAX SDK (not the real SDK): the reward handed out by a rewarded ad.
package com.applovin.mediation;

public interface MaxReward {
}
