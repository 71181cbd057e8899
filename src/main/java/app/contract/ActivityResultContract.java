package app.contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Describes one activity-result exchange: how an input becomes a launch intent, and how the
 * returned code and intent become an output.
 */
public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);

    public static final class ContractResult<T> {
        private final T value;

        public ContractResult(T value) {
            this.value = value;
        }

        public final T getValue() {
            return value;
        }
    }

    /**
     * Returns a result without launching anything, or null when the result
     * has to come from the launched activity.
     */
    public ContractResult<O> getSynchronousResult(Context context, I input) {
        Intrinsics.checkNotNullParameter(context, "context");
        // By default there is no shortcut, so the activity is always launched unless a subclass
        // overrides this.
        return null;
    }
}
