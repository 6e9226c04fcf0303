/*
 * Stand-in for Capacitor's BridgeActivity and its bridge, the host that loads the plugins (no
 * WebView here): onCreate creates each registered plugin, and call hands a web-layer call, by
 * plugin name and method name, to that plugin's @PluginMethod. The returned future completes with
 * the resolved object, or exceptionally with the rejection message.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    registered.add(pluginClass);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : registered) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.context = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
      }
    }
  }

  /** The plugin instance for native callers. */
  public Plugin getPlugin(String pluginName) {
    return plugins.get(pluginName);
  }

  public CompletableFuture<JSObject> call(String pluginName, String methodName, JSObject data) {
    CompletableFuture<JSObject> reply = new CompletableFuture<>();
    PluginCall call = new PluginCall(data, reply);
    Plugin plugin = plugins.get(pluginName);
    try {
      Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
      if (method == null || !method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
      method.invoke(plugin, call);
    } catch (NoSuchMethodException e) {
      call.reject("\"" + pluginName + "." + methodName + "\" is not implemented");
    } catch (ReflectiveOperationException e) {
      call.reject("\"" + pluginName + "." + methodName + "\" failed: " + e.getCause());
    }
    return reply;
  }
}
