// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (a host
// service, not to be had here): register() hands out a registration token it makes itself.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        return "gcm:" + senderIds[0] + ":" + UUID.randomUUID();
    }
}
