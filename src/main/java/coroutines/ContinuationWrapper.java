/*
 * Continuation contract: it exposes the coroutine context it runs in and accepts a result through
 * resumeWith.
 */
package coroutines;

public interface ContinuationWrapper {
    CoroutineContext getContext();

    void resumeWith(Object obj);
}
