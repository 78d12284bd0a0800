package com.wellelia.wakanimapp.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;

import java.util.Date;

/**
 * Parcelable for the Gson models: an object is written to the parcel as its JSON, with the
 * same field names as the server's, and read back from it. Each parcelable model declares its own
 * CREATOR with {@link #creator(Class)}.
 */
public abstract class GsonParcelable implements Parcelable {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
            .create();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GSON.toJson(this));
    }

    protected static <T extends GsonParcelable> Creator<T> creator(final Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                return GSON.fromJson(source.readString(), type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                return (T[]) java.lang.reflect.Array.newInstance(type, size);
            }
        };
    }
}
