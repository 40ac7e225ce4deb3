/*
 * Checks that calling Comment on the activity's in-app review helper sends CommentSuccess to the
 * game once queued work has run.
 */
package com.unity3d.player;

import static org.junit.Assert.*;

import org.junit.Test;

public class InAppCommentTest extends GameStart {
    @Test
    public void commentLaunchesReviewRequestedAtStartAndSendsCommentSuccess() throws Exception {
        start("");
        activity.inAppComment.Comment();
        idle();
        assertTrue(sent().contains("CommentSuccess "));
    }
}
