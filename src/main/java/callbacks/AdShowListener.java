/*
 * Ends the wait for an interstitial with either a cancelled or a completed call.
 */
package callbacks;

/**
 * Told by BaseActivity.loadAd when the interstitial shown before an action is over.
 */
public interface AdShowListener {
    void onCancelled();

    void onCompleted();
}
