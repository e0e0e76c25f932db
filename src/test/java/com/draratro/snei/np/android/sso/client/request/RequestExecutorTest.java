/*
 * Drives RequestExecutor with CallbackRequest subclasses whose performRequest answers with a
 * prepared service bundle, and checks what the returned AccountManagerFuture and the callback
 * report. submit builds each request, sends its callback to a dedicated HandlerThread and stores a
 * fresh latch in called. A test therefore submits first and then awaits called before it reads the
 * future. An optional block latch holds performRequest back, so a test can cancel the request
 * while it is still running. tearDown cancels whatever is left and stops the callback thread.
 */
package com.draratro.snei.np.android.sso.client.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.draratro.snei.np.android.sso.client.auth.flow.SessionState;
import com.draratro.snei.np.android.sso.client.auth.flow.session.SsoSession;
import com.draratro.snei.np.android.sso.client.auth.util.BundleUtils;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {
    /**
     * The executor runs against a signed-out session with no further data. Each test method gets
     * its own executor and callback thread, because JUnit creates a new instance for every test
     * method.
     */
    private final RequestExecutor executor = new RequestExecutor(new SsoSession(SessionState.SignedOut, null));
    private final HandlerThread callbackThread = new HandlerThread("callbacks");
    /**
     * Replaced by every submit call; tests await it to know the callback ran before they inspect
     * the future.
     */
    private CountDownLatch called;

    {
        // Started in the instance initializer so that its looper exists before submit builds a
        // Handler on it; HandlerThread.getLooper returns null for a thread that has not been
        // started.
        callbackThread.start();
    }

    @After
    public void tearDown() {
        // Cancelling with interruption releases any request still waiting in performRequest, so no
        // worker outlives the test once the callback thread quits.
        executor.cancelAll(true);
        callbackThread.quit();
    }

    /** A request that answers with the given service result, through checkResult. */
    private AccountManagerFuture<Bundle> submit(final Bundle serviceResult, final CountDownLatch block) {
        // The callback captures the local latch rather than the field, so a later submit that
        // replaces called cannot make an earlier callback count down the wrong latch.
        final CountDownLatch latch = called = new CountDownLatch(1);
        return executor.submit(new CallbackRequest<Bundle>(new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                latch.countDown();
            }
        }, new Handler(callbackThread.getLooper())) {
            @Override
            protected void onPrepare(SsoSession session) {
            }

            @Override
            protected Bundle performRequest(SsoSession session)
                    throws AuthenticatorException, OperationCanceledException, IOException {
                // With a block latch the request waits here until the test releases it; an
                // interrupt from cancelAll(true) turns into OperationCanceledException.
                if (block != null) {
                    try {
                        block.await();
                    } catch (InterruptedException e) {
                        throw new OperationCanceledException(e);
                    }
                }
                try {
                    // checkResult judges the service bundle; its SsoResultException is wrapped in
                    // an IllegalStateException, and processError below turns that cause into an
                    // error bundle.
                    checkResult(serviceResult);
                } catch (com.draratro.snei.np.android.sso.client.auth.SsoResultException e) {
                    throw new IllegalStateException(e);
                }
                return serviceResult;
            }

            @Override
            protected Bundle processResult(SsoSession session, Bundle result) {
                return result;
            }

            // When the error carries a cause, BundleUtils.toErrorBundle builds the future's result
            // from it; an error without a cause yields null.
            @Override
            protected Bundle processError(SsoSession session, Exception error) throws Exception {
                // A failed result without an error code becomes the error bundle.
                return error.getCause() != null ? BundleUtils.toErrorBundle((Exception) error.getCause()) : null;
            }
        });
    }

    /**
     * Builds a service bundle marked as failed. It carries the given error code unless that code
     * is 0, plus an "adh" entry that the no-code test checks is not passed back.
     */
    private static Bundle failed(int errorCode) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        if (errorCode != 0) {
            result.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
        }
        result.putString("adh", "refresh token");
        return result;
    }

    @Test
    public void aSuccessfulRequestCallsBackWithItsResult() throws Exception {
        Bundle ok = new Bundle();
        ok.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        AccountManagerFuture<Bundle> future = submit(ok, null);
        assertTrue(called.await(5, TimeUnit.SECONDS));
        // The same bundle instance comes back, because processResult returns it unchanged.
        assertSame(ok, future.getResult());
        assertTrue(future.isDone());
    }

    @Test
    public void eachErrorCodeEndsInItsException() throws Exception {
        // Pairs each code with the exception class getResult must throw for it, index by index.
        int[] codes = {3, 5, 6, 7, 9};
        Class<?>[] expected = {IOException.class, AuthenticatorException.class, AuthenticatorException.class,
                OperationCanceledException.class, AuthenticatorException.class};
        for (int i = 0; i < codes.length; i++) {
            try {
                AccountManagerFuture<Bundle> future = submit(failed(codes[i]), null);
                assertTrue(called.await(5, TimeUnit.SECONDS));
                future.getResult();
                // fail throws an AssertionError, which the catch of Exception below does not take,
                // so a code that yields a result fails the test instead of being compared.
                fail("code " + codes[i]);
            } catch (Exception e) {
                assertEquals("code " + codes[i], expected[i], e.getClass());
            }
        }
    }

    @Test
    public void aFailedResultWithoutACodeIsReturnedAsAnErrorBundle() throws Exception {
        AccountManagerFuture<Bundle> future = submit(failed(0), null);
        assertTrue(called.await(5, TimeUnit.SECONDS));
        Bundle result = future.getResult();
        // The default of true makes this assertion fail when the key is missing, so the error
        // bundle must carry an explicit false.
        assertFalse(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
        // The refresh token stays inside the client.
        assertFalse(result.containsKey("adh"));
    }

    @Test
    public void aCancelledRequestReportsCancellation() throws Exception {
        CountDownLatch block = new CountDownLatch(1);
        AccountManagerFuture<Bundle> future = submit(failed(3), block);
        // Cancelling before releasing the block means the request cannot complete first; whichever
        // of the interrupt or the release wakes it, the future must already count as cancelled.
        executor.cancelAll(true);
        block.countDown();
        assertTrue(future.isCancelled());
        try {
            future.getResult();
            fail();
        } catch (OperationCanceledException expected) {
        }
    }
}
