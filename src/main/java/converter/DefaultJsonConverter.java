package converter;

import app.network.JsonUtils;

import in.redbus.networkmodule.JsonConverter;

import java.lang.reflect.Type;

import org.json.JSONException;

/**
 * NetworkHelper passes the content type first and the body second; the body is parsed.
 */
public class DefaultJsonConverter implements JsonConverter {
    @Override
    public <E> E convert(String contentType, String content, Class<E> responseClass, Type responseGenericType) throws JSONException {
        return JsonUtils.parseValue(content, responseClass, responseGenericType);
    }
}
