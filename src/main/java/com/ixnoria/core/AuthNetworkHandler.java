package com.ixnoria.core;

import com.ixnoria.user.callback.ALBaseNetworkHandler;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;

import org.json.JSONObject;

final class AuthNetworkHandler extends ALBaseNetworkHandler {
  private Ixnoria ixnoria;

  AuthNetworkHandler(Ixnoria ixnoria, ALEventListener listener) {
    super(listener);
    this.ixnoria = ixnoria;
  }

  @Override
  public final void onJsonResponse(JSONObject json) {
    // The account is saved before the listener runs, so the uid it receives is read after this
    // response is stored.
    ixnoria.profileManager.parseAndSaveAccount(json);

    if (listener != null) listener.handleEvent(ALEvents.AUTHENTICATE_CALLBACK, ixnoria.profileManager.getUid());
    ixnoria.deviceInfo.syncConfig(ixnoria.credential.userId, true);
  }
}
