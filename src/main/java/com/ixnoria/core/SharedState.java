package com.ixnoria.core;

import com.ixnoria.net.ApiClient;
import com.ixnoria.util.Encryptor;

/**
 * Shared state container.
 */
public final class SharedState {
   /**
    * Created once at class load and shared by every user of this class in the process.
    */
   public static ApiClient helper = new ApiClient();
   public static int counter = 0;
   static Encryptor pendingCallback = null;
   static int pendingCount = 0;

}
