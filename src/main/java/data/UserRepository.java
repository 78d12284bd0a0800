package data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.wellelia.wakanimapp.common.models.EpisodeStats;
import com.wellelia.wakanimapp.common.models.User;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Stores the signed-in users and the play statistics waiting for upload in shared preferences,
 * as JSON, so they survive a restart (offline routing reads the last saved user).
 */
public class UserRepository {

    private static final String PREFS_NAME = "WelleliaUserRepository";
    private static final String KEY_USERS = "users";
    private static final String KEY_CURRENT_USER_ID = "current_user_id";
    private static final String KEY_EPISODE_STATS = "episode_stats";

    private static UserRepository instance;

    private final Context appContext;
    private final SharedPreferences preferences;
    private final Gson gson;

    private UserRepository(Context context) {
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Dates are kept as epoch milliseconds, so any date (including the earliest one used for a
        // missing SVOD end date) reads back unchanged.
        gson = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(value.getTime());
                }
            }

            @Override
            public Date read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return new Date(in.nextLong());
            }
        }).create();
    }

    /**
     * One repository per application (a new application process gets a new one).
     */
    public static synchronized UserRepository getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new UserRepository(context);
        }
        return instance;
    }

    /**
     * Same as getInstance.
     */
    public static UserRepository fromContext(Context context) {
        return getInstance(context);
    }

    /**
     * Stores the user under its id and makes it the current user.
     */
    public synchronized void saveUser(User user) {
        if (user == null) {
            return;
        }
        HashMap<String, User> users = readUsers();
        users.put(user.getUserId(), user);
        preferences.edit()
                .putString(KEY_USERS, gson.toJson(users))
                .putString(KEY_CURRENT_USER_ID, user.getUserId())
                .commit();
    }

    /**
     * The user stored under this id, or null.
     */
    public synchronized User getUser(String userId) {
        if (userId == null) {
            return null;
        }
        return readUsers().get(userId);
    }

    /**
     * The user saved last, or null.
     */
    public synchronized User getCurrentUser() {
        return getUser(preferences.getString(KEY_CURRENT_USER_ID, null));
    }

    /**
     * Forgets every stored user.
     */
    public synchronized void clear() {
        preferences.edit()
                .remove(KEY_USERS)
                .remove(KEY_CURRENT_USER_ID)
                .commit();
    }

    /**
     * Play statistics stored for upload; never null.
     */
    public synchronized ArrayList<EpisodeStats> getEpisodeStats() {
        String json = preferences.getString(KEY_EPISODE_STATS, null);
        if (json != null) {
            try {
                Type type = new TypeToken<ArrayList<EpisodeStats>>() { }.getType();
                ArrayList<EpisodeStats> stats = gson.fromJson(json, type);
                if (stats != null) {
                    return stats;
                }
            } catch (JsonParseException e) {
                // unreadable data counts as none
            }
        }
        return new ArrayList<>();
    }

    /**
     * Removes the stored play statistics (after the server accepted them).
     */
    public synchronized void clearEpisodeStats() {
        preferences.edit().remove(KEY_EPISODE_STATS).commit();
    }

    /**
     * Stores one more play statistic for a later upload (the player keeps those it could not send).
     */
    public synchronized void addEpisodeStats(EpisodeStats stats) {
        ArrayList<EpisodeStats> all = getEpisodeStats();
        all.add(stats);
        preferences.edit().putString(KEY_EPISODE_STATS, gson.toJson(all)).commit();
    }

    /**
     * Same store as getEpisodeStats.
     */
    public ArrayList<EpisodeStats> getPendingEpisodeStats() {
        return getEpisodeStats();
    }

    /**
     * Same as clearEpisodeStats.
     */
    public void clearPendingEpisodeStats() {
        clearEpisodeStats();
    }

    private HashMap<String, User> readUsers() {
        String json = preferences.getString(KEY_USERS, null);
        if (json != null) {
            try {
                Type type = new TypeToken<HashMap<String, User>>() { }.getType();
                HashMap<String, User> users = gson.fromJson(json, type);
                if (users != null) {
                    return users;
                }
            } catch (JsonParseException e) {
                // unreadable data counts as no user
            }
        }
        return new HashMap<>();
    }
}
