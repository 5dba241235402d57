/*
 * Talks to a remote license service over HTTP. Each of the three public calls POSTs a JSON body to
 * its own path under the configured server URL and returns the token that the service sends back.
 * body builds the request fields that all three calls share. post sends the request, requires a
 * 2xx status and pulls the token out of the reply, throwing with the server's own message when no
 * token comes back.
 */
package q.r;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class LicenseClient {
  private final o config;
  private final HttpClient client;

  LicenseClient(o config) {
    this.config = config;
    // Redirects are never followed, so a 3xx reply falls into the non-2xx check in post and throws
    // instead of sending the body somewhere else.
    this.client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(config.connectTimeoutMs()))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
  }

  String startTrial(String key, String fingerprint) throws Exception {
    // A trial has no earlier token, so an empty string is sent in that field.
    return post(v.d("", 1756374320), body(key, fingerprint, ""));
  }

  String check(String key, String fingerprint, String currentToken) throws Exception {
    return post(v.d("", 1830351717), body(key, fingerprint, currentToken));
  }

  String activate(String key, String fingerprint, String freshToken) throws Exception {
    return post(v.d("", -704861293), body(key, fingerprint, freshToken));
  }

  private Map<String, Object> body(String key, String fingerprint, String token) {
    // LinkedHashMap keeps insertion order, so the serialized JSON lists the fields in the same
    // order every time.
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    map.put(v.d("", -64365422), config.product());
    map.put(v.d("", 2067732374), key);
    map.put(v.d("", 556935813), fingerprint);
    // A null token is sent as an empty string, and any other token is sent without surrounding
    // whitespace.
    map.put(v.d("", 540562467), token == null ? "" : token.trim());
    // Each request gets a fresh random UUID and the current epoch seconds, so two otherwise
    // identical calls never send the same body.
    map.put(v.d("", -147032224), UUID.randomUUID().toString());
    map.put(v.d("", -1801036990), Instant.now().getEpochSecond());
    return map;
  }

  private String post(String endpoint, Map<String, Object> body) throws Exception {
    // The endpoint is appended as plain text, so serverUrl and the path must agree on where the
    // slash goes.
    HttpRequest request = HttpRequest.newBuilder(URI.create(config.serverUrl() + endpoint))
        .timeout(Duration.ofMillis(config.requestTimeoutMs()))
        .header(v.d("", 1014325877), v.d("", -467366653))
        .header(v.d("", 1153065306), v.d("", 267408969))
        .header(v.d("", -262850455), v.d("", 841674697))
        .POST(HttpRequest.BodyPublishers.ofString(Json.object(body)))
        .build();
    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    // For example, 204 passes, while 302 throws "License API HTTP 302".
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      throw new IllegalStateException("License API HTTP " + response.statusCode());
    }
    Map<String, Object> map = Json.object(response.body());
    Object token = map.get(v.d("", -208659712));
    // A blank token counts as a failure too; the exception text comes from another response field,
    // or from a fixed fallback when that field is absent.
    if (token == null || String.valueOf(token).isBlank()) {
      throw new IllegalStateException(String.valueOf(
          map.getOrDefault(v.d("", 1833522620), v.d("", -438169617))));
    }
    return String.valueOf(token);
  }
}
