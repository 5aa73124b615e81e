// Stand-in for FML's ParallelDispatchEvent (not served): a setup event whose enqueued work the launcher runs after posting.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;

public abstract class ParallelDispatchEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        work.add(() -> {
            // If this throws, the future never completes, unlike FML, which fails it.
            runnable.run();
            future.complete(null);
        });
        return future;
    }

    /** Stand-in-internal: runs the enqueued work in order (the launcher calls it after posting the event). */
    public void runEnqueuedWork() {
        work.forEach(Runnable::run);
        work.clear();
    }
}
