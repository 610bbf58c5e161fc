/*
 * Wraps a service object in a Binder so that a client in the same process gets it back, typed,
 * through getService.
 */
package com.zenlelio.violinmusic;

import android.os.Binder;

/**
 * Hands a local service to the activity that binds it.
 */
public class ServiceBinder<T> extends Binder {
   private final T service;

   public ServiceBinder(T service) {
      this.service = service;
   }

   public T getService() {
      return service;
   }
}
