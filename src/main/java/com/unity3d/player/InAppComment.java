package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Wraps the Play in-app review flow for one activity. Building an instance starts the review
 * request at once, and its result arrives later through a callback.
 */
public class InAppComment {
    public static final String TAG = "InAppComment";
    private Activity activity;
    private ReviewManager manager;
    private ReviewInfo reviewInfo;

    public InAppComment(Activity activity){
        this.activity = activity;
        Init();
    }

    public void Init(){
        manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()){
                // We can get the ReviewInfo object
                Log.i(TAG, "---Task Successful");
                // reviewInfo is set only when the request succeeds. This runs after the
                // constructor has already returned.
                reviewInfo =  task.getResult();
            }else {
                // There was some problem, log the error.
                Log.i(TAG, " Task error，info="+task.getException().getMessage());
            }
        });
    }

    public void Comment() {
        // Without a reviewInfo from Init's callback (request pending or failed) there is no flow
        // to launch; Unity is told it has finished.
        if (reviewInfo == null) {
            UnityPlayer.UnitySendMessage("SDK","CommentSuccess","");
            return;
        }
        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
        flow.addOnCompleteListener(task -> {
            // The flow has finished; whatever the result, notify Unity.
            UnityPlayer.UnitySendMessage("SDK","CommentSuccess","");
        });
    }


}
