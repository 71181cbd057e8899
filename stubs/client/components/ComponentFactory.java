package components;

/**
 * Stand-in for a component-container library (not served here): builds a component from what the
 * container holds.
 */
public interface ComponentFactory<T> {
    T create(ComponentLookup lookup);
}
