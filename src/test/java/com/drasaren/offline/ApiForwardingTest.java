/*
 * Checks OfflineHost.request, the renderer's only route to the pinned server. After activation,
 * sync pull and push reach the server, which echoes the query, method, path, body, and the user
 * and company it read from the bearer the native side attached. The tests also expect refusal of a
 * renderer-supplied Authorization header, another origin, an unlisted route, an extra query
 * parameter, an out-of-range limit, and any request made with no native session.
 */
package com.drasaren.offline;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class ApiForwardingTest extends BridgeHarness {
  @Test
  public void pullAndPushReachTheServerWithTheNativeBearer() throws Exception {
    pairAndActivate(3, 7);
    // The reply envelope carries the server's echo under body.data; user 3 and company 7 can only
    // have come from the native bearer, since the test request sends no credentials.
    JSONObject pulled = echo(request("GET", ORIGIN + "/api/v1/sync/pull?after=0&limit=50", null));
    assertEquals("after=0&limit=50", pulled.getString("query"));
    assertEquals(3, pulled.getInt("user_id"));
    assertEquals(7, pulled.getInt("company_id"));
    JSONObject pushed = echo(request("POST", ORIGIN + "/api/v1/sync/push", "{\"changes\":[1]}"));
    assertEquals("POST /api/v1/sync/push", pushed.getString("method") + " " + pushed.getString("path"));
    assertEquals("{\"changes\":[1]}", pushed.getJSONObject("body").toString());
    assertEquals(7, pushed.getInt("company_id"));
  }

  @Test
  public void refusesRendererCredentialsOtherOriginsRoutesAndQueries() throws Exception {
    pairAndActivate(3, 7);
    String withAuthorization = "{\"method\":\"GET\",\"url\":\"" + ORIGIN + "/api/v1/accounts\","
        + "\"headers\":{\"Authorization\":\"Bearer hhk_x\"}}";
    assertEquals("پوستهٔ برنامه سربرگ ناامن فرستاد؛ نسخهٔ native را به‌روزرسانی کنید.",
        call("OfflineHost", "request", withAuthorization));
    assertEquals("نشانی سرور این درخواست با origin امنِ ثبت‌شده در این نسخه یکی نیست؛ این نسخه را با تنظیم رسمی سرور بازسازی کنید.",
        request("GET", "https://localhost:47444/api/v1/accounts", null));
    assertEquals("نسخهٔ نصب‌شده اجازهٔ مسیر مجوز آفلاین را نمی‌دهد؛ برنامه باید با نسخهٔ native جدیدتر به‌روزرسانی شود.",
        request("GET", ORIGIN + "/api/v1/users", null));
    assertEquals("درخواست مجوز آفلاین پارامتر غیرمجاز داشت؛ برنامه را به نسخهٔ native جدیدتر به‌روزرسانی کنید.",
        request("GET", ORIGIN + "/api/v1/accounts?all=1", null));
    // The same route with limit=50 passes in the test above, so only the limit value makes this
    // request fail.
    assertEquals("قالب درخواست یا پاسخ جفت‌سازی معتبر نبود.",
        request("GET", ORIGIN + "/api/v1/sync/pull?after=0&limit=201", null));
  }

  @Test
  public void refusesWithoutANativeSession() throws Exception {
    assertEquals(PairingTest.REFUSED, request("GET", ORIGIN + "/api/v1/sync/pull?after=0&limit=50", null));
  }

  private static JSONObject echo(String reply) throws Exception {
    return new JSONObject(reply).getJSONObject("body").getJSONObject("data");
  }
}
