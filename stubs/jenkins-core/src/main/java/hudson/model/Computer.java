// Stands in for Jenkins core (not served here): the thread pool that plugins run background work on.
package hudson.model;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Computer {

    public static final ExecutorService threadPoolForRemoting = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
}
