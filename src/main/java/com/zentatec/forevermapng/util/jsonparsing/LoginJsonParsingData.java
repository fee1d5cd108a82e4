/*
 * Reads a login response from a stream with Gson's JsonReader. It keeps the status block, the
 * session id and the user id, and skips any other key. The status and session id belong to the
 * instance, while the user id goes into a static field shared by all instances.
 */
package com.zentatec.forevermapng.util.jsonparsing;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.google.gson.stream.JsonReader;
import com.zentatec.forevermapng.http.ServerStatusResponse;

/** The login answer: {"status":{...},"sessionId":"..","userId":n}. */
public class LoginJsonParsingData {

    /** The account id of the last login answer. */
    public static int user_id;

    private ServerStatusResponse statusResponse;

    private String sessionId;

    /** Reads the answer; a body that is not such an object (an error page) leaves the fields unset. */
    public void parseJsonData(InputStream is) {
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("status")) {
                    // ServerStatusResponse reads the status object straight from the reader, which
                    // is positioned at its value.
                    statusResponse = ServerStatusResponse.parseServerStatusResponse(reader);
                } else if (name.equals("sessionId")) {
                    sessionId = reader.nextString();
                } else if (name.equals("userId")) {
                    user_id = reader.nextInt();
                } else {
                    // Unknown keys are skipped, so extra fields in the answer do not break the
                    // loop.
                    reader.skipValue();
                }
            }
            reader.endObject();
            is.close();
        } catch (IOException | IllegalStateException | NumberFormatException e) {
            // Malformed input only prints the stack trace. Values read before the error are kept,
            // so user_id may already have changed.
            e.printStackTrace();
        }
    }

    public ServerStatusResponse getStatusResponse() {
        return statusResponse;
    }

    public String getSessionId() {
        return sessionId;
    }
}
