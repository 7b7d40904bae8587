/*
 * Turns a reward server's data object into a RewardMoney. A missing amount becomes 0 and a missing
 * reward_type becomes an empty string.
 */
package com.tt.pedometer.game;

import com.bytedance.ug.sdk.luckycat.api.model.RewardMoney;

import org.json.JSONObject;

public final class RewardParser {

    private RewardParser() {
    }

    /**
     * Reads {"amount", "reward_type"}; a null answer is a reward of 0.
     */
    public static RewardMoney parse(JSONObject json) {
        RewardMoney reward = new RewardMoney();
        if (json != null) {
            reward.amount = json.optInt("amount");
            reward.rewardType = json.optString("reward_type");
        }
        return reward;
    }
}
