package components;

import java.util.Set;

/**
 * Stand-in for a component-container library (not served here): what a factory reads its
 * dependencies from.
 */
public interface ComponentLookup {
    <T> T get(Class<T> type);

    <T> Set<T> getSet(Class<T> type);
}
