/*
 * Connects the game's platform calls to Play Games services: a snapshot for the savegame,
 * achievements and one leaderboard. The constructor registers this object as the SignInManager's
 * listener. onAccountChanged stores the account it is handed and onSignInFailed drops it, and that
 * field gates every other call. saveToCloud serialises the current savegame, opens the named
 * snapshot and writes the bytes only when it opens without a conflict. The achievement and
 * leaderboard screens arrive as intent tasks and are started through startGamesActivity.
 */
package com.peltedor.lr.android.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.platform.LifecycleListener;
import com.peltedor.lr.player.Savegame;
import com.peltedor.lr.serialization.SerializationHelper;

/**
 * Play Games services behind the game's LifecycleListener: signIn signs in silently at startup,
 * saveToCloud uploads the savegame to the cloud, showAchievements shows the achievements, submitScore submits and
 * shows the score, unlockAchievement unlocks an achievement. All of it needs a signed-in account: without
 * one a button starts the sign-in and nothing is sent.
 */
public class CloudSaveManager extends LifecycleListener implements ActivityResultListener, SignInListener {
    private static final String LEADERBOARD_ID = "YOUR_LEADERBOARD_ID";
    private static final String SNAPSHOT_NAME = "savegame";
    /**
     * Request code for the games screens; onActivityResult does nothing with their results.
     */
    private static final int REQUEST_GAMES_UI = 9002;

    private Activity activity;
    private SignInManager signInManager;
    /**
     * Null until sign-in succeeds and again after it fails.
     */
    private GoogleSignInAccount account;

    public CloudSaveManager(Activity activity, SignInManager signInManager) {
        this.activity = activity;
        this.signInManager = signInManager;
        signInManager.setListener(this);
    }

    @Override
    public void onAccountChanged(GoogleSignInAccount account, boolean changed) {
        // The changed flag is not read; the latest account always replaces the stored one.
        this.account = account;
    }

    @Override
    public void onSignInFailed() {
        this.account = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The achievements and leaderboard screens (REQUEST_GAMES_UI) return nothing to act on.
    }

    /**
     * The intent arrives asynchronously, and a failed task is dropped with no screen shown.
     */
    private void startGamesActivity(Task<Intent> intentTask) {
        intentTask.addOnCompleteListener(activity, new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    activity.startActivityForResult(task.getResult(), REQUEST_GAMES_UI);
                }
            }
        });
    }

    @Override
    public void signIn() {
        signInManager.signInSilently();
    }

    @Override
    public void saveToCloud() {
        if (account == null) {
            // Without an account, the call only starts sign-in and nothing is uploaded; the save
            // must be requested again after signing in.
            signInManager.startSignIn();
            return;
        }
        // The bytes are taken before the snapshot is opened, so the upload holds the savegame as
        // it was at this call; a null result ends the save here.
        final byte[] data = SerializationHelper.serialize(MainGame.instance.getPlayerData().getSavegame(), Savegame.class);
        if (data == null) {
            return;
        }
        final SnapshotsClient snapshotsClient = Games.getSnapshotsClient(activity, account);
        // true creates the snapshot when none exists yet.
        snapshotsClient.open(SNAPSHOT_NAME, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnCompleteListener(activity, new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        // A failed open, or a result that reports a conflict, is left without any
                        // write.
                        if (task.isSuccessful() && !task.getResult().isConflict()) {
                            Snapshot snapshot = task.getResult().getData();
                            snapshot.getSnapshotContents().writeBytes(data);
                            // EMPTY_CHANGE leaves the snapshot's metadata as it is; only the
                            // contents change.
                            snapshotsClient.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
                        }
                    }
                });
    }

    @Override
    public void showAchievements() {
        if (account == null) {
            signInManager.startSignIn();
            return;
        }
        startGamesActivity(Games.getAchievementsClient(activity, account).getAchievementsIntent());
    }

    @Override
    public void submitScore(long score) {
        if (account == null) {
            signInManager.startSignIn();
            return;
        }
        // The score is submitted and the leaderboard opened right after, without waiting on the
        // submit task.
        Games.getLeaderboardsClient(activity, account).submitScore(LEADERBOARD_ID, score);
        startGamesActivity(Games.getLeaderboardsClient(activity, account).getLeaderboardIntent(LEADERBOARD_ID));
    }

    @Override
    public void unlockAchievement(String achievementId) {
        // Unlike the other calls, an unlock without an account is dropped silently instead of
        // starting sign-in.
        if (account != null) {
            Games.getAchievementsClient(activity, account).unlock(achievementId);
        }
    }
}
