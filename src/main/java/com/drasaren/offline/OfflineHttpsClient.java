/*
 * Sends one JSON request to a fixed set of API paths on the configured server origin over HTTPS
 * and returns the status with the parsed JSON envelope. request validates first and only then
 * opens a connection: it checks the origin, the path and method pair from the route table, the
 * body rules, the pull query, the body size and the bearer format. Redirects are not followed, and
 * both request and response are size-bounded. Any reply that is not a JSON object with a boolean
 * ok field becomes InvalidApiResponseException, which carries only the status and a sanitized
 * media type. validateRendererHeaders is a separate check for header maps arriving from the web
 * layer.
 */
package com.drasaren.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Bounded, same-origin-only Java HTTPS client for offline native forwarding. */
final class OfflineHttpsClient {
  /**
   * The body and response caps count UTF-8 bytes, and the response cap applies to error bodies
   * too.
   */
  static final int MAX_REQUEST_BYTES = 64 * 1024;
  private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
  private static final int CONNECT_TIMEOUT_MS = 12000;
  private static final int READ_TIMEOUT_MS = 15000;
  /**
   * Built once at class load and only read afterwards.
   */
  private static final Map<String, String> ROUTES = routes();

  private OfflineHttpsClient() {
  }

  static Result request(OfflineReleaseConfig config, String rawUrl, String method, String body, String bearer)
      throws Exception {
    // new URL throws MalformedURLException for unparseable input, and that propagates to the
    // caller.
    URL url = new URL(rawUrl);
    validateUrl(config, url, method, body);
    // Measured in UTF-8 bytes, not chars, because bytes are what gets sent.
    if (body != null && body.getBytes(StandardCharsets.UTF_8).length > MAX_REQUEST_BYTES)
      throw new IllegalArgumentException("Native API request body is too large");
    // A null bearer sends no Authorization header; a non-null one must be hhk_ followed by exactly
    // 43 base64url characters.
    if (bearer != null && !bearer.matches("hhk_[A-Za-z0-9_-]{43}"))
      throw new IllegalArgumentException("Invalid native API credential");
    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) url.openConnection();
      // Following a redirect could leave the checked origin or route, so 3xx responses are
      // returned as they are and then go through the envelope check.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-store");
      connection.setRequestProperty("Pragma", "no-cache");
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      }
      if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
      if (body != null) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends Content-Length and streams the body without buffering it again.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(bytes);
        }
      }
      int status = connection.getResponseCode();
      // For status 400 and up the body is on the error stream, because getInputStream would throw
      // instead.
      byte[] bytes = readBounded(status >= 400 ? connection.getErrorStream() : connection.getInputStream(),
          MAX_RESPONSE_BYTES);
      JSONObject parsed;
      try {
        parsed = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // A JSON array, or an object whose ok is missing or not a boolean, is rejected in the same
        // way as unparseable text.
        if (!(parsed.opt("ok") instanceof Boolean)) throw new JSONException("Invalid API envelope");
      } catch (JSONException ignored) {
        // The response body text is never included, only the status and a sanitized media type.
        throw new InvalidApiResponseException(status, safeMediaType(connection.getContentType()));
      }
      return new Result(status, parsed);
    } finally {
      // disconnect runs on every path, including parse failures after the connection opened.
      if (connection != null) connection.disconnect();
    }
  }

  private static String safeMediaType(String contentType) {
    // Text/HTML; charset=utf-8 becomes text/html. Anything not shaped as type/subtype, such as an
    // empty string, becomes unknown.
    if (contentType == null) return "unknown";
    int separator = contentType.indexOf(';');
    String type = (separator >= 0 ? contentType.substring(0, separator) : contentType).trim()
        .toLowerCase(Locale.ROOT);
    return type.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+") ? type : "unknown";
  }

  /** The renderer may only supply Accept and Content-Type headers, each a short string. */
  static void validateRendererHeaders(JSONObject headers) {
    // An empty object passes, because only key names and value types are checked.
    if (headers == null) throw new IllegalArgumentException("Native API headers are required");
    Iterator<String> keys = headers.keys();
    while (keys.hasNext()) {
      String name = keys.next();
      // Names are matched case-sensitively, so accept or content-type are rejected.
      if (!"Accept".equals(name) && !"Content-Type".equals(name)) {
        throw new SecurityException("Renderer API headers are not permitted: " + name);
      }
      Object value = headers.opt(name);
      if (!(value instanceof String) || ((String) value).length() > 256) {
        throw new IllegalArgumentException("Invalid native API header");
      }
    }
  }

  private static void validateUrl(OfflineReleaseConfig config, URL url, String method, String body) {
    // Credentials in the URL, fragments, non-HTTPS schemes and other hosts or ports are all
    // refused.
    if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getUserInfo() != null || url.getRef() != null
        || !sameOrigin(config.serverOrigin, url)) {
      throw new SecurityException("Native API URL is outside the pinned HTTPS origin");
    }
    // Lookup is by exact path, so a trailing slash or any path not in ROUTES fails, and each path
    // has only one allowed method.
    String route = ROUTES.get(url.getPath());
    if (route == null || !route.equals(method)) {
      throw new SecurityException("Native API route or method is not permitted");
    }
    if ("GET".equals(method) && body != null) {
      throw new IllegalArgumentException("GET requests cannot contain a body");
    }
    String path = url.getPath();
    // The lease route is the only POST allowed without a body.
    if ("POST".equals(method) && body == null && !"/api/v1/offline/lease".equals(path)) {
      throw new IllegalArgumentException("This native API route requires a JSON body");
    }
    // Only the pull route may carry a query, and that query must pass validatePullQuery; every
    // other route must have none.
    if ("/api/v1/sync/pull".equals(path)) {
      validatePullQuery(url.getQuery());
      return;
    }
    if (url.getQuery() != null) throw new SecurityException("Unexpected native API query");
  }

  private static boolean sameOrigin(String origin, URL target) {
    try {
      URL base = new URL(origin);
      int targetPort = target.getPort() >= 0 ? target.getPort() : 443;
      int basePort = base.getPort() >= 0 ? base.getPort() : 443;
      return base.getHost().equalsIgnoreCase(target.getHost()) && targetPort == basePort;
    } catch (Exception ignored) {
      return false;
    }
  }

  private static void validatePullQuery(String query) {
    // The query is raw and not URL-decoded, so percent-encoded digits fail the patterns below.
    if (query == null || query.length() > 64) {
      throw new IllegalArgumentException("Offline sync query is missing or too long");
    }
    // The -1 limit keeps empty pieces: after=0& gives two pairs, the second one empty, and the
    // separator check rejects it.
    String[] pairs = query.split("&", -1);
    if (pairs.length != 2) throw new IllegalArgumentException("Offline sync query must contain only after and limit");
    Map<String, String> values = new HashMap<>();
    for (String pair : pairs) {
      int separator = pair.indexOf('=');
      // Each pair needs a non-empty key and exactly one equals sign.
      if (separator < 1 || separator != pair.lastIndexOf('=')) {
        throw new IllegalArgumentException("Malformed offline sync query");
      }
      if (values.put(pair.substring(0, separator), pair.substring(separator + 1)) != null) {
        throw new IllegalArgumentException("Duplicate offline sync query key");
      }
    }
    String after = values.get("after");
    String limit = values.get("limit");
    // after=0&limit=50 passes, while limit=0, limit=201, limit=05 or any key other than after and
    // limit fails; after may have leading zeros.
    if (values.size() != 2 || after == null || !after.matches("[0-9]{1,18}")
        || limit == null || !limit.matches("[1-9][0-9]{0,2}") || Integer.parseInt(limit) > 200) {
      throw new IllegalArgumentException("Offline sync query is outside supported bounds");
    }
  }

  private static byte[] readBounded(InputStream input, int limit) throws IOException {
    // A missing stream yields {}, which parses but has no ok field, so it ends as
    // InvalidApiResponseException.
    if (input == null) return "{}".getBytes(StandardCharsets.UTF_8);
    try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      int total = 0;
      while ((read = stream.read(buffer)) != -1) {
        total += read;
        // The running total is checked before writing, so at most limit bytes are ever held, and
        // one byte past the cap aborts the read.
        if (total > limit) throw new IOException("Native API response is too large");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  static final class Result {
    final int status;
    final JSONObject body;
    Result(int status, JSONObject body) {
      this.status = status;
      this.body = body;
    }
    /**
     * Only 2xx counts as success, though the parsed body is returned for other statuses too.
     */
    boolean isHttpSuccess() {
      return status >= 200 && status < 300;
    }
  }

  /** Non-JSON upstream response; contains only the bounded status and media type. */
  static final class InvalidApiResponseException extends Exception {
    final int status;
    final String mediaType;

    InvalidApiResponseException(int status, String mediaType) {
      super("Invalid API response");
      this.status = status;
      this.mediaType = mediaType;
    }
  }

  /**
   * Maps each path to its sole permitted method. Lease is the only POST allowed without a body,
   * and pull is the only route that takes a query.
   */
  private static Map<String, String> routes() {
    Map<String, String> values = new HashMap<>();
    values.put("/api/v1/offline/pair/start", "POST");
    values.put("/api/v1/offline/pair/poll", "POST");
    values.put("/api/v1/offline/pair/cancel", "POST");
    values.put("/api/v1/offline/lease", "POST");
    values.put("/api/v1/sync/pull", "GET");
    values.put("/api/v1/sync/push", "POST");
    values.put("/api/v1/purchases", "POST");
    values.put("/api/v1/products", "POST");
    values.put("/api/v1/contacts", "POST");
    values.put("/api/v1/stock/transfers", "POST");
    values.put("/api/v1/stock/counts", "POST");
    values.put("/api/v1/accounts", "GET");
    values.put("/api/v1/journal-entries", "POST");
    values.put("/api/v1/offline/stock-snapshot", "GET");
    return values;
  }
}
