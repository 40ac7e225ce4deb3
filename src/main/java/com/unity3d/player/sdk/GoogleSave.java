/*
 * Connects an Android activity to Play Games Services for sign-in and cloud saves, and reports
 * results to Unity by sending messages to its "SDK" object. The constructor runs Init, which
 * starts the SDK, signs the player in (silently or through the sign-in screen) and sets the shared
 * static snapshotsClient. LoadSaveData reads the snapshot named "Archive" on first launch only,
 * keeps its metadata and text, and sends the text as SetUserData. WriteData writes a string into
 * that snapshot, reusing the kept metadata when present, and reports SaveDataSsuccess or
 * SaveDataFail. Every result reaches Unity later, from task listeners.
 */
package com.unity3d.player.sdk;

import static com.unity3d.player.UnityPlayer.UnitySendMessage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;
import com.unity3d.player.R;

import java.io.IOException;

public class GoogleSave {
    /**
     * Cover image attached to every snapshot that WriteData commits; decoded once in Init.
     */
    private Bitmap bitmap;

    private Activity activity;
    /**
     * Snapshot last opened by WriteData, replaced on each write and closed by commitAndClose.
     */
    private Snapshot snapshot;
    /**
     * Set only by a successful LoadSaveData; while it is null, WriteData opens the snapshot by
     * name instead of by metadata.
     */
    private SnapshotMetadata snapshotMetadata;
    /**
     * Text of the last loaded snapshot, decoded with the platform default charset; LoadSaveData
     * sends it to Unity as SetUserData, and it stays "" until a load succeeds.
     */
    private String saveData = "";
    /**
     * Static, so the client from the most recently constructed instance is the one every instance
     * uses.
     */
    public static SnapshotsClient snapshotsClient;

    public static final String TAG = "GoogleSave";

    /* 此处界面基于当前的Activity，初始化
     * */
    public GoogleSave(Activity activity) {
        this.activity = activity;

        // Runs here so snapshotsClient is assigned before WriteData or LoadSaveData can be called
        // on this object.
        Init();
    }

    /* 初始化，获取Google Play Games Services Sdk
     * 未登陆游戏的情况下，自动执行登陆
     * 已经登陆游戏的情况下，校验已经登陆的用户信息
     * */
    public void Init() {
        //0.LOAD ICON
        bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.app_icon_test);

        //1.PGS SERVICE
        PlayGamesSdk.initialize(activity);

        //2.登录游戏
        Log.i(TAG, "登录游戏");
        // The auth check is asynchronous; Init carries on and sets snapshotsClient before this
        // listener runs.
        PlayGames.getGamesSignInClient(activity)
                .isAuthenticated()
                .addOnCompleteListener(task -> {
                    // A failed check counts as not authenticated, so the sign-in screen is shown
                    // instead.
                    boolean isAuthenticated =
                            task.isSuccessful() && task.getResult().isAuthenticated();

                    if (isAuthenticated) {
                        // Continue with Play Games Services
                        Log.i(TAG, "自动登录成功");
                        CheckUserId();
                    } else {
                        Log.i(TAG, "展示正式的登录");
                        // CheckUserId runs whether or not the interactive sign-in succeeded; the
                        // outcome is only logged through task1's exception.
                        PlayGames.getGamesSignInClient(activity).signIn()
                                .addOnCompleteListener(task1 -> {
                                    CheckUserId();
                                    Log.i(TAG, "登录TASK" + task1.getException());
                                });
                    }
                });

