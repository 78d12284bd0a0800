/*
 * Converts java.util.Date to and from the server's UTC text for Gson, using one SimpleDateFormat
 * for both directions. The written text has no fraction of a second and no zone suffix.
 */
package com.wellelia.wakanimapp.common.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes dates as UTC "yyyy-MM-dd'T'HH:mm:ss", the form the server uses.
 */
public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * SimpleDateFormat keeps mutable state while formatting and parsing and is not thread-safe,
     * which is why both methods synchronize on this adapter.
     */
    private final SimpleDateFormat dateFormat;

    public GsonUTCDateAdapter() {
        // Locale.US keeps the digits ASCII whatever the device locale is. The UTC zone makes
        // zone-less text read and write as UTC instead of device local time.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(dateFormat.format(date));
    }

    @Override
    public synchronized Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        try {
            // Text that the pattern cannot read from its start raises ParseException, which is
            // rethrown as JsonParseException so Gson fails the whole parse.
            return dateFormat.parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
