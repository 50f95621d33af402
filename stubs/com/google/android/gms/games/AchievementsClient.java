// Stand-in for com.google.android.gms.games.AchievementsClient (Google Play Games services), written
// for this project. There is no server: unlocks go nowhere and the achievements screen is not
// available (status 4, sign-in required).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    AchievementsClient() {
    }

    public void unlock(String id) {
    }

    public Task<Intent> getAchievementsIntent() {
        return new Task<Intent>(null, new ApiException(4, "no account"));
    }
}
