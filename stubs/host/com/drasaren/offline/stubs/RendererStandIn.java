/*
 * Stand-in for the web layer (the renderer) and the device, for a person at the console. It
 * installs the Keystore stand-in, launches MainActivity under Robolectric (the Android host here),
 * starts the server stand-in on the release settings' port, then sends each line read,
 * "Plugin.method {json}", through the bridge. Each reply is printed when it comes, as
 * "resolve {json}" or "reject message"; a page that the app opens is printed as "browser <url>".
 * At the end of the input it waits for the replies still due.
 */
package com.drasaren.offline.stubs;

import android.content.Intent;
import android.net.Uri;

import com.drasaren.offline.MainActivity;
import com.drasaren.offline.R;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public final class RendererStandIn {
  private static final Pattern CALL = Pattern.compile("\\s*(\\w+)\\.(\\w+)\\s*(.*)");

  public static void main(String[] args) {
    Result result = new JUnitCore().run(RendererStandIn.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void console() throws Exception {
    AndroidKeyStoreStandIn.install();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    HttpsServer server = ServerStandIn.start(Uri.parse(activity.getString(R.string.offline_server_origin)).getPort());
    System.out.println("ready: one call a line, Plugin.method {json}");
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    List<CompletableFuture<?>> replies = new ArrayList<>();
    for (String line = input.readLine(); line != null; line = input.readLine()) {
      Matcher call = CALL.matcher(line);
      if (line.isBlank()) continue;
      if (!call.matches()) {
        System.out.println("usage: Plugin.method {json}");
        continue;
      }
      JSObject data;
      try {
        data = new JSObject(call.group(3).isBlank() ? "{}" : call.group(3));
      } catch (JSONException e) {
        System.out.println("not a JSON object: " + e.getMessage());
        continue;
      }
      replies.add(activity.call(call.group(1), call.group(2), data).handle((reply, error) -> {
        System.out.println(error == null ? "resolve " + reply : "reject " + error.getMessage());
        return null;
      }));
      for (Intent opened = Shadows.shadowOf(activity).getNextStartedActivity(); opened != null;
          opened = Shadows.shadowOf(activity).getNextStartedActivity()) {
        System.out.println("browser " + opened.getData());
      }
    }
    CompletableFuture.allOf(replies.toArray(new CompletableFuture<?>[0])).get(60, TimeUnit.SECONDS);
    server.stop(0);
  }
}
