/*
 * Checks that OnlineSite.open starts a VIEW intent for the pinned origin plus the given path,
 * fragment included. A protocol-relative path, a path without a leading slash, and a missing path
 * are each rejected without starting any activity.
 */
package com.drasaren.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class OnlineSitePluginTest extends BridgeHarness {
  @Test
  public void opensAPageOfThePinnedSite() throws Exception {
    assertEquals("{}", call("OnlineSite", "open", "{\"path\":\"/security#offline-pairing\"}"));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(ORIGIN + "/security#offline-pairing", opened.getDataString());
  }

  @Test
  public void refusesAnythingButAPathOfTheSite() throws Exception {
    for (String arguments : new String[] {"{\"path\":\"//example.com\"}", "{\"path\":\"@example.com\"}", "{}"}) {
      assertEquals("The online site page could not be opened", call("OnlineSite", "open", arguments));
    }
    // No started activity is left queued after any of the three refused calls.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
