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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes dates as UTC "yyyy-MM-dd'T'HH:mm:ss", the form the server uses. On reading,
 * fractional seconds and a trailing "Z" or "+hh:mm" offset are also accepted.
 */
public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    private static final Pattern ISO_DATE = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})?$");

    private final SimpleDateFormat dateFormat;

    public GsonUTCDateAdapter() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(dateFormat.format(date));
    }

    @Override
    public synchronized Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        String text = json.getAsString().trim();
        Matcher matcher = ISO_DATE.matcher(text);
        if (!matcher.matches()) {
            throw new JsonParseException("Unparseable date: \"" + text + "\"");
        }
        try {
            long time = dateFormat.parse(matcher.group(1)).getTime();
            String fraction = matcher.group(2);
            if (fraction != null) {
                // Only milliseconds are kept: "5" is 500 ms, "123456" is 123 ms.
                time += Long.parseLong((fraction + "00").substring(0, 3));
            }
            String offset = matcher.group(3);
            if (offset != null && !offset.equals("Z")) {
                String digits = offset.substring(1).replace(":", "");
                long minutes = Long.parseLong(digits.substring(0, 2)) * 60 + Long.parseLong(digits.substring(2));
                // A local time ahead of UTC is later than the same UTC wall time.
                time += (offset.charAt(0) == '+' ? -minutes : minutes) * 60000L;
            }
            return new Date(time);
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
