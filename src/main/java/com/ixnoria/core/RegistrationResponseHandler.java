package com.ixnoria.core;

import com.ixnoria.user.callback.ALBaseNetworkHandler;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;

import org.json.JSONObject;

final class RegistrationResponseHandler extends ALBaseNetworkHandler {
  /**
   * Local Reference to the Ixnoria object
   */
  private Ixnoria app;

  RegistrationResponseHandler(Ixnoria app, ALEventListener listener) {
    super(listener);

    this.app = app;
  }

  @Override
  public final void onJsonResponse(JSONObject response) {
    // The account is saved first, so getUid returns the value from this response.
    app.profileManager.parseAndSaveAccount(response);

    if (listener != null) {
      listener.handleEvent(ALEvents.REGISTRATION_CALLBACK, app.profileManager.getUid());
    }

    // The config sync runs after the listener, and also when there is no listener.
    app.deviceInfo.syncConfig(app.credential.userId, true);
  }
}
