package io.avocado.android.subscription;

import java.util.Date;

/**
 * Told by the API client when a one-time subscription expires within the next few days or has
 * expired within the last few days.
 */
public interface AvocadoSubscriptionListener {
    public void onSubscriptionExpiringSoon(Date expirationDate);
    public void onSubscriptionExpiredRecently(Date expirationDate);
}
