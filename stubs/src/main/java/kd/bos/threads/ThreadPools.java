// Stand-in for the platform's thread pools: the task runs at once, on the calling thread (which
// carries the request context), so that its work is done when the caller goes on.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
