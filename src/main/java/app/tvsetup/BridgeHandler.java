/*
 * Serves a small local JSON API through which a client pairs with the TV overlay, authenticates
 * with a bearer token, pushes captions and caption style, and runs an HDMI visibility test. Every
 * request passes the same guards in order: local origin, POST, overlay permission and body size.
 * The whole route then runs while holding the overlay's monitor, so the pairing counters, session
 * token, test deadline and caption counters on the overlay service are changed by one request at a
 * time. Every route except /v1/session needs the token that /v1/session issues, and /v1/caption
 * also needs a confirmed HDMI test.
 */
package app.tvsetup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import analytics.Analytics;

import com.galvaro.tv.OverlayService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

import server.HttpRequest;
import server.HttpResponse;
import server.HttpServer;
import server.HttpStatus;
import shared.RequestGuard;
import support.ServerFactory;

public final class BridgeHandler extends HttpServer {
  public final OverlayService overlay;
  public BridgeHandler(OverlayService overlay) {
    this.overlay = overlay;
    factory = new ServerFactory();
    runner = new androidx.activity.w_2(28);
  }

  /**
   * Any exception thrown below ends in the catch as a generic 400, for example a non-numeric
   * content-length, a short body, malformed JSON or a missing required field.
   */
  @Override public final HttpResponse handle(HttpRequest request) {
    try {
      if (!RequestGuard.isLocalRequest(request.remoteAddress, request.headers.get("host"), request.headers.get("origin"))) {
        return jsonResponse(HttpStatus.FORBIDDEN, "{\"error\":\"local app requests only\"}");
      }
      // Method 3 is POST.
      if (request.method != 3) return jsonResponse(HttpStatus.METHOD_NOT_ALLOWED, "{\"error\":\"POST required\"}");
      if (!OverlayService.hasOverlayPermission(overlay)) return jsonResponse(HttpStatus.FORBIDDEN, "{\"error\":\"overlay permission revoked\"}");
      // A missing header defaults to "0" and is rejected as a bad size, so only bodies of 1 to
      // 8192 bytes are read.
      final int bodySize = Integer.parseInt(request.headers.getOrDefault("content-length", "0"));
      if (bodySize <= 0 || bodySize > 8192) return jsonResponse(HttpStatus.BAD_REQUEST, "{\"error\":\"body size\"}");
      final byte[] body = new byte[bodySize];
      // read may return fewer bytes than asked, so this loops until exactly bodySize bytes are
      // filled; reaching end of stream first throws and becomes a 400.
      for (int offset = 0; offset < bodySize; ) {
        final int read = request.inputStream.read(body, offset, bodySize - offset);
        if (read < 0) throw new IOException();
        offset += read;
      }
      final JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
      // Permission is checked again under the lock because it can be revoked while the body is
      // being read.
      synchronized (overlay) {
        if (!OverlayService.hasOverlayPermission(overlay)) return jsonResponse(HttpStatus.FORBIDDEN, "{\"error\":\"overlay permission revoked\"}");
        final long now = SystemClock.elapsedRealtime();
        if ("/v1/session".equals(request.uri)) {
          // At most five pairing attempts per 30 second window.
          if (now - overlay.pairingWindowStart > 30_000L) { overlay.pairingAttempts = 0; overlay.pairingWindowStart = now; }
          // A successful pairing does not reset the counter; after five failures in the window,
          // the sixth request is refused until more than 30 s have passed since the window
          // started.
          if (overlay.pairingAttempts >= 5) return jsonResponse(HttpStatus.FORBIDDEN, "{\"error\":\"retry in 30s\"}");
          final String pending = json.optString("code");
          // isEqual returns false when the lengths differ, and a missing "code" field compares as
          // the empty string; an expired code fails like a wrong one and also counts as an
          // attempt.
          if (now >= overlay.pairingCodeExpiresAt || !MessageDigest.isEqual(overlay.pairingCode.getBytes(StandardCharsets.UTF_8), pending.getBytes(StandardCharsets.UTF_8))) {
            overlay.pairingAttempts++;
            return jsonResponse(HttpStatus.UNAUTHORIZED, "{\"error\":\"pairing code\"}");
          }
          // 32 random bytes encode to 44 URL-safe Base64 characters with padding kept; replacing
          // sessionToken invalidates the token of any earlier client.
          final byte[] token = new byte[32];
          new SecureRandom().nextBytes(token);
          overlay.sessionToken = Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_WRAP);
          OverlayService.extendSession(overlay, now);
          // With lastSequence at -1, a following /v1/resume reports nextSequence 0, and no
          // leftover caption counts as live.
          synchronized (overlay.captionBuffer) {
            overlay.captionBuffer.lastSequence = -1L;
            overlay.captionBuffer.expiresAt = 0L;
            overlay.captionBuffer.text = "";
          }
          overlay.lastContactAt = now;
          OverlayService.statusText = "Telefon bağlı";
          Analytics.logEvent("tv_pairing_finished", "success");
          overlay.updateOverlay(false);
          return jsonResponse(HttpStatus.OK, new JSONObject()
              .put("token", overlay.sessionToken).put("protocol", 1)
              .put("providers", OverlayService.providers(overlay)).put("capabilities", new JSONArray().put("style.textOpacity"))
              .put("hdmiConfirmed", overlay.getSharedPreferences("bridge", Context.MODE_PRIVATE).getBoolean("hdmi", false))
              .toString());
        }
        // A missing header becomes the empty string, which never equals "Bearer " plus a token; an
        // empty token is refused first. Unknown routes reach the 404 only after this check, so
        // without a valid token they get 401.
        final String authorization = request.headers.getOrDefault("authorization", "");
        if (overlay.sessionToken.isEmpty() || now >= overlay.sessionExpiresAt || !MessageDigest.isEqual(("Bearer " + overlay.sessionToken).getBytes(StandardCharsets.UTF_8), authorization.getBytes(StandardCharsets.UTF_8))) {
          return jsonResponse(HttpStatus.UNAUTHORIZED, "{\"error\":\"session\"}");
        }
        if ("/v1/style".equals(request.uri)) {
          final SharedPreferences preferences = overlay.getSharedPreferences("bridge", Context.MODE_PRIVATE);
          // The style is stored in its re-serialized form, not as the raw request object; a
          // request without "style" only reads the current style back.
          if (json.has("style")) {
            final CaptionStyle style = CaptionStyle.fromJson(json.getJSONObject("style"));
            preferences.edit().putString("captionStyle", style.toJson().toString()).apply();
            overlay.handler.post(new androidx.activity.j_2(5, this));
          }
          // true shows the preview for 30 s from now, false ends it at once, and an absent key
          // leaves it unchanged.
          if (json.has("preview")) overlay.previewUntil = json.getBoolean("preview") ? now + 30_000L : 0;
          return jsonResponse(HttpStatus.OK, new JSONObject()
              .put("style", CaptionStyle.load(preferences).toJson()).put("providers", OverlayService.providers(overlay))
              .put("capabilities", new JSONArray().put("style.textOpacity"))
              .toString());
        }
        if ("/v1/resume".equals(request.uri)) {
          OverlayService.extendSession(overlay, now);
          final long nextSequence;
          synchronized (overlay.captionBuffer) {
            overlay.captionBuffer.expiresAt = 0L;
            overlay.captionBuffer.text = "";
            // Unlike pairing, this keeps lastSequence so the client continues its numbering: if
            // the last accepted caption was 41, the reply says 42. The visible caption is still
            // cleared.
            nextSequence = overlay.captionBuffer.lastSequence + 1;
          }
          overlay.lastContactAt = now;
          OverlayService.statusText = "Telefon bağlı";
          return jsonResponse(HttpStatus.OK, new JSONObject()
              .put("nextSequence", nextSequence).put("providers", OverlayService.providers(overlay))
              .put("capabilities", new JSONArray().put("style.textOpacity"))
              .put("hdmiConfirmed", overlay.getSharedPreferences("bridge", Context.MODE_PRIVATE).getBoolean("hdmi", false))
              .toString());
        }
        if ("/v1/status".equals(request.uri) || "/v1/test".equals(request.uri)) {
          final SharedPreferences preferences = overlay.getSharedPreferences("bridge", Context.MODE_PRIVATE);
          if ("/v1/test".equals(request.uri)) {
            final String action = json.optString("action");
            // An unknown action is rejected before any state changes; "start" takes its deadline
            // from a fresh clock read rather than from now.
            if ("start".equals(action)) overlay.testDeadline = SystemClock.elapsedRealtime() + 180_000L;
            else if ("confirm".equals(action)) {
              // testDeadline is zeroed after a confirm, so a second confirm without a new start is
              // rejected as expired.
              if (now >= overlay.testDeadline) return jsonResponse(HttpStatus.BAD_REQUEST, "{\"error\":\"test expired\"}");
              // A missing "visible" field throws before apply, so nothing is stored; storing false
              // records a failed test, which blocks /v1/caption.
              preferences.edit().putBoolean("hdmi", json.getBoolean("visible")).putBoolean("pendingHdmi", false).apply();
              overlay.testDeadline = 0;
            } else return jsonResponse(HttpStatus.BAD_REQUEST, "{\"error\":\"test action\"}");
          }
          overlay.lastContactAt = now;
          OverlayService.statusText = "Telefon bağlı";
          final String caption;
          synchronized (overlay.captionBuffer) {
            // An expired caption counts as empty, so the reported hash is that of the empty
            // string.
            caption = now < overlay.captionBuffer.expiresAt ? overlay.captionBuffer.text : "";
          }
          // Only the SHA-256 of the caption is returned, so the client can compare it with what it
          // sent without the text coming back.
          final String captionHash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(caption.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
          return jsonResponse(HttpStatus.OK, new JSONObject()
              .put("captionSha256", captionHash).put("hdmiConfirmed", preferences.getBoolean("hdmi", false))
              .put("providers", OverlayService.providers(overlay)).put("capabilities", new JSONArray().put("style.textOpacity")).put("provider", overlay.provider)
              .put("receivedCaptions", overlay.receivedCaptions)
              .put("testRemainingMs", Math.max(0, overlay.testDeadline - now)).toString());
        }
        if ("/v1/caption".equals(request.uri)) {
          if (!overlay.getSharedPreferences("bridge", Context.MODE_PRIVATE).getBoolean("hdmi", false)) return jsonResponse(HttpStatus.FORBIDDEN, "{\"error\":\"HDMI test required\"}");
          final Object requestedProvider = json.opt("provider");
          // A missing provider takes the default; a present value must be one of the three
          // accepted strings, and JSON null or a non-string yields null and a 400.
          final String provider = requestedProvider == null ? "google" : requestedProvider instanceof String value && ("google".equals(value) || "apple".equals(value) || "ai".equals(value)) ? value : null;
          if (provider == null) return jsonResponse(HttpStatus.BAD_REQUEST, "{\"error\":\"provider\"}");
          // Provider, counter and contact time change only when the buffer accepts the caption; a
          // missing sequence, ttlMs or text throws and ends as a 400.
          if (!overlay.captionBuffer.accept(json.getLong("sequence"), json.getLong("ttlMs"), now, json.getString("text"))) return jsonResponse(HttpStatus.BAD_REQUEST, "{\"error\":\"invalid or stale caption\"}");
          overlay.provider = provider;
          overlay.receivedCaptions += 1;
          overlay.lastContactAt = now;
          OverlayService.statusText = "Telefon bağlı";
          return jsonResponse(HttpStatus.OK, "{\"ok\":true}");
        }
        return jsonResponse(HttpStatus.NOT_FOUND, "{\"error\":\"route\"}");
      }
    } catch (Exception e) { return jsonResponse(HttpStatus.BAD_REQUEST, "{\"error\":\"invalid request\"}"); }
  }

  public final HttpResponse jsonResponse(HttpStatus status, String body) {
    // Any success becomes a 403 once overlay permission is gone; the recursive call ends because
    // FORBIDDEN is not OK.
    if (status == HttpStatus.OK && !OverlayService.hasOverlayPermission(overlay)) {
      return jsonResponse(HttpStatus.FORBIDDEN, "{\"error\":\"overlay permission revoked\"}");
    }
    final HttpResponse response = HttpServer.newResponse(status, "application/json; charset=utf-8", body);
    response.headers.put("Cache-Control", "no-store");
    return response;
  }
}
