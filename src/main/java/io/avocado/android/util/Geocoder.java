package io.avocado.android.util;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding for the location picker, through the platform's geocoding service in the
 * user's locale.
 */
public class Geocoder {

    /**
     * The geocoding service refused the lookup because too many were made.
     */
    public static class LimitExceededException extends Exception {
        private static final long serialVersionUID = 1L;

        public LimitExceededException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final Context context;

    public Geocoder(Context context) {
        this.context = context;
    }

    /**
     * Addresses known for the point, best first, at most maxResults of them; an empty list when
     * none is known. IOException when no geocoding service is available or it cannot be reached.
     */
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException, LimitExceededException {
        if (!android.location.Geocoder.isPresent()) {
            throw new IOException("No geocoding service on this device");
        }
        android.location.Geocoder geocoder = new android.location.Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, maxResults);
            return addresses != null ? addresses : new ArrayList<Address>();
        } catch (IOException e) {
            // A failure whose message speaks of a limit or quota is the service refusing further
            // lookups; anything else is an ordinary failure to reach it.
            String message = e.getMessage() != null ? e.getMessage().toLowerCase(Locale.ENGLISH) : "";
            if (message.contains("limit") || message.contains("quota")) {
                throw new LimitExceededException(e.getMessage(), e);
            }
            throw e;
        }
    }
}
