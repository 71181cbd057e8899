package components;

import javax.inject.Provider;

/**
 * Stand-in for a component-container library (not served here): asks its provider once, on first
 * use, and keeps the value.
 */
public final class LazyValue<T> implements Provider<T> {
    private Provider<T> provider;
    private volatile T value;

    public LazyValue(Provider<T> provider) {
        this.provider = provider;
    }

    @Override
    public T get() {
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    value = provider.get();
                    provider = null;
                }
            }
        }
        return value;
    }
}
