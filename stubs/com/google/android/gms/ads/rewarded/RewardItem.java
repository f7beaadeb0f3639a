// Stand-in for the Google Mobile Ads SDK: the reward a rewarded ad gives.
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
    private final String type;
    private final int amount;

    public RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() { return type; }

    public int getAmount() { return amount; }
}
