package app.http;

import com.google.firebase.crashlytics.internal.f_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends one GET request; the URL must be https because the connection is cast to
 * HttpsURLConnection.
 */
public class HttpRequest {

  private static final String METHOD_GET = "GET";
  private static final int CONNECT_TIMEOUT_MS = 10000;
  private static final int BUFFER_SIZE = 8192;

  private final String url;
  private final Map<String, String> params;
  private final Map<String, String> headers;

  public HttpRequest(String url, Map<String, String> params) {
    this.url = url;
    this.params = params;
    this.headers = new HashMap<>();
  }

  /**
   * Keys and values are appended as given, without percent-encoding; null values become empty,
   * e.g. {a=1, b=null} gives "a=1&b=".
   */
  private String encodeParams(Map<String, String> params) {
    StringBuilder ret = new StringBuilder();
    Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();

    // first entry without a separator; an empty map gives an empty string
    while (i.hasNext()) {
      Map.Entry<String, String> en = i.next();
      String val = en.getValue() != null ? en.getValue() : "";
      ret.append(en.getKey() + "=" + val);
      break;
    }

    while (i.hasNext()) {
      Map.Entry<String, String> en = i.next();
      String val = en.getValue() != null ? en.getValue() : "";
      ret.append("&" + en.getKey() + "=" + val);
    }

    return ret.toString();
  }

  private String buildUrl(String url, Map<String, String> params) {
    String spec = encodeParams(params);
    if (spec.isEmpty()) {
      return url;
    } else if (url.contains("?")) {
      // An existing query is extended: "u?x=1" with {a=1} gives "u?x=1&a=1", and a trailing & is
      // not doubled.
      return url + (url.endsWith("&") ? spec : ("&" + spec));
    } else {
      return url + "?" + spec;
    }
  }

  private String readStream(InputStream stream) throws IOException {
    // The body is decoded as UTF-8 whatever charset the response declares.
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    char[] buffer = new char[BUFFER_SIZE];
    StringBuilder sb = new StringBuilder();

    int lenRead = 0;

    while ((lenRead = reader.read(buffer)) != -1) {
      sb.append(buffer, 0, lenRead);
    }

    return sb.toString();
  }

  public HttpRequest addHeader(String name, String value) {
    // A repeated name replaces the earlier value, so each header name is sent once.
    headers.put(name, value);
    return this;
  }

  public HttpRequest addHeaderEntry(Map.Entry<String, String> entry) {
    return addHeader(entry.getKey(), entry.getValue());
  }

  public HttpResponse execute() throws IOException {
    HttpsURLConnection connection = null;
    InputStream is = null;
    try {
      String spec = buildUrl(url, params);
      f_2.f().k("GET Request URL: " + spec);
      connection = (HttpsURLConnection) new URL(spec).openConnection();
      // The same 10-second limit applies to connecting and to each read.
      connection.setReadTimeout(CONNECT_TIMEOUT_MS);
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setRequestMethod(METHOD_GET);
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        connection.addRequestProperty(entry.getKey(), entry.getValue());
      }

      connection.connect();
      // For a status of 400 or above getInputStream throws IOException, so execute throws instead
      // of returning the code.
      int responseCode = connection.getResponseCode();
      is = connection.getInputStream();
      String responseBody = null;
      if (is != null) {
        responseBody = readStream(is);
      }
      return new HttpResponse(responseCode, responseBody);

    } finally {
      // Both cleanups run even when reading fails; the stream is closed before disconnecting.
      if (is != null) {
        is.close();
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
