/*
 * Sends a map of form fields as one URL-encoded POST body and returns the server's reply as text.
 * Failures come back as a String rather than an exception, so callers always get a string to show
 * or check.
 */
package melrara.bluestone_sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form fields to the backend and returns its answer
 */
public class RequestHandlerSQL {

    /**
     * Returns the response lines joined on HTTP 200, "Server error N" for any other status, and
     * "Connection failed: ..." on an IOException. Pair order follows the HashMap's iteration
     * order.
     */
    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
                // The '&' goes only between pairs, so an empty map produces an empty body.
                if (body.length() > 0)
                    body.append('&');
                // A null value is sent as an empty value, because URLEncoder.encode would throw on
                // null.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            // 15 s each for connect and read. A timeout raises SocketTimeoutException, an
            // IOException, which the catch below turns into the "Connection failed" string.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body must be written before getResponseCode, since reading the response ends the
            // request.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                return "Server error " + code;

            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                // readLine drops line breaks, so a multi-line answer comes back as one line.
                while ((line = br.readLine()) != null)
                    response.append(line);
            }
            return response.toString();
        } catch (IOException e) {
            return "Connection failed: " + e.getMessage();
        }
    }
}
