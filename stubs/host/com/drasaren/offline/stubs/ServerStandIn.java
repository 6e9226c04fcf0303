/*
 * Stand-in for the app's server, its API and its online site, which can't be had here: HTTPS on
 * localhost with the certificate that the build makes. It runs device pairing (start; the
 * signed-in user's approval or denial on the site's /security page; poll; cancel), issues offline
 * leases signed with its fixed Ed25519 key, whose public key and id are the app's release
 * settings, and echoes every other API call made with a session bearer. Every answer is computed
 * from what it is sent, in {"ok":true,"data":{...}} or {"ok":false,"error":{"code":"..."}}.
 */
package com.drasaren.offline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request goes through handle, which reads the optional JSON body and the Bearer token, asks
 * answer for the data and wraps it in the ok envelope; a Refusal or malformed JSON becomes the
 * error envelope with its HTTP status instead. Pairings live in memory by device code: start makes
 * a pending one, /security marks it approved or denied by its user code, poll reports it and
 * cancel revokes it. Whenever currentStatus reads a pending or approved pairing that is past its
 * deadline, it turns that pairing into expired. lease grants a lease only once for each approved
 * pairing: it removes the pairing and records the pairing's access token as a session, and every
 * other /api/v1/ call needs such a session. handle is synchronized, so only one request at a time
 * touches the two maps.
 */
public final class ServerStandIn {
  /** PKCS#8 of the lease signing key; the app's offline_public_key is its public half. */
  private static final String LEASE_PRIVATE_KEY = "MC4XEGVbVAWDH0UkNYLQOF6W66llOBEgNg/IplY1V4gTYNIgGb78hwflnMHxPCec";
  private static final String LEASE_KEY_ID = "local-2026-1";
  private static final String USER_CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private static final long PAIRING_SECONDS = 600;
  private static final long LEASE_SECONDS = 1800;
  private static final SecureRandom RANDOM = new SecureRandom();

  /** Pairings by device code, and the user and company of each session bearer. */
  private final Map<String, Pairing> pairings = new HashMap<>();
  private final Map<String, int[]> sessions = new HashMap<>();

  private static final class Pairing {
    String userCode;
    String accessToken;
    String status = "pending";
    long expiresAt;
    int userId;
    int companyId;
  }

  /** An answer other than 200: its HTTP status and error code. */
  private static final class Refusal extends Exception {
    final int status;

    Refusal(int status, String code) {
      super(code);
      this.status = status;
    }
  }

