/*
 * Checks that starting the game creates every manager on the activity and that the rewarded ad
 * reports a successful load.
 */
package com.unity3d.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameStart {
    @Test
    public void startCreatesEveryPart() throws Exception {
        start("YOUR_FIRST_REWARDED_AD_UNIT_ID=0.002");
        assertNotNull(activity.adManager);
        assertNotNull(activity.appOpenAd);
        assertNotNull(activity.iapManager);
        assertNotNull(activity.googleSave);
        assertNotNull(activity.inAppComment);
        assertTrue(waitFor("ADAnalytics {\"key1\":\"Reward\",\"key2\":\"load_success\"}"));
    }
}
