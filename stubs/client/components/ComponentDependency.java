package components;

/**
 * Stand-in for a component-container library (not served here): one value, or the set of all
 * values, of a type that a component needs.
 */
public final class ComponentDependency {
    final Class<?> type;
    final boolean isSet;

    private ComponentDependency(Class<?> type, boolean isSet) {
        this.type = type;
        this.isSet = isSet;
    }

    public static ComponentDependency required(Class<?> type) {
        return new ComponentDependency(type, false);
    }

    public static ComponentDependency setOf(Class<?> type) {
        return new ComponentDependency(type, true);
    }
}
