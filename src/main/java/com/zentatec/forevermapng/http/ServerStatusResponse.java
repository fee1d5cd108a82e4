package com.zentatec.forevermapng.http;

import java.io.IOException;

import com.google.gson.stream.JsonReader;

/** The "status" object of a server answer: {"apiCode":n}. */
public class ServerStatusResponse {

    public static final int SERVER_RESPONSE_OK = 1;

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
