/*
 * Models the home alert banner as an on/off flag plus messages keyed by language. Both
 * constructors leave bannerMessage non-null, so a caller can chain getBannerMessage() without a
 * check. Language keys are lower-cased with the root locale both when stored and when looked up,
 * so matching ignores case. Only the locale's language counts, so its country part makes no
 * difference.
 */
package com.wellelia.wakanimapp.common.remoteconfig.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The alert banner shown on home at first launch: whether it is on, and its message per language.
 */
public class BannerAlertConfig {

    private boolean enabled;
    private BannerMessage bannerMessage;

    public BannerAlertConfig() {
        this(false, new BannerMessage());
    }

    public BannerAlertConfig(boolean enabled, BannerMessage bannerMessage) {
        this.enabled = enabled;
        // A null message is replaced with an empty one, which keeps getBannerMessage from ever
        // returning null.
        this.bannerMessage = bannerMessage != null ? bannerMessage : new BannerMessage();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public BannerMessage getBannerMessage() {
        return bannerMessage;
    }

    /**
     * Messages keyed by two-letter language code. A message is shown only for a language that
     * has one.
     */
    public static class BannerMessage {

        /**
         * Changed only through putMessage, so every key in it is lower case.
         */
        private final Map<String, String> messages = new HashMap<>();

        public BannerMessage() {
        }

        public BannerMessage(Map<String, String> messagesByLanguage) {
            if (messagesByLanguage != null) {
                for (Map.Entry<String, String> entry : messagesByLanguage.entrySet()) {
                    // Copied through putMessage so that the input's keys are normalised. Keys that
                    // differ only by case, such as "FR" and "fr", end up as one entry, and
                    // whichever is iterated last wins.
                    putMessage(entry.getKey(), entry.getValue());
                }
            }
        }

        public void putMessage(String language, String message) {
            // A null language throws a NullPointerException here.
            messages.put(language.toLowerCase(Locale.ROOT), message);
        }

        public boolean shouldDisplayMessage(Locale locale) {
            String message = getMessageWithLocale(locale);
            // An empty string counts as no message, so a language mapped to "" shows no banner.
            return message != null && !message.isEmpty();
        }

        public String getMessageWithLocale(Locale locale) {
            if (locale == null) {
                return null;
            }
            // For a French locale with a Canadian country, getLanguage gives "fr", so the "fr"
            // entry is used.
            return messages.get(locale.getLanguage().toLowerCase(Locale.ROOT));
        }
    }
}
