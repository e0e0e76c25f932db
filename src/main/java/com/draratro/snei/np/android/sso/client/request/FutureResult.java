/*
 * Adapts a java.util.concurrent Future, as produced by RequestExecutor, to the
 * AccountManagerFuture interface. Both getResult overloads wait in awaitResult, which refuses
 * main-thread waits until allowBlocking is called. awaitResult also converts the Future's
 * exceptions into the checked types AccountManagerFuture declares. cancel, isCancelled and isDone
 * go straight to the wrapped Future.
 */
package com.draratro.snei.np.android.sso.client.request;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future Result class for supporting AccountManagerFuture
 *
 * @param <V> the result type of method
 */
public class FutureResult<V> implements AccountManagerFuture<V> {
    /**
     * Set only by allowBlocking, which SsoRequest calls when its success or failure hook begins.
     * It is never reset to false.
     */
    private boolean blockingAllowed = false;
    private final Future<V> future;

    public FutureResult(Future<V> future) {
        this.future = future;
    }

    /**
     * Waits on the wrapped future and turns failures into the exceptions AccountManagerFuture
     * declares. After waiting, the future is always cancelled, which has no effect once it has
     * completed.
     */
    private V awaitResult(Long timeout, TimeUnit unit) throws AuthenticatorException, OperationCanceledException, IOException {
        // Until allowBlocking is called, waiting on the main thread is refused with
        // OperationCanceledException, before the try, so the pending request is not cancelled.
        if (!blockingAllowed) {
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                throw new OperationCanceledException("calling this from your main thread can lead to blocking");
            }
        }
        try {
            // A null timeout selects the untimed get, which waits as long as the task takes.
            return (timeout != null)
                   ? this.future.get(timeout, unit)
                   : this.future.get();
        } catch (CancellationException e) {
            throw new OperationCanceledException();
        } catch (TimeoutException e) {
        } catch (InterruptedException e) {
        } catch (IllegalStateException e) {
        } catch (ExecutionException e) {
            // The cause is the exception thrown inside Task.call, including one rethrown after
            // onFailure returned null.
            Throwable cause = e.getCause();
            if (cause instanceof CancellationException) {
                throw new OperationCanceledException();
            } else if (cause instanceof IOException) {
                throw (IOException)cause;
            } else if (cause instanceof UnsupportedOperationException) {
                // UnsupportedOperationException, which throwError raises for
                // ERROR_CODE_UNSUPPORTED_OPERATION, is reported as AuthenticatorException.
                throw new AuthenticatorException(cause);
            } else if (cause instanceof AuthenticatorException) {
                throw (AuthenticatorException)cause;
            } else if (cause instanceof Error) {
                throw (Error)cause;
            } else if (cause instanceof OperationCanceledException) {
                throw (OperationCanceledException)cause;
            } else if (cause instanceof IllegalArgumentException) {
                // For example, ERROR_CODE_BAD_ARGUMENTS in a result bundle becomes
                // IllegalArgumentException in SsoRequest.throwError, and reaches the caller here
                // as OperationCanceledException.
                throw new OperationCanceledException(cause);
            } else if (cause instanceof IllegalStateException) {
                throw new OperationCanceledException(cause);
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            // Any cause not matched above, such as a checked exception outside this list, is
            // wrapped in IllegalStateException.
            throw new IllegalStateException(cause);
        } finally {
            // After a timeout, this interrupts the request if it is still running on the executor
            // thread.
            cancel(true);
        }
        // Reached after a timeout or an interrupt.
        throw new OperationCanceledException();
    }

    public void allowBlocking() {
        this.blockingAllowed = true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return this.future.cancel(mayInterruptIfRunning);
    }

    @Override
    public V getResult() throws AuthenticatorException, OperationCanceledException, IOException {
        return awaitResult(null, null);
    }

    @Override
    public boolean isCancelled() {
        return this.future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return this.future.isDone();
    }

    @Override
    public V getResult(long timeout, TimeUnit unit) throws AuthenticatorException, OperationCanceledException, IOException {
        return awaitResult(timeout, unit);
    }
}
