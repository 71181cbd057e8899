package components;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a component-container library (not served here): describes how to build one
 * component, from the dependencies it needs and a factory.
 */
public final class ComponentSpec<T> {
    final Class<T> type;
    final List<ComponentDependency> dependencies;
    final ComponentFactory<T> factory;

    private ComponentSpec(Builder<T> builder) {
        type = builder.type;
        dependencies = new ArrayList<>(builder.dependencies);
        factory = builder.factory;
    }

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type);
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final List<ComponentDependency> dependencies = new ArrayList<>();
        private ComponentFactory<T> factory;

        private Builder(Class<T> type) {
            this.type = type;
        }

        public Builder<T> add(ComponentDependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        public ComponentSpec<T> build() {
            return new ComponentSpec<>(this);
        }
    }
}
