// Stand-in for com.google.android.gms.games.LeaderboardsClient (Google Play Games services), written
// for this project. There is no server: scores go nowhere and the leaderboard screen is not
// available (status 4, sign-in required).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return new Task<Intent>(null, new ApiException(4, "no account"));
    }
}