        //3.SNAPSHOT SERVICE
        snapshotsClient = PlayGames.getSnapshotsClient(activity);
    }

    /* 判断是否是首次进入
     * */
    public boolean isFirstLauncher() {
        // Reads from the private preferences file "data", which holds only the first-launch flag
        // in the shown code.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        Log.i(TAG,"sharedPreferences="+sharedPreferences);
        String isFirst = sharedPreferences.getString("isFirstLauncher", "");
        // Calling this also consumes the flag: the first call stores "1" and returns true, and
        // every later call returns false until the app data is cleared.
        if (isFirst == null || isFirst.equals("")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("isFirstLauncher", "1");
            // commit writes synchronously, so the flag is on disk before true is returned.
            editor.commit();
            return true;
        } else {
            return false;
        }
    }

    /* 校验当前用户信息
     * */
    public void CheckUserId() {
        // Only logs the current player id; task.getResult() throws when the lookup failed, and the
        // catch logs that instead.
        PlayGames.getPlayersClient(activity)
                .getCurrentPlayer()
                .addOnCompleteListener(task -> {
                    try {
                        Log.i("MainActivity", "用户ID=" + task.getResult().getPlayerId());
                    } catch (Exception e) {
                        Log.i("MainActivity", "Exception=" + e);
                    }
                });
    }

    /* 写入存档数据
     * */
    public void WriteData(final String data) {
        //根据前面保存的Metadata 判断是否可以继续利用
        if (snapshotMetadata != null) {
            // Reopens the snapshot described by the metadata kept from LoadSaveData; a conflict is
            // resolved in favour of the version with the longest playtime.
            snapshotsClient.open(snapshotMetadata, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME).addOnCompleteListener(activity, new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    if (!task.isSuccessful()) {
                        Log.i(TAG, "SaveFailed,Info=" + task.getException());
                        UnitySendMessage("SDK", "SaveDataFail", "");
                        return;
                    }
                    // getData() holds the opened snapshot once the chosen policy has settled any
                    // conflict.
                    snapshot = task.getResult().getData();

                    // Write the new data to the snapshot.
                    snapshot.getSnapshotContents().writeBytes(data.getBytes());

                    // Every commit sets the app icon bitmap as cover image and "Archive" as
                    // description.
                    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setCoverImage(bitmap).setDescription("Archive").build();
                    // Both outcomes of the commit are reported to Unity, so the caller always
                    // hears back from a save once the open succeeds.
                    PlayGames.getSnapshotsClient(activity).commitAndClose(snapshot, metadataChange).addOnCompleteListener(task1 -> {
                        if (task1.isSuccessful()) {
                            Log.i(TAG, "SaveSuccess!!!");
                            UnitySendMessage("SDK", "SaveDataSsuccess", "");
                        } else {
                            Log.i(TAG, "SaveFailed,Info=" + task1.getException());
                            UnitySendMessage("SDK", "SaveDataFail", "");
                        }
                    });

                }
            });
        } else {
            // Open the saved game using its name.
            snapshotsClient.open("Archive", true).addOnCompleteListener(activity, new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    if (!task.isSuccessful()) {
                        Log.i(TAG, "SaveFailed,Info=" + task.getException());
                        UnitySendMessage("SDK", "SaveDataFail", "");
                        return;
                    }
                    snapshot = task.getResult().getData();

                    // Write the new data to the snapshot.
                    snapshot.getSnapshotContents().writeBytes(data.getBytes());

                    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setCoverImage(bitmap).setDescription("Archive").build();
                    PlayGames.getSnapshotsClient(activity).commitAndClose(snapshot, metadataChange).addOnCompleteListener(task1 -> {
                        if (task1.isSuccessful()) {
                            Log.i(TAG, "SaveSuccess!!!");
                            UnitySendMessage("SDK", "SaveDataSsuccess", "");
                        } else {
                            Log.i(TAG, "SaveFailed,Info=" + task1.getException());
                            UnitySendMessage("SDK", "SaveDataFail", "");
                        }
                    });

                }
            });
        }
    }

    /* 展示存档
     * */
    public void showSavedGamesUI() {
        Log.i(TAG, "展示存档");
        // The arguments are the dialog title, whether an add button is shown, whether deletion is
        // allowed, and a limit of 5 listed snapshots.
        Task<Intent> intentTask = PlayGames.getSnapshotsClient(activity).getSelectSnapshotIntent("FarmerVsZombies", true, true, 5);
        Log.i(TAG, "展示过程中...");
        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                Log.i(TAG, "onSuccess: 展示成功");
                // The picker's result comes back to the activity's onActivityResult with request
                // code 9009.
                safedkStartActivityForResult(activity, intent, 9009);
            }
        });
    }

    // SafeDK wrapper around Activity.startActivityForResult
    private static void safedkStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent is ignored instead of being passed to startActivityForResult.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /* 读取云存档
     * */
    public Task<byte[]> LoadSaveData() {
        // Because isFirstLauncher marks the launch as seen, a cloud load happens only once per
        // install; later calls send CheckFirst and return null, so callers must handle a null
        // task.
        if (!isFirstLauncher()) {
            UnitySendMessage("SDK", "CheckFirst", "");
            return null;
        }

        // Opens or creates "Archive"; a conflict keeps the most recently modified version, and a
        // failed open sends an empty SetUserData right away.
        return snapshotsClient.open("Archive", true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "Error while opening Snapshot.", e);
                UnitySendMessage("SDK", "SetUserData", "");
            }
        }).continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
            @Override
            public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                // getResult rethrows a failed open, which fails the continuation, so the
                // completion listener below skips sending data twice.
                Snapshot snapshot = task.getResult().getData();
                // Kept so the next WriteData reopens this same snapshot by metadata.
                snapshotMetadata = snapshot.getMetadata();

                // Opening the snapshot was a success and any conflicts have been resolved.
                try {
                    // Extract the raw data from the snapshot.
                    Log.i(TAG, "Load Save Success!!!");
                    byte[] bytes = snapshot.getSnapshotContents().readFully();
                    saveData = new String(bytes);
                    // Nothing was changed, so the snapshot is closed without a commit.
                    snapshotsClient.discardAndClose(snapshot);
                    return bytes;
                } catch (IOException e) {
                    Log.e(TAG, "Error while reading Snapshot.", e);
                    UnitySendMessage("SDK", "SetUserData", "");
                    // Returning null still completes the task successfully, so the completion
                    // listener also runs and sends whatever saveData holds at that point.
                    return null;
                }
            }
        }).addOnCompleteListener(new OnCompleteListener<byte[]>() {
            @Override
            public void onComplete(@NonNull Task<byte[]> task) {
                // A failed open has already sent SetUserData from the failure listener.
                if (task.isSuccessful()) {
                    Log.i(TAG, "Send UserData to Unity...");
                    UnitySendMessage("SDK", "SetUserData", saveData);
                }
            }
        });
    }

    /* signInSilently
     * */
    public void signInSilently() {
        // Asks for the Drive app-folder scope on top of the default games sign-in options; the
        // result is only logged.
        GoogleSignInOptions signInOption = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOption);
        signInClient.silentSignIn().addOnCompleteListener(activity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, "Specify Drive Success!!!");
                        } else {
                            Log.i(TAG, "Specify Drive Fail,e=" + task.getException());
                        }
                    }

                });
    }
}
