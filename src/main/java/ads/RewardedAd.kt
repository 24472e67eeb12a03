package ads

/**
 * A loaded rewarded video ad, handed back to the provider that loaded it.
 */
interface RewardedAd
