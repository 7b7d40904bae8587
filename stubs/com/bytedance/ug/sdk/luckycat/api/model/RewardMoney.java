// Stand-in for the host SDK's reward model: what a claimed task paid.
package com.bytedance.ug.sdk.luckycat.api.model;

public class RewardMoney {
    public int amount;
    public String rewardType;
}
