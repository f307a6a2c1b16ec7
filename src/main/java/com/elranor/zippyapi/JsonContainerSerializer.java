package com.elranor.zippyapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * A class for adding a container object based on a container type
 */
class JsonContainerSerializer<T> implements JsonSerializer<T>
{
    // Class type of the serialized object
    private Class<T> mClass;

    // Container object key_name
    private String mKey;

    /**
     * Constructor
     * @param targetClass - The class object to be serialized into JSON
     * @param key - The key label to be used to wrap the given object
     */
    public JsonContainerSerializer(Class<T> targetClass, String key) {
        mClass = targetClass;
        mKey = key;
    }

    /**
     * A serializer for serializing java objects into JSON
     * @param src - The object that needs to be converted to API compatible container
     * @param typeOfSrc - The specific genericized type of src. You can obtain
     *                   this type by using the {@link com.google.gson.reflect.TypeToken} class.
     * @param context - Context for serialization and deserialization
     */
    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {

        JsonObject jsonObject = new JsonObject();
        // A fresh Gson is used rather than context.serialize; if this serializer is registered for
        // T, the context would call it again and recurse without end. Adapters registered on the
        // outer Gson are therefore not applied to the body.
        Gson gson = new Gson();

        JsonElement jsonObjectBody = gson.toJsonTree(src, typeOfSrc);
        // Wraps the body under the key, e.g. key "user" and body {"id":5} give {"user":{"id":5}}.
        jsonObject.add(mKey, jsonObjectBody);

        return jsonObject;
    }
}
