package components;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a component-container library (not served here): holds the values and value sets
 * registered with it, and creates components from their specs once every required value is there.
 */
public final class ComponentContainer implements ComponentLookup {
    private final Map<Class<?>, Object> values = new HashMap<>();
    private final Map<Class<?>, Set<Object>> sets = new HashMap<>();

    public <T> ComponentContainer add(Class<T> type, T value) {
        values.put(type, value);
        return this;
    }

    public <T> ComponentContainer addToSet(Class<T> type, T value) {
        sets.computeIfAbsent(type, key -> new LinkedHashSet<>()).add(value);
        return this;
    }

    public <T> T create(ComponentSpec<T> spec) {
        for (ComponentDependency dependency : spec.dependencies) {
            if (!dependency.isSet && !values.containsKey(dependency.type)) {
                throw new IllegalStateException(spec.type.getName() + " needs a " + dependency.type.getName());
            }
        }
        return spec.factory.create(this);
    }

    @Override
    public <T> T get(Class<T> type) {
        return type.cast(values.get(type));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Set<T> getSet(Class<T> type) {
        Set<Object> set = sets.get(type);
        return set == null ? new HashSet<>() : new HashSet<>((Set<T>) set);
    }
}
