package com.elranor.zippyapi;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * The mirror of JsonContainerSerializer: reads the object held under a container key, e.g. key
 * "object" and {"object":{"id":5}} give the object {"id":5}.
 */
class JsonContainerDeserializer<T> implements JsonDeserializer<T> {

    private final Class<T> mClass;

    private final String mKey;

    public JsonContainerDeserializer(Class<T> targetClass, String key) {
        mClass = targetClass;
        mKey = key;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A fresh Gson, as in the serializer, so this deserializer is not called again.
        return new Gson().fromJson(json.getAsJsonObject().get(mKey), mClass);
    }
}
