package easy.port.locationtrack;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the backend with an HTTP GET and parses the answer as a JSON object. Callers catch the
 * failures.
 */
public class JSONParser {

    /**
     * Throws IOException when the connection fails or the status is an error, and JSONException
     * when the body is not one JSON object.
     */
    public JSONObject getJsonFromURL(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            // Decoding only after the whole body is read keeps a UTF-8 character split across two
            // 4096-byte reads intact.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
