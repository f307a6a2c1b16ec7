// Stand-in for Google Analytics v4's HitBuilders: builds hits as maps of Measurement Protocol
// parameters.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each builder keeps its hit as an insertion-ordered map from Measurement Protocol parameter names
 * to values, starting with the hit type under &t; a setter overwrites its key, a null value
 * removes it, and build returns a copy.
 */
public class HitBuilders {

    static class HitBuilder {
        private final Map<String, String> mMap = new LinkedHashMap<>();

        HitBuilder(String hitType) {
            mMap.put("&t", hitType);
        }

        void put(String key, String value) {
            if (value == null) {
                mMap.remove(key);
            } else {
                mMap.put(key, value);
            }
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mMap);
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            put("&el", label);
            return this;
        }
    }

    public static class ExceptionBuilder extends HitBuilder {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            put("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            put("&exf", fatal ? "1" : "0");
            return this;
        }
    }

    public static class TimingBuilder extends HitBuilder {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            put("&utc", category);
            return this;
        }

        public TimingBuilder setVariable(String variable) {
            put("&utv", variable);
            return this;
        }

        /** The time in milliseconds. */
        public TimingBuilder setValue(long value) {
            put("&utt", String.valueOf(value));
            return this;
        }

        public TimingBuilder setLabel(String label) {
            put("&utl", label);
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }

        public ScreenViewBuilder setCustomDimension(int index, String dimension) {
            put("&cd" + index, dimension);
            return this;
        }
    }
}
