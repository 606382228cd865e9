package com.ixnoria.core;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Singleton observer that forwards each update to every registered observer in insertion order.
 * Duplicate registrations are ignored.
 */
public final class ObserverHub implements Observer {
  private static ObserverHub instance = new ObserverHub();
  private ArrayList observers = new ArrayList();

  public static ObserverHub getInstance() {
    return instance;
  }
  
  public synchronized void addObserver(Observer o) {
    if (!(observers.contains(o))) {
      observers.add(o);
    }
  }
  
  public synchronized void clearObservers() {
    observers.clear();
  }
  
  /**
   * The list is iterated directly, so observers must not add or clear entries from inside update.
   */
  public synchronized void update(Observable obs, Object obj) {
    for (Object o : observers) {
      Observer ob;
      if ((ob = (Observer) o) != null) {
        ob.update(obs, obj);
      }
    }
  }
}
