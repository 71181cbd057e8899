package app.network;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for JSON parsing.
 *
 * Public API:
 *   - toList(T[])                          : Converts an array to a List.
 *   - parseJson(String, Class<T>)          : Parses a JSON string to a JSONObject or JSONArray.
 *   - parseValue(String, Class<T>, Type)   : Parses a JSON string to a value.
 */
public class JsonUtils {

    /**
     * Converts an array to a List.
     *
     * @param array The array to convert.
     * @param <T>   The type of elements in the array.
     * @return A List containing the elements of the array.
     */
    public static <T> List<T> toList(T[] array) {
        // Copies into an ArrayList so the result can grow, unlike the fixed-size Arrays.asList
        // view. A null array throws.
        return new ArrayList<>(Arrays.asList(array));
    }

    /**
     * Parses the JSON string when the requested class is JSONObject or JSONArray,
     * otherwise returns null.
     */
    public static <T> T parseJson(String json, Class<T> clazz) throws JSONException {
        // The comparison is by class identity, so a subclass of JSONObject or JSONArray falls
        // through to null.
        if (clazz == JSONObject.class) {
            return (T) new JSONObject(json);
        } else if (clazz == JSONArray.class) {
            return (T) new JSONArray(json);
        } else {
            return null;
        }
    }

    /**
     * Checks if a class is not the void type.
     *
     * @param clazz The class type to check.
     * @return true if the class is not void, false otherwise.
     */
    private static boolean isNotVoid(Class<?> clazz) {
        return clazz != Void.TYPE && clazz != Void.class;
    }

    /**
     * Parses a JSON string to a value, using Gson for anything other than
     * JSONObject or JSONArray. Returns null for void types.
     */
    public static <T> T parseValue(String json, Class<T> clazz, Type type) throws JSONException{
        // Void targets return before any parsing, so the body is never parsed.
        if (!isNotVoid(clazz)) {
            return null;
        }

        T any = parseJson(json, clazz);

        if (any != null) {
            return any;
        }

        Gson gson = new Gson();


        // When a generic Type is present it wins over the raw class, which keeps the element types
        // of collections.
        if (type != null) {
            return gson.fromJson(json, type);
        } else {
            return gson.fromJson(json, clazz);
        }
    }
}
