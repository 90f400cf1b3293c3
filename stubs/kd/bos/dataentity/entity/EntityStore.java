// The in-memory entity store behind the stand-ins BusinessDataServiceHelper and SaveServiceHelper
// (no class of the host). Where the system property orm.file names a JSON file, the store is read
// from it on first use and written back after every save. The file maps entity names to arrays of
// objects: a nested object is a reference (only its id is kept), an array of objects an entry,
// whole numbers are longs, dates are "yyyy-MM-dd HH:mm:ss" text.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.entity.EntityMetadataCache;

public class EntityStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    private static JsonObject data;

    /** Copies of every stored object of the entity. */
    public static synchronized List<DynamicObject> load(String entityName) {
        List<DynamicObject> objects = new ArrayList<>();
        JsonArray stored = data().getAsJsonArray(entityName);
        for (int i = 0; stored != null && i < stored.size(); i++) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
            read(stored.get(i).getAsJsonObject(), object);
            objects.add(object);
        }
        return objects;
    }

    /** Stores each object under its type's name, replacing the one with the same id. */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            String entityName = object.getDataEntityType().getName();
            JsonArray stored = data().getAsJsonArray(entityName);
            if (stored == null) {
                stored = new JsonArray();
                data.add(entityName, stored);
            }
            JsonObject json = write(object);
            int i = 0;
            while (i < stored.size() && !String.valueOf(object.getPkValue()).equals(idText(stored.get(i)))) {
                i++;
            }
            if (i < stored.size()) {
                stored.set(i, json);
            } else {
                stored.add(json);
            }
        }
        // Each save rewrites the whole store to the orm.file JSON, whereas the host's save writes
        // to its database; without that property, saved data lives only in memory until the JVM
        // ends.
        String file = System.getProperty("orm.file");
        if (file != null) {
            try (Writer writer = Files.newBufferedWriter(Paths.get(file), StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static JsonObject data() {
        if (data == null) {
            data = new JsonObject();
            String file = System.getProperty("orm.file");
            Path path = file == null ? null : Paths.get(file);
            if (path != null && Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    data = JsonParser.parseReader(reader).getAsJsonObject();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return data;
    }

    private static String idText(JsonElement json) {
        JsonElement id = json.getAsJsonObject().get("id");
        return id == null || id.isJsonNull() ? "null" : id.getAsString();
    }

    private static void read(JsonObject json, DynamicObject object) {
        for (Map.Entry<String, JsonElement> property : json.entrySet()) {
            object.set(property.getKey(), value(property.getValue()));
        }
    }

    private static Object value(JsonElement json) {
        if (json.isJsonObject()) {
            DynamicObject reference = new DynamicObject(null);
            read(json.getAsJsonObject(), reference);
            return reference;
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection entry = new DynamicObjectCollection();
            for (JsonElement row : json.getAsJsonArray()) {
                read(row.getAsJsonObject(), entry.addNew());
            }
            return entry;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        return primitive.getAsString();
    }

    private static JsonObject write(DynamicObject object) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> property : object.values.entrySet()) {
            json.add(property.getKey(), json(property.getValue()));
        }
        return json;
    }

    private static JsonElement json(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JsonArray rows = new JsonArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(write(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            JsonObject reference = new JsonObject();
            reference.add("id", json(((DynamicObject) value).getPkValue()));
            return reference;
        }
        if (value instanceof Date) {
            return new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }
}
