/*
 * Contract for registering and unregistering the app with a cloud messaging service and for
 * handling a returned registration id.
 */
package io.avocado.android.c2dm;

import io.avocado.android.AvocadoApplication;

public interface CloudNotification {
  public void register(AvocadoApplication app);
  public void unregister(AvocadoApplication app);
  public void onCloudRegistered(AvocadoApplication avocadoApplication, String registrationId, String id);
}
