/*
 * Bridges the web renderer to native code for offline device pairing and the stored offline
 * profile, as a Capacitor plugin. Renderer API calls go through request, which checks headers and
 * sizes on one background thread. It attaches the native session bearer to every route except
 * pairing routes and reads pairing start, poll and cancel responses to update
 * OfflineNativeSession. activatePairedDevice uses the approved pairing token to fetch and verify a
 * lease, stores the user and company ids in private preferences and makes the session active.
 * startOfflineClient restores that profile on the next launch, and clearOfflineProfile wipes it.
 */
package com.drasaren.offline;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "OfflineHost")
public final class OfflineHostPlugin extends Plugin {
    /**
     * Preferences file that holds only the user and company ids; a missing key reads as 0, which
     * every caller treats as "no profile".
     */
    private static final String PROFILE_PREFS = "drasaren_offline_profile_v1";
    private static final String USER_ID_KEY = "user_id";
    private static final String COMPANY_ID_KEY = "company_id";
    /**
     * One static daemon thread runs all network work from request and activatePairedDevice, so
     * pairing start, poll, cancel and lease calls run one at a time in the order they were
     * submitted. Being a daemon, it does not keep the process alive.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "drasaren-offline-https");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Loads the release configuration on every call and returns the server origin under two keys.
     * accessTokenManagedExternally is always true. Any failure while loading becomes one fixed
     * rejection, so no detail from the configuration reaches the renderer.
     */
    @PluginMethod
    public void getPairingConfig(final PluginCall call) {
        try {
            final OfflineReleaseConfig config = OfflineReleaseConfig.load(getContext());
            final JSObject result = new JSObject();
            result.put("pinnedServerOrigin", config.serverOrigin);
            result.put("serverOrigin", config.serverOrigin);
            result.put("publicKey", config.publicKey);
            result.put("keyId", config.keyId);
            result.put("deviceName", config.deviceName);
            result.put("accessTokenManagedExternally", true);
            call.resolve(result);
        } catch (final Exception exception) {
            call.reject("The Android offline release configuration is unavailable");
        }
    }

