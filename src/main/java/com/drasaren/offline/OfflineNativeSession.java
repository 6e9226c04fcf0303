/*
 * Holds process-wide native session state in static fields: an in-progress device pairing, an
 * activation flag, and the active user:company scope with its bearer. beginPairing makes a pairing
 * pending and markApproved makes it approved. beginActivation then admits one activation at a time
 * until endActivation. Every method locks the class, the same lock the crypto plugin holds for the
 * whole of each key operation.
 */
package com.drasaren.offline;

final class OfflineNativeSession {
  private static String pairingDeviceCode;
  private static String pairingAccessToken;
  private static long pairingExpiresAt;
  private static String pairingState;
  private static int pairingCompanyId;
  private static boolean activationInProgress;
  private static String activeScope;
  private static String activeBearer;

  private OfflineNativeSession() {}

  /**
   * Clearing first drops any earlier company id and approval.
   */
  static synchronized void beginPairing(String deviceCode, String accessToken, long expiresAt) {
    clearPairing();
    pairingDeviceCode = deviceCode;
    pairingAccessToken = accessToken;
    pairingExpiresAt = expiresAt;
    pairingState = "pending";
  }

  static synchronized boolean matchesPairing(String deviceCode) {
    // Expired pairings never match, even with the right device code.
    return pairingDeviceCode != null && pairingDeviceCode.equals(deviceCode)
        && pairingAccessToken != null && pairingExpiresAt > System.currentTimeMillis();
  }

  static synchronized boolean hasPendingPairing() {
    return pairingDeviceCode != null && pairingAccessToken != null
        && pairingExpiresAt > System.currentTimeMillis();
  }

  static synchronized String pairingToken() {
    return pairingAccessToken;
  }
  static synchronized String pairingState() { return pairingState; }
  static synchronized int pairingCompanyId() { return pairingCompanyId; }
  static synchronized boolean beginActivation(int companyId) {
    // Returns false instead of throwing. On true the caller owns the flag and must call
    // endActivation.
    if (activationInProgress || companyId < 1 || pairingAccessToken == null
        || pairingExpiresAt <= System.currentTimeMillis() || !"approved".equals(pairingState)
        || pairingCompanyId != companyId) return false;
    activationInProgress = true;
    return true;
  }
  static synchronized void endActivation() { activationInProgress = false; }
  /**
   * Refuses when no pairing token is held or the new expiry is not in the future; the given expiry
   * replaces the pairing's.
   */
  static synchronized void markApproved(int companyId, long expiresAt) {
    if (pairingAccessToken == null || companyId < 1
        || expiresAt <= System.currentTimeMillis()) {
      throw new IllegalStateException("No valid approved pairing");
    }
    pairingState = "approved";
    pairingCompanyId = companyId;
    pairingExpiresAt = expiresAt;
  }

  static synchronized void setActive(int userId, int companyId, String bearer) {
    if (userId < 1 || companyId < 1 || bearer == null
        || !bearer.matches("hhk_[A-Za-z0-9_-]{43}")) {
      throw new IllegalArgumentException("Invalid native session");
    }
    // Builds the userId:companyId form, such as 3:7, that key aliases are derived from.
    activeScope = userId + ":" + companyId;
    activeBearer = bearer;
  }

  static synchronized void restoreProfile(int userId, int companyId) {
    if (userId < 1 || companyId < 1) throw new IllegalArgumentException("Invalid active profile");
    String scope = userId + ":" + companyId;
    // Switching to a different scope drops the bearer held for the previous one.
    if (!scope.equals(activeScope)) activeBearer = null;
    activeScope = scope;
  }

  static synchronized String activeScope() {
    return activeScope;
  }

  static synchronized String activeBearer() {
    return activeBearer;
  }

  /** True when a bearer token is held in memory. */
  static synchronized boolean hasActiveBearer() {
    return activeBearer != null;
  }

  static synchronized void clearPairing() {
    pairingDeviceCode = null;
    pairingAccessToken = null;
    pairingExpiresAt = 0L;
    pairingState = null;
    pairingCompanyId = 0;
  }

  /**
   * Also resets any pairing, so afterwards no field holds a token, bearer or scope.
   */
  static synchronized void clearActive() {
    activeScope = null;
    activeBearer = null;
    activationInProgress = false;
    clearPairing();
  }
}
