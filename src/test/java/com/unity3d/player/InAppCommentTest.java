package com.unity3d.player;

import static org.junit.Assert.*;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InAppCommentTest extends GameStart {
    @Test
    public void commentLaunchesReviewWithStoredInfoAndSendsCommentSuccess() throws Exception {
        start("");
        List<ReviewInfo> launched = new ArrayList<>();
        FakeReviewManager store = new FakeReviewManager(activity) {
            @Override public Task<Void> launchReviewFlow(Activity a, ReviewInfo info) {
                launched.add(info);
                return super.launchReviewFlow(a, info);
            }
        };
        ReviewInfo info = store.requestReviewFlow().getResult();
        FakeBillingClient.field(InAppComment.class, "manager").set(activity.inAppComment, store);
        FakeBillingClient.field(InAppComment.class, "reviewInfo").set(activity.inAppComment, info);
        activity.inAppComment.Comment();
        idle();
        assertEquals(Arrays.asList(info), launched);
        assertTrue(sent().contains("CommentSuccess "));
    }
}