    /**
     * Both stored ids must be at least 1 for the profile to be restored; a half-written or absent
     * profile clears the native crypto scope instead. In that case the call resolves with no data,
     * which is how the renderer learns that no profile exists.
     */
    @PluginMethod
    public void startOfflineClient(final PluginCall call) {
        try {
            final SharedPreferences preferences = getContext()
                .getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE);
            final int userId = preferences.getInt(USER_ID_KEY, 0);
            final int companyId = preferences.getInt(COMPANY_ID_KEY, 0);
            if (userId >= 1 && companyId >= 1) {
                OfflineNativeSession.restoreProfile(userId, companyId);
                resolveProfile(call, userId, companyId);
            } else {
                OfflineCryptoPlugin.clearNativeScope();
                call.resolve();
            }
        } catch (final Exception exception) {
            call.reject("The protected Android offline profile is invalid");
        }
    }

    @PluginMethod
    public void clearOfflineProfile(final PluginCall call) {
        final int userId = call.getInt("userId", 0);
        final int companyId = call.getInt("companyId", 0);
        // The checks and the three clearing steps run under the OfflineNativeSession class
        // monitor, so other code that locks the same monitor cannot change the active scope
        // between the check and the clear.
        synchronized (OfflineNativeSession.class) {
            try {
                // Scope text is "userId:companyId"; for example, user 5 and company 12 give
                // "5:12", which must equal the active session scope.
                final String requestedScope = userId + ":" + companyId;
                final SharedPreferences preferences = getContext()
                    .getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE);
                // Missing arguments default to 0 and fail the >= 1 tests. The requested ids must
                // match both the active session and the stored preferences, so a renderer cannot
                // clear another profile.
                if (userId >= 1
                    && companyId >= 1
                    && requestedScope.equals(OfflineNativeSession.activeScope())
                    && preferences.getInt(USER_ID_KEY, 0) == userId
                    && preferences.getInt(COMPANY_ID_KEY, 0) == companyId) {
                    OfflineCryptoPlugin.deleteScopeKey(requestedScope);
                    // commit is used rather than apply because it writes synchronously and reports
                    // failure. A failed write throws before clearActive, so the session is not
                    // reported as cleared.
                    if (!preferences.edit().clear().commit()) {
                        throw new IllegalStateException("Could not remove the Android offline profile");
                    }
                    OfflineNativeSession.clearActive();
                    final JSObject result = new JSObject();
                    result.put("cleared", true);
                    call.resolve(result);
                } else {
                    // Caught just below, so a mismatched scope gets the same generic rejection as
                    // a storage failure.
                    throw new SecurityException("Cannot clear a profile outside the active user/company scope");
                }
            } catch (final Exception exception) {
                call.reject("Could not securely clear the active Android offline profile");
            }
        }
    }

    /**
     * Reports only whether a bearer exists; the token itself never leaves native code.
     */
    @PluginMethod
    public void getBearerToken(final PluginCall call) {
        final JSObject result = new JSObject();
        result.put("available", OfflineNativeSession.hasActiveBearer());
        call.resolve(result);
    }

    @PluginMethod
    public void request(final PluginCall call) {
        final JSONObject payload = call.getData();
        // The payload is read on the bridge thread, and all checks and I/O run on the single
        // network thread.
        NETWORK.execute(() -> {
            try {
                final JSONObject headers = payload.optJSONObject("headers");
                // A missing headers object is validated as empty. The loop that follows rejects
                // credential headers outright, so the renderer cannot supply its own authorization
                // or cookies.
                OfflineHttpsClient.validateRendererHeaders(headers == null ? new JSONObject() : headers);
                for (final String forbidden : new String[] {
                    "Authorization",
                    "authorization",
                    "Cookie",
                    "cookie"
                }) {
                    if (headers != null && headers.has(forbidden)) {
                        throw new SecurityException("Renderer credentials are not accepted");
                    }
                }
                // A missing url becomes "", which makes new URL throw MalformedURLException; that
                // is an IOException, so the renderer gets the generic network message.
                final String url = payload.optString("url", "");
                if (url.length() > 4096) {
                    throw new IllegalArgumentException("Native API URL is too long");
                }
                final String method = payload.optString("method", "GET")
                    .toUpperCase(Locale.ROOT);
                final String bodyText;
                // An explicit JSON null body is treated the same as an absent one.
                if (payload.has("body") && !payload.isNull("body")) {
                    bodyText = payload.optString("body", null);
                } else {
                    bodyText = null;
                }
                // The limit counts UTF-8 bytes, not characters. For example, 30000 two-byte
                // characters come to 60000 bytes and pass, while 40000 come to 80000 bytes and
                // fail the 65536-byte limit.
                if (bodyText != null && bodyText.getBytes(StandardCharsets.UTF_8).length > OfflineHttpsClient.MAX_REQUEST_BYTES) {
                    throw new IllegalArgumentException("Native API request body is too large");
                }

                final URL parsed = new URL(url);
                final String path = parsed.getPath();
                // Pairing routes run without a bearer; every other route needs the active session.
                final boolean pairingRoute = path.startsWith("/api/v1/offline/pair/");
                // The bearer is looked up only for non-pairing routes; pairing routes send no
                // bearer at all.
                final String bearerToken = pairingRoute ? null : OfflineNativeSession.activeBearer();
                if (!pairingRoute && bearerToken == null) {
                    throw new SecurityException("An active native API session is required");
                }

                // Only one pairing can be pending. This IllegalStateException maps to the "another
                // pairing is active" message in safeRequestFailure.
                if (pairingRoute
                    && "/api/v1/offline/pair/start".equals(path)
                    && OfflineNativeSession.hasPendingPairing()) {
                    throw new IllegalStateException("A native pairing request is already active");
                }
                // On every route, a body that is present must parse as a JSON object; otherwise
                // the JSONException is reported as invalid JSON before any network call.
                final JSONObject body = bodyText == null ? null : new JSONObject(bodyText);
                if ("/api/v1/offline/pair/poll".equals(path)
                    || "/api/v1/offline/pair/cancel".equals(path)) {
                    final String deviceCode = body == null ? "" : body.optString("device_code", "");
                    // Poll and cancel must carry "dvc_" followed by 43 URL-safe characters, and
                    // that code must equal the pending native pairing, so the renderer can only
                    // act on the pairing native code started.
                    if (!deviceCode.matches("dvc_[A-Za-z0-9_-]{43}")
                        || !OfflineNativeSession.matchesPairing(deviceCode)) {
                        throw new SecurityException("Pairing request does not match the active native request");
                    }
                }

                // Configuration is reloaded per request, and the null bearer on pairing routes is
                // passed through unchanged.
                final OfflineHttpsClient.Result response = OfflineHttpsClient.request(
                    OfflineReleaseConfig.load(getContext()),
                    url,
                    method,
                    bodyText,
                    bearerToken
                );

                JSONObject responseBody = response.body;
                // Only a successful start response whose body has ok true is checked and recorded;
                // error responses reach the renderer unchanged.
                if ("/api/v1/offline/pair/start".equals(path)
                    && response.isHttpSuccess()
                    && responseBody.optBoolean("ok")) {
                    // The envelope is copied so that removing access_token below does not alter
                    // response.body.
                    responseBody = copyEnvelope(responseBody);
                    final JSONObject data = responseBody.optJSONObject("data");
                    if (data == null) {
                        throw new JSONException("Pairing response data is missing");
                    }
                    final String deviceCode = data.optString("device_code", "");
                    final String userCode = data.optString("user_code", "");
                    final String accessToken = data.optString("access_token", "");
                    final long expiresAt = parseExpiry(data.optString("expires_at", ""));
                    // Every field must match its exact form. The user code is two groups of five
                    // from a set with no I, O, 0 or 1, and the verification path must match
                    // exactly. parseExpiry returns 0 for unparseable text, so a bad expiry fails
                    // the future-time test.
                    if (!deviceCode.matches("dvc_[A-Za-z0-9_-]{43}")
                        || !userCode.matches("[A-HJ-NP-Z2-9]{5}-[A-HJ-NP-Z2-9]{5}")
                        || !accessToken.matches("hhk_[A-Za-z0-9_-]{43}")
                        || expiresAt <= System.currentTimeMillis()
                        || !"/security#offline-pairing".equals(
                            data.optString("verification_uri", "")
                        )
                    ) {
                        throw new JSONException("Pairing start response is invalid");
                    }
                    // The pairing is recorded natively before the token is stripped from the copy
                    // returned to the renderer.
                    OfflineNativeSession.beginPairing(deviceCode, accessToken, expiresAt);
                    // The pairing token stays native; the renderer only sees the copied envelope.
                    data.remove("access_token");
                } else if ("/api/v1/offline/pair/poll".equals(path)
                        && response.isHttpSuccess()
                        && responseBody.optBoolean("ok")) {
                    // Poll and cancel results feed the same state update; the flag keeps an
                    // approval seen in a cancel response from being recorded.
                    updatePairingState(responseBody, false);
                } else if ("/api/v1/offline/pair/cancel".equals(path)
                        && response.isHttpSuccess()
                        && responseBody.optBoolean("ok")) {
                    updatePairingState(responseBody, true);
                }

                final JSObject result = new JSObject();
                // ok reflects only the HTTP status; the body's own ok field is passed through
                // inside body.
                result.put("ok", response.isHttpSuccess());
                result.put("status", response.status);
                result.put("body", responseBody);
                call.resolve(result);
            } catch (final Exception exception) {
                // The renderer only ever receives one of the mapped messages, never a raw
                // exception message.
                call.reject(safeRequestFailure(exception));
            }
        });
    }

    /**
     * Walks the cause chain from the outermost exception and returns the first mapping that
     * matches at any level. Within one level, order matters: SSL, unknown-host, connect and
     * timeout exceptions are all IOExceptions, so they are tested before the general IOException
     * case. If nothing matches, the outer exception's simple class name is shown.
     */
    private static String safeRequestFailure(final Exception exception) {
        for (Throwable error = exception; error != null; error = error.getCause()) {
            // Only the HTTP status and media type are included, not the response content.
            if (error instanceof OfflineHttpsClient.InvalidApiResponseException) {
                final OfflineHttpsClient.InvalidApiResponseException details =
                    (OfflineHttpsClient.InvalidApiResponseException) error;
                return "پاسخ API معتبر نبود (HTTP "
                    + details.status
                    + "، "
                    + details.mediaType
                    + "). مسیر جفت‌سازی یا انتشار نسخهٔ سرور را بررسی کنید.";
            }
            if (error instanceof SSLHandshakeException
                || error instanceof SSLPeerUnverifiedException
                || error instanceof CertificateException) {
                return "گواهی HTTPS سرور در گوشی تأیید نشد؛ تاریخ گوشی و TLS/VPN را بررسی کنید.";
            }
            if (error instanceof UnknownHostException) {
                return "دامنهٔ سرور از شبکهٔ گوشی پیدا نشد؛ VPN و DNS را بررسی کنید.";
            }
            if (error instanceof ConnectException) {
                return "اتصال HTTPS به سرور برقرار نشد؛ دسترسی شبکه یا VPN را بررسی کنید.";
            }
            if (error instanceof SocketTimeoutException) {
                return "مهلت اتصال به سرور تمام شد؛ شبکه یا VPN را بررسی کنید.";
            }
            if (error instanceof JSONException) {
                return "پاسخ سرور JSON معتبر نبود؛ مسیر جفت‌سازی یا redirect سرور را بررسی کنید.";
            }
            // These messages are matched by exact text against what the callee throws, so changing
            // the thrown wording silently falls through to the generic security message.
            if (error instanceof SecurityException) {
                final String message = error.getMessage();
                if ("Native API URL is outside the pinned HTTPS origin".equals(message)) {
                    return "نشانی سرور این درخواست با origin امنِ ثبت‌شده در این نسخه یکی نیست؛ این نسخه را با تنظیم رسمی سرور بازسازی کنید.";
                }
                if ("Native API route or method is not permitted".equals(message)) {
                    return "نسخهٔ نصب‌شده اجازهٔ مسیر مجوز آفلاین را نمی‌دهد؛ برنامه باید با نسخهٔ native جدیدتر به‌روزرسانی شود.";
                }
                if ("Unexpected native API query".equals(message)) {
                    return "درخواست مجوز آفلاین پارامتر غیرمجاز داشت؛ برنامه را به نسخهٔ native جدیدتر به‌روزرسانی کنید.";
                }
                if ("No approved pairing exists for this company".equals(message)) {
                    return "وضعیت تأیید جفت‌سازی در گوشی هم‌زمان تغییر کرد؛ جفت‌سازی دوباره لازم است، اما داده‌های محلی را پاک نکنید.";
                }
                // The header-rejection message carries a variable suffix, so only its prefix is
                // matched.
                if (message != null
                    && message.startsWith("Renderer API headers are not permitted:")) {
                    return "پوستهٔ برنامه سربرگ ناامن فرستاد؛ نسخهٔ native را به‌روزرسانی کنید.";
                }
                return "درخواست امن برنامه رد شد؛ علت در گروه کنترل امنیتی تشخیص داده شد، نه خطای ورود.";
            }
            // Any IllegalStateException reached here maps to the "pairing already active" message,
            // whatever its origin.
            if (error instanceof IllegalStateException) {
                return "یک درخواست جفت‌سازی دیگر فعال است؛ کمی صبر کنید یا برنامه را دوباره باز کنید.";
            }
            if (error instanceof IllegalArgumentException) {
                return "قالب درخواست یا پاسخ جفت‌سازی معتبر نبود.";
            }
            if (error instanceof IOException) {
                return "خطای شبکه هنگام درخواست HTTPS به سرور.";
            }
        }
        return "درخواست جفت‌سازی در پوستهٔ Android ناموفق شد ("
            + exception.getClass().getSimpleName()
            + ").";
    }

    /**
     * beginActivation acts as a gate. When it refuses, the call is rejected on the bridge thread
     * and no network work is queued. endActivation in the finally block always releases the gate
     * once the queued work ends.
     */
    @PluginMethod
    public void activatePairedDevice(final PluginCall call) {
        final int companyId = call.getInt("companyId", 0);
        if (!OfflineNativeSession.beginActivation(companyId)) {
            call.reject("راه‌اندازی این جفت‌سازی آماده نیست یا هم‌اکنون در حال انجام است؛ یک لحظه صبر کنید و وضعیت برنامه را بررسی کنید.");
            return;
        }
        NETWORK.execute(() -> {
            try {
                // The lease is requested with the pairing token as bearer and no body; the session
                // bearer is not used here.
                final String accessToken = OfflineNativeSession.pairingToken();
                final OfflineReleaseConfig config = OfflineReleaseConfig.load(getContext());
                final String url = new URL(config.serverOrigin + "/api/v1/offline/lease").toString();
                final OfflineHttpsClient.Result response = OfflineHttpsClient.request(
                    config,
                    url,
                    "POST",
                    null,
                    accessToken
                );
                // A non-2xx status or a body with ok false becomes server_rejected, carrying the
                // status and a sanitised server error code.
                if (!response.isHttpSuccess() || !response.body.optBoolean("ok")) {
                    throw new PairingActivationException(
                        "server_rejected",
                        response.status,
                        safeApiCode(response.body)
                    );
                }
                final JSONObject data = response.body.optJSONObject("data");
                final JSONObject lease = data == null ? null : data.optJSONObject("lease");
                // Returns a failure code, or null when the lease passes for this configuration and
                // company. A null result is relied on to mean that lease is non-null and has a
                // subject; if getInt still fails, its JSONException maps to the invalid-JSON
                // message.
                final String leaseFailure = OfflineSignatureVerifier.leaseFailure(
                    lease,
                    config,
                    companyId
                );
                if (leaseFailure != null) {
                    throw new PairingActivationException(leaseFailure);
                }

                final int userId = lease.getInt("subject");
                final SharedPreferences preferences = getContext()
                    .getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE);
                final int storedUserId = preferences.getInt(USER_ID_KEY, 0);
                final int storedCompanyId = preferences.getInt(COMPANY_ID_KEY, 0);
                // Only an existing stored profile can conflict. For example, if 5 and 12 are
                // stored, a lease for user 5 and company 12 re-activates, but company 13 or user 6
                // is rejected.
                if (storedUserId > 0 && (storedUserId != userId || storedCompanyId != companyId)) {
                    throw new PairingActivationException("profile_conflict");
                }
                // Preferences are committed before setActive, so the session becomes active only
                // after the profile is persisted.
                if (!preferences.edit()
                    .putInt(USER_ID_KEY, userId)
                    .putInt(COMPANY_ID_KEY, companyId)
                    .commit()) {
                    throw new PairingActivationException("profile_storage_failed");
                }
                OfflineNativeSession.setActive(userId, companyId, accessToken);
                OfflineNativeSession.clearPairing();
                resolveProfile(call, userId, companyId);
            } catch (final Exception exception) {
                // Any failure discards the pending pairing, so the renderer has to start a new
                // pairing rather than retry activation.
                OfflineNativeSession.clearPairing();
                call.reject(activationFailureMessage(exception));
            } finally {
                OfflineNativeSession.endActivation();
            }
        });
    }

    /**
     * Only codes of 1 to 48 upper-case letters, digits or underscores pass through. For example,
     * "rate limited" becomes SERVER_ERROR, which keeps free-form server text out of the message.
     */
    private static String safeApiCode(final JSONObject response) {
        final JSONObject error = response == null ? null : response.optJSONObject("error");
        final String code = error == null ? "" : error.optString("code", "");
        return code.matches("[A-Z0-9_]{1,48}") ? code : "SERVER_ERROR";
    }

    /**
     * Non-activation exceptions, such as I/O or JSON failures, reuse the request mapping.
     * Lease-validation codes share one message that names the code.
     */
    private static String activationFailureMessage(final Exception exception) {
        if (!(exception instanceof PairingActivationException)) {
            return safeRequestFailure(exception);
        }
        final PairingActivationException details = (PairingActivationException) exception;
        switch (details.code) {
            case "signing_key_mismatch":
                return "کلید امضای سرور با نسخهٔ برنامه هماهنگ نیست؛ کلید عمومی پین‌شدهٔ برنامه و تنظیم APP_KEY سرور را بررسی کنید.";
            case "signature_invalid":
                return "امضای مجوز آفلاین معتبر نیست؛ کلید امضای سرور و کلید پین‌شدهٔ برنامه را بررسی کنید.";
            case "missing_lease":
            case "lease_malformed":
            case "lease_format_invalid":
            case "signature_encoding_invalid":
            case "lease_subject_invalid":
            case "lease_company_mismatch":
            case "lease_scopes_mismatch":
            case "lease_time_invalid":
            case "pinned_key_invalid":
            case "lease_expired":
                return "ساختار یا دامنهٔ مجوز آفلاین با اطلاعات کاربر/شرکت این جفت‌سازی سازگار نیست ("
                    + details.code
                    + ").";
            case "profile_conflict":
                return "روی این گوشی پروفایل آفلاینِ کاربر یا شرکت دیگری ذخیره شده است؛ پیش از تغییر پروفایل، اطلاعات محلی را بررسی و در صورت نیاز از گزینهٔ پاک‌سازی امن استفاده کنید.";
            case "profile_storage_failed":
                return "ذخیرهٔ امن پروفایل آفلاین در گوشی ناموفق شد.";
            case "server_rejected":
                return "سرور صدور مجوز آفلاین را رد کرد (HTTP "
                    + details.status
                    + "، "
                    + details.apiCode
                    + ").";
            // Covers codes the verifier may return that have no case here.
            default:
                return "فعال‌سازی جفت‌سازی آفلاین ناموفق شد.";
        }
    }

    /** Clears the native crypto scope. */
    public void clearNativeSession() {
        // Clears only the native crypto scope and leaves the stored profile preferences unchanged;
        // without a @PluginMethod annotation it is not callable from the renderer.
        OfflineCryptoPlugin.clearNativeScope();
    }

    /**
     * Applies a successful poll or cancel response to the native pairing state. An approved poll
     * records the company and expiry, pending changes nothing, and the four terminal statuses
     * clear the pairing. Any other status throws, so the renderer call is rejected even though the
     * HTTP status was a success.
     */
    private void updatePairingState(final JSONObject body, final boolean canceled) throws JSONException {
        final JSONObject data = body.optJSONObject("data");
        if (data == null) {
            throw new JSONException("Pairing state is missing");
        }
        final String status = data.optString("status", "");
        if ("approved".equals(status)) {
            // An approval seen in a cancel response leaves the pairing state untouched.
            if (!canceled) {
                final int companyId = data.optInt("company_id", 0);
                final long expiry = parseExpiry(data.optString("expires_at", ""));
                // A missing company_id reads as 0, and an unparseable expiry reads as 0, so both
                // fail here.
                if (companyId < 1 || expiry <= System.currentTimeMillis()) {
                    throw new JSONException("Approved pairing metadata is invalid");
                }
                OfflineNativeSession.markApproved(companyId, expiry);
            }
        } else if ("pending".equals(status)) {
            return;
        } else if ("denied".equals(status)
            || "expired".equals(status)
            || "revoked".equals(status)
            || "invalid".equals(status)) {
            OfflineNativeSession.clearPairing();
        } else {
            throw new JSONException("Unknown pairing state");
        }
    }

    /**
     * Round-trips through text to make a deep copy, so edits to nested objects such as data do not
     * reach the source.
     */
    private static JSONObject copyEnvelope(final JSONObject source) throws JSONException {
        return new JSONObject(source.toString());
    }

    /**
     * Accepts ISO-8601 with "Z" or a "+hh:mm" offset, or a space-separated local time, and returns
     * epoch milliseconds. Anything else, including null, returns 0, which every caller's
     * future-time check rejects.
     */
    private static long parseExpiry(final String rawValue) {
        final String value = rawValue == null ? "" : rawValue;
        try {
            final SimpleDateFormat parser;
            // For example, a "Z" suffix becomes "+0000" and "+03:30" becomes "+0330" before
            // parsing.
            if (value.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:Z|[+-]\\d{2}:\\d{2})")) {
                // Normalise "Z" and "+hh:mm" to the "+hhmm" form that the Z pattern parses.
                final String normalized = value.endsWith("Z")
                    ? value.substring(0, value.length() - 1) + "+0000"
                    : value.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
                parser = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZ",
                    Locale.ROOT
                );
                // The offset in the text decides the instant, so the UTC zone only acts as a
                // default. Non-lenient parsing rejects values such as month 13 instead of rolling
                // them over.
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                parser.setLenient(false);
                final Date parsed = parser.parse(normalized);
                return parsed == null ? 0 : parsed.getTime();
            }
            // Timestamps without an offset are read as wall-clock time in the Tehran time zone.
            if (value.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
                parser.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
                parser.setLenient(false);
                final Date parsed = parser.parse(value);
                return parsed == null ? 0 : parsed.getTime();
            }
        } catch (final Exception ignored) {
            // Parse errors fold into the same 0 result as an unmatched format.
            return 0;
        }
        return 0;
    }

    /**
     * Carries a failure code, the HTTP status and a sanitised API code. The single-argument form
     * uses status 0 and an empty API code, and the message is fixed so that only the code decides
     * the rejection message.
     */
    private static final class PairingActivationException extends Exception {
        final String code;
        final int status;
        final String apiCode;

        PairingActivationException(final String code) {
            this(code, 0, "");
        }

        PairingActivationException(final String code, final int status, final String apiCode) {
            super("Pairing activation failed");
            this.code = code;
            this.status = status;
            this.apiCode = apiCode;
        }
    }

    /**
     * Shared response shape for startOfflineClient and activatePairedDevice, so the renderer reads
     * a restored or newly activated profile the same way.
     */
    private void resolveProfile(final PluginCall call, final int userId, final int companyId) {
        final JSObject result = new JSObject();
        result.put("userId", userId);
        result.put("companyId", companyId);
        call.resolve(result);
    }
}