  /**
   * Serves on localhost:port with the PKCS#12 key and certificate that javax.net.ssl.trustStore
   * names, the store the app's HTTPS client trusts.
   */
  public static HttpsServer start(int port) throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keyStore.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", new ServerStandIn()::handle);
    server.start();
    return server;
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String error = null;
    JSONObject envelope = new JSONObject();
    try {
      String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JSONObject body = text.isEmpty() ? null : new JSONObject(text);
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      String bearer = authorization != null && authorization.startsWith("Bearer ")
          ? authorization.substring("Bearer ".length()) : null;
      envelope.put("ok", true).put("data", answer(exchange, body, bearer));
    } catch (Refusal refusal) {
      status = refusal.status;
      error = refusal.getMessage();
    } catch (JSONException e) {
      status = 400;
      error = "INVALID_JSON";
    }
    if (error != null) {
      envelope = new JSONObject(Map.of("ok", false, "error", Map.of("code", error)));
    }
    byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  private JSONObject answer(HttpExchange exchange, JSONObject body, String bearer)
      throws Refusal, JSONException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    if (path.equals("/security") || path.startsWith("/api/v1/offline/pair/") || path.equals("/api/v1/offline/lease")) {
      if (!"POST".equals(method)) throw new Refusal(405, "METHOD_NOT_ALLOWED");
      switch (path) {
        case "/api/v1/offline/pair/start":
          return startPairing(body);
        case "/security":
          return decide(body);
        case "/api/v1/offline/pair/poll":
          return pairingStatus(pairing(body));
        case "/api/v1/offline/pair/cancel":
          Pairing pairing = pairing(body);
          pairing.status = "revoked";
          return pairingStatus(pairing);
        case "/api/v1/offline/lease":
          return lease(bearer);
        default:
          throw new Refusal(404, "NOT_FOUND");
      }
    }
    if (!path.startsWith("/api/v1/")) throw new Refusal(404, "NOT_FOUND");
    int[] account = bearer == null ? null : sessions.get(bearer);
    if (account == null) throw new Refusal(401, "UNAUTHENTICATED");
    String query = exchange.getRequestURI().getRawQuery();
    return new JSONObject()
        .put("method", method)
        .put("path", path)
        .put("query", query == null ? JSONObject.NULL : query)
        .put("body", body == null ? JSONObject.NULL : body)
        .put("user_id", account[0])
        .put("company_id", account[1]);
  }

  private JSONObject startPairing(JSONObject body) throws Refusal, JSONException {
    if (body == null) throw new Refusal(422, "BODY_REQUIRED");
    Pairing pairing = new Pairing();
    StringBuilder userCode = new StringBuilder();
    for (int i = 0; i < 10; i++) {
      if (i == 5) userCode.append('-');
      userCode.append(USER_CODE_ALPHABET.charAt(RANDOM.nextInt(USER_CODE_ALPHABET.length())));
    }
    pairing.userCode = userCode.toString();
    pairing.accessToken = "hhk_" + randomToken();
    pairing.expiresAt = Instant.now().getEpochSecond() + PAIRING_SECONDS;
    String deviceCode = "dvc_" + randomToken();
    pairings.put(deviceCode, pairing);
    return new JSONObject()
        .put("device_code", deviceCode)
        .put("user_code", pairing.userCode)
        .put("access_token", pairing.accessToken)
        .put("expires_at", Instant.ofEpochSecond(pairing.expiresAt).toString())
        .put("verification_uri", "/security#offline-pairing");
  }

  /** The signed-in user approves or denies the pending pairing that shows this user code. */
  private JSONObject decide(JSONObject body) throws Refusal, JSONException {
    if (body == null || !(body.opt("approve") instanceof Boolean)
        || body.optInt("user_id") < 1 || body.optInt("company_id") < 1) {
      throw new Refusal(422, "INVALID_APPROVAL");
    }
    for (Pairing pairing : pairings.values()) {
      if (pairing.userCode.equals(body.optString("user_code")) && "pending".equals(currentStatus(pairing))) {
        pairing.status = body.getBoolean("approve") ? "approved" : "denied";
        pairing.userId = body.getInt("user_id");
        pairing.companyId = body.getInt("company_id");
        return new JSONObject().put("status", pairing.status);
      }
    }
    throw new Refusal(404, "PAIRING_NOT_FOUND");
  }

  private Pairing pairing(JSONObject body) throws Refusal {
    Pairing pairing = body == null ? null : pairings.get(body.optString("device_code"));
    if (pairing == null) throw new Refusal(404, "PAIRING_NOT_FOUND");
    return pairing;
  }

  private static String currentStatus(Pairing pairing) {
    boolean open = "pending".equals(pairing.status) || "approved".equals(pairing.status);
    if (open && pairing.expiresAt <= Instant.now().getEpochSecond()) pairing.status = "expired";
    return pairing.status;
  }

  private static JSONObject pairingStatus(Pairing pairing) throws JSONException {
    JSONObject data = new JSONObject().put("status", currentStatus(pairing));
    if ("approved".equals(pairing.status)) {
      data.put("company_id", pairing.companyId)
          .put("expires_at", Instant.ofEpochSecond(pairing.expiresAt).toString());
    }
    return data;
  }

  /** A lease for the approved pairing whose token is the bearer; the token becomes a session. */
  private JSONObject lease(String bearer) throws Refusal, JSONException {
    for (Map.Entry<String, Pairing> entry : pairings.entrySet()) {
      Pairing pairing = entry.getValue();
      if (pairing.accessToken.equals(bearer) && "approved".equals(currentStatus(pairing))) {
        long issuedAt = Instant.now().getEpochSecond();
        long expiresAt = issuedAt + LEASE_SECONDS;
        String signed = "offline-lease-v1\n" + LEASE_KEY_ID + "\n" + pairing.userId + "\n"
            + pairing.companyId + "\noffline\n" + issuedAt + "\n" + expiresAt;
        pairings.remove(entry.getKey());
        sessions.put(bearer, new int[] {pairing.userId, pairing.companyId});
        return new JSONObject().put("lease", new JSONObject()
            .put("format", "offline-lease-v1")
            .put("key_id", LEASE_KEY_ID)
            .put("subject", pairing.userId)
            .put("company_id", pairing.companyId)
            .put("scopes", new JSONArray().put("offline"))
            .put("issued_at", issuedAt)
            .put("expires_at", expiresAt)
            .put("signature", sign(signed)));
      }
    }
    throw new Refusal(401, "INVALID_PAIRING_TOKEN");
  }

  private static String sign(String text) {
    try {
      Signature signer = Signature.getInstance("Ed25519");
      signer.initSign(KeyFactory.getInstance("Ed25519")
          .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(LEASE_PRIVATE_KEY))));
      signer.update(text.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(signer.sign());
    } catch (Exception e) {
      throw new IllegalStateException("Cannot sign the lease", e);
    }
  }

  private static String randomToken() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
