/*
 * Turns a string into the requested class or generic type, or throws JSONException.
 */
package in.redbus.networkmodule;

import java.lang.reflect.Type;

import org.json.JSONException;

public interface JsonConverter {
    <E> E convert(String stringToConvert, String cacheKey, Class<E> responseClass, Type responseGenericType) throws JSONException;
}
