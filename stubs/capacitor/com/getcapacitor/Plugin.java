/* Stand-in for Capacitor's Plugin: the base of a native plugin, given its context by the bridge. */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
  Context context;

  public Context getContext() {
    return context;
  }
}
