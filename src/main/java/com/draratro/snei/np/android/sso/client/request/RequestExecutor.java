/*
 * Runs SsoRequests one at a time on a single background thread, all against the same SsoSession.
 * submit wraps each request in a Task, attaches a FutureResult to the request, and tracks the task
 * in a pending map until it finishes; cancelAll cancels every tracked request. A Task calls
 * prepare and execute, then the request's onSuccess or onFailure hook, which can turn an error
 * into a normal result.
 */
package com.draratro.snei.np.android.sso.client.request;

import android.annotation.SuppressLint;

import com.draratro.snei.np.android.sso.client.auth.flow.session.SsoSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Executes requests on a single background thread.
 *
 */
public class RequestExecutor {
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, Task<?>> pending;
    private final ExecutorService executor;
    private final SsoSession session;

    public RequestExecutor(SsoSession session) {
        this.pending = new HashMap<>();
        this.executor = Executors.newSingleThreadExecutor();
        this.session = session;
    }

    public <V> FutureResult<V> submit(SsoRequest<V> request) {
        // Holding the lock here matters because the task's cleanup takes the same lock before
        // either hook runs. That cleanup therefore waits until setFuture and put are done, so the
        // hooks always find a future and remove never runs ahead of put.
        synchronized (this.pending) {
            Task<V> task = new Task<>(request);
            Future<V> future = this.executor.submit(task);
            request.setFuture(new FutureResult<>(future));
            this.pending.put(task.hashCode(), task);
        }
        return request.getFuture();
    }


    public void cancelAll(boolean mayInterruptIfRunning) {
        synchronized (this.pending) {
            for (Map.Entry<Integer, Task<?>> task : this.pending.entrySet()) {
                FutureResult<?> future = task.getValue().getRequest().getFuture();
                if (future != null) future.cancel(mayInterruptIfRunning);
            }
            // Cancelled tasks are forgotten, but the executor keeps running and accepts later
            // submissions.
            this.pending.clear();
        }
    }

    private final class Task<V> implements Callable<V> {
        private final SsoRequest<V> request;

        public Task(SsoRequest<V> request) {
            this.request = request;
        }

        public SsoRequest<V> getRequest() {
            return this.request;
        }

        @Override
        public V call() throws Exception {
            V result = null;
            try {
                request.prepare(session);
                result = request.execute(session);
            } catch (Throwable t) {
                synchronized (pending) {
                    pending.remove(this.hashCode()); // cleanup
                }
                // Only an Exception reaches onFailure. An Error is wrapped in ExecutionException
                // without calling any hook.
                if (t instanceof Exception) {
                    V resultEx = request.onFailure(session, (Exception) t);
                    // A non-null value from onFailure becomes the task's result, and onSuccess is
                    // not called for it. A null value rethrows the original exception.
                    if (resultEx != null) {
                        // evaluate the error as a normal result
                        result = resultEx;
                    } else {
                        throw (Exception) t;
                    }
                } else {
                    throw new ExecutionException(t);
                }
                return result;
            }
            synchronized (pending) {
                pending.remove(this.hashCode()); // cleanup
            }

            result = request.onSuccess(session, result);

            return result;
        }
    }
}
