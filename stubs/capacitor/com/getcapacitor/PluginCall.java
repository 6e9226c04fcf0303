/*
 * Stand-in for Capacitor's PluginCall: one call from the web layer, its JSON arguments and the
 * future that carries the plugin's resolve, or its reject as an exception with the message.
 */
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

public class PluginCall {
  private final JSObject data;
  private final CompletableFuture<JSObject> reply;

  PluginCall(JSObject data, CompletableFuture<JSObject> reply) {
    this.data = data;
    this.reply = reply;
  }

  public JSObject getData() {
    return data;
  }

  /** The argument when it is a string, else null. */
  public String getString(String name) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : null;
  }

  /** The argument when it is a JSON integer, else the default. */
  public Integer getInt(String name, Integer defaultValue) {
    Object value = data.opt(name);
    return value instanceof Integer ? (Integer) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    reply.complete(result);
  }

  public void reject(String message) {
    reply.completeExceptionally(new Exception(message));
  }
}
