package com.zentatec.forevermapng.http;

import java.io.IOException;

import com.google.gson.stream.JsonReader;

/** The "status" object of a server answer: {"apiCode":n}. */
public class ServerStatusResponse {

    public static final int SERVER_RESPONSE_OK = 1;

    public static final int SERVER_RESPONSE_ARGUMENT_INVALID = 2;

    public static final int SERVER_RESPONSE_MISSING_ARGUMENT = 3;

    public static final int SERVER_RESPONSE_ERROR_OCCURRED = 4;

    public static final int SERVER_RESPONSE_USER_EXISTS = 5;

    public static final int SERVER_RESPONSE_NO_RESULTS = 6;

    private int apiCode;

    public int getApiCode() {
        return apiCode;
    }

    /** Reads the status object the reader is at (after its name), and nothing more. */
    public static ServerStatusResponse parseServerStatusResponse(JsonReader reader) throws IOException {
        ServerStatusResponse status = new ServerStatusResponse();
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("apiCode")) {
                status.apiCode = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return status;
    }
}
