/*
 * Keeps a list of listeners and, for each received intent, calls each listener with the callback
 * that matches the intent's action. TYPES maps each supported kind to its action string, and
 * dispatch compares the incoming action against those strings.
 */
package io.avocado.android.broadcasting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

public class Receiver extends BroadcastReceiver {


  // listeners notified for every received intent
  private List<Listener> listeners = new ArrayList<Listener>();

  public void onReceive(Context context, Intent intent) {
    for (Listener listener : listeners) {

      // Every listener in the list is cast when its action matches, so each registered listener
      // must implement the interface for every action this receiver gets.
      if(intent.getAction().equals(TYPES.RECEIVED_C2DM.toString())) {
        ((C2DMListener) listener).onReceivedC2DM();
      }

      if(intent.getAction().equals(TYPES.CONNECTIVITY_CHANGED.toString())) {
        ((ConnectivityChangedListener) listener).onConnectivityChanged(intent);
      }
    }
  }

  public void addListener(Listener listener) {
    // Duplicates, judged by equals, are ignored, so a listener is not called twice for one intent.
    if(!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeAllListeners() {
    listeners.clear();
  }

  public interface Listener {}

  public interface C2DMListener extends Listener {
    public void onReceivedC2DM();
  }

  public interface AvatarChangedListener extends Listener {
    public void onAvatarChanged(Intent intent);
  }

  public interface ConnectivityChangedListener extends Listener {
    public void onConnectivityChanged(Intent intent);
  }

  public enum TYPES {
    RECEIVED_C2DM("io.avocado.android.receivedC2DM"),
    CONNECTIVITY_CHANGED(ConnectivityManager.CONNECTIVITY_ACTION);

    private final String action;

    private TYPES(String action) {
      this.action = action;
    }

    @Override
    public String toString() {
      return this.action;
    }
  }
}
