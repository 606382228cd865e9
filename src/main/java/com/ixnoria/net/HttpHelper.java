package com.ixnoria.net;

import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class providing HTTP POST/GET/JSON parsing functionality.
 * Handles parameter encoding and response reading.
 */
public final class HttpHelper {

    /** Class tag */
    private static final String TAG = HttpHelper.class.getSimpleName();

    /**
     * Encodes a Bundle of parameters into URL query string format.
     * A "data" parameter is always appended last.
     *
     * @param parameters Bundle containing key-value parameters
     * @return URL-encoded query string (e.g., "key1=value1&key2=value2")
     */
    private static String encodeParams(Bundle parameters) {
        // A null Bundle encodes to an empty string, so a GET request is sent to the base URL
        // followed by a bare "?".
        if (parameters == null) {
            return "";
        }

        StringBuilder queryString = new StringBuilder();
        boolean firstParam = true;
        boolean hasSpecialData = false;
        String dataKey = "";
        String dataValue = "";

        Set<String> keys = parameters.keySet();
        for (String key : keys) {
            if (firstParam) {
                firstParam = false;
            } else {
                queryString.append("&");
            }
            // Any key matching "data" in any letter case is held back and written after all other
            // pairs, so it always comes last. If several keys match, only the last one iterated is
            // kept.
            if (key.equalsIgnoreCase("data")) {
                hasSpecialData = true;
                dataKey = key;
                dataValue = parameters.getString(key);
            } else {
                // Values are read with getString and encoded with the platform default charset, so
                // a space becomes "+".
                queryString.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(parameters.getString(key)));
            }
        }

        if (hasSpecialData) {
            queryString.append("&");
            queryString.append(URLEncoder.encode(dataKey) + "=" + URLEncoder.encode(dataValue));
        }
        return queryString.toString();
    }

    /**
     * Performs HTTP POST or GET request to the specified URL
     *
     * For GET requests: parameters are appended to URL as query string
     * For POST requests: parameters are sent in request body
     *
     * @param serverUrl Base URL to send the request to
     * @param httpMethod HTTP method (e.g., "GET", "POST")
     * @param parameters Bundle of parameters to send
     * @return Response body as string, or error message if request fails
     */
    public static String request(String serverUrl, String httpMethod, Bundle parameters) {
        String target = serverUrl;
        HttpURLConnection connection = null;
        String response = "";

        try {
            String userAgent = System.getProperties().getProperty("http.agent");

            // Only the exact, case-sensitive string "GET" puts the parameters in the URL. Any
            // other method string is sent as a POST with a form body.
            if (httpMethod.equals("GET")) {
                target = target + "?" + HttpHelper.encodeParams(parameters);
            }

            URL endpoint = new URL(target);
            connection = (HttpURLConnection) endpoint.openConnection();
            connection.setRequestProperty("User-Agent", userAgent);

            if (!httpMethod.equals("GET")) {
                // Configure POST request
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setUseCaches(true);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // Both limits are 60000 ms, which is 60 s. They are set before connect() so that
                // they apply to this connection.
                connection.setReadTimeout(60000);
                connection.setConnectTimeout(60000);
                connection.connect();

                // Write parameters to request body
                BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                String paramString = HttpHelper.encodeParams(parameters);

                // The encoded string is plain ASCII, so the default-charset getBytes writes it
                // unchanged.
                outputStream.write(paramString.getBytes());
                outputStream.flush();
            }

            // getInputStream throws on error statuses, so the error body is returned instead, and
            // the caller cannot tell it from a success body. If reading the error body also fails,
            // the exception message is returned, and that message may be null.
            try {
                try {
                    // Read response from server
                    response = readStream(connection.getInputStream());
                } catch (Exception ex) {
                    // Try to read error stream if success stream fails
                    try {
                        response = readStream(connection.getErrorStream());
                    } catch (Exception ex2) {
                        response = ex2.getMessage();
                    }
                }
            } finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        // Ignore cleanup exceptions
                    }
                }
            }
        } catch (IOException e) {
            // IOExceptions from building the URL, connecting or writing the body reach the caller
            // unchecked, even though request declares no exceptions.
            throw sneakyThrow(e);
        }
        return response;
    }

    /**
     * Reads all data from an InputStream and converts it to a String
     *
     * @param in InputStream to read from
     * @return String containing the stream contents
     * @throws IOException If reading the stream fails
     */
    private static String readStream(InputStream in) throws IOException {
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        reader = new BufferedReader(new InputStreamReader(in), 1024);
        String line = "";
        // readLine drops line terminators, so a multi-line body comes back joined with no
        // newlines.
        while ((line = reader.readLine()) != null) {
            content.append(line);
        }
        in.close();
        return content.toString();
    }

    /**
     * Parses a JSON string into a JSONObject
     *
     * @param content JSON string to parse
     * @return JSONObject representation of the content
     * @throws JSONException If the content is not valid JSON
     */
    public static JSONObject parseJson(String content) throws JSONException {
        return new JSONObject(content);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is rethrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
