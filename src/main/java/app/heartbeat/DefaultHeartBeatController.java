/*
 * Decides which kind of heartbeat, if any, is due for a tag at the current time. The component
 * spec asks the container for a Context and the set of heartbeat consumers. Its factory builds the
 * controller with storage created lazily from that Context. getHeartBeatCode queries the storage
 * twice, once for the tag's own heartbeat and once for the global one, and folds the two answers
 * into one code.
 */
package app.heartbeat;

import android.content.Context;

import components.ComponentDependency;
import components.ComponentLookup;
import components.ComponentSpec;
import components.LazyValue;

import javax.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultHeartBeatController implements HeartBeatInfo {
    private static final ThreadFactory THREAD_FACTORY = runnable -> newHeartBeatThread(runnable);
    private Provider<HeartBeatStorage> infoProvider;
    private final Set<HeartBeatConsumer> components;
    private final Executor executor;

    private DefaultHeartBeatController(Context context, Set<HeartBeatConsumer> set) {
        // Storage is not built until first use; the pool runs at most one worker thread, started
        // on demand and ended after 30 idle seconds, while further tasks wait in the queue.
        this(new LazyValue(() -> createHeartBeatStorage(context)), set,
                new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), THREAD_FACTORY));
    }

    DefaultHeartBeatController(Provider<HeartBeatStorage> infoProvider, Set<HeartBeatConsumer> components, Executor executor) {
        this.infoProvider = infoProvider;
        this.components = components;
        this.executor = executor;
    }

    public static ComponentSpec<HeartBeatInfo> component() {
        return ComponentSpec.builder(HeartBeatInfo.class).add(ComponentDependency.required(Context.class)).add(ComponentDependency.setOf(HeartBeatConsumer.class)).factory(lookup -> create(lookup)).build();
    }

    private static HeartBeatInfo create(ComponentLookup lookup) {
        return new DefaultHeartBeatController(lookup.get(Context.class), lookup.getSet(HeartBeatConsumer.class));
    }

    private static HeartBeatStorage createHeartBeatStorage(Context context) {
        return HeartBeatStorage.getInstance(context);
    }

    private static Thread newHeartBeatThread(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }

    @Override
    public HeartBeatInfo.HeartBeatCode getHeartBeatCode(String heartBeatTag) {
        long currentTimeMillis = System.currentTimeMillis();
        // Both queries run on every call with the same timestamp, so the two answers refer to one
        // moment.
        boolean sdkHeartBeat = this.infoProvider.get().shouldSendSdkHeartBeat(heartBeatTag, currentTimeMillis);
        boolean globalHeartBeat = this.infoProvider.get().shouldSendGlobalHeartBeat(currentTimeMillis);
        // Both due gives COMBINED, only global gives GLOBAL, only the tag gives SDK, and neither
        // gives NONE.
        if (sdkHeartBeat && globalHeartBeat) {
            return HeartBeatInfo.HeartBeatCode.COMBINED;
        }
        if (globalHeartBeat) {
            return HeartBeatInfo.HeartBeatCode.GLOBAL;
        }
        if (sdkHeartBeat) {
            return HeartBeatInfo.HeartBeatCode.SDK;
        }
        return HeartBeatInfo.HeartBeatCode.NONE;
    }
}
