/*
 * Callbacks for a realtime channel consumer. They cover a successful connection and giving up on
 * reconnecting, each with an attempt count. They also deliver list updates and the other user's
 * last-read time and typing state. Couple and latest-subscription changes arrive as raw JSON, and
 * subscription and pears-state updates come as signals without a payload.
 */
package io.avocado.apiclient;

import io.avocado.apiclient.models.AvocadoListUpdate;
import io.avocado.apiclient.models.AvocadoTypingState;

import java.util.Date;

import org.json.JSONObject;

public interface AvocadoRealtimeChannelListener {
    public void realTimeConnectionReceivedSubscriptionUpdate();
    public void realTimeConnectionDidConnect(int attempts);
    public void realTimeConnectionDidGiveUpReconnecting(int attempts);
    public void realTimeConnectionReceivedListUpdate(AvocadoListUpdate listUpdate);
    public void realTimeConnectionReceivedOtherUserLastReadTimeChange(Date lastReadTime,
                                                                      Date timeUpdated);
    public void realTimeCoupleUpdated(JSONObject coupleJSON);
    public void realTimeLatestSubscriptionUpdated(JSONObject latestSubscriptionJSON);
    public void realTimePearsStateUpdated();
    public void realTimeConnectionReceivedOtherUserTypingStateChange(AvocadoTypingState typingState);
}
