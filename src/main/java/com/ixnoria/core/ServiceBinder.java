package com.ixnoria.core;

import android.os.Binder;

/**
 * Only holds the service reference; adds no methods.
 */
public final class ServiceBinder extends Binder {
  private ALCoreService service;

  public ServiceBinder(ALCoreService service) {
    this.service = service;
  }
}
