/*
 * Watches package add, replace, change and removal broadcasts to decide when the SSO delegate in
 * use should be invalidated. The delegate list is ordered so that lower indices come before
 * currentIndex. The delegate at currentIndex is rechecked on each event for its own package. Each
 * earlier entry is polled after its package changes, in case it has become usable. Either path
 * ends in Listener.invalidate, guarded by Listener.isValid; start registers the receivers, stop
 * unregisters them, and retries run on the main thread through a Handler.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.common.Logger;

import com.draratro.snei.np.android.sso.client.CapabilityException;
import com.draratro.snei.np.android.sso.client.DelegateException;

import java.util.ArrayList;
import java.util.List;

public final class DelegateMonitor {
    private final static String TAG = "i";

    /**
     * One filter is shared by all receivers and matches these actions for every package, so each
     * PackageReceiver narrows events to its own package name.
     */
    private final static IntentFilter PACKAGE_FILTER;

    static {
        PACKAGE_FILTER = new IntentFilter();
        PACKAGE_FILTER.addAction(Intent.ACTION_PACKAGE_ADDED);
        PACKAGE_FILTER.addAction(Intent.ACTION_PACKAGE_REMOVED);
        PACKAGE_FILTER.addAction(Intent.ACTION_PACKAGE_REPLACED);
        PACKAGE_FILTER.addAction(Intent.ACTION_PACKAGE_CHANGED);

        PACKAGE_FILTER.addDataScheme("package");
    }

    /**
     * Every receiver registered by start, kept so stop can unregister exactly those.
     */
    private final List<PackageReceiver> receivers = new ArrayList<>();

    private final Context context;
    private final int currentIndex;
    private final List<SsoDelegateFactory> delegates;
    private final Listener listener;

    private final Handler handler;

    public DelegateMonitor(Context targetContext, List<SsoDelegateFactory> delegates, int currentIndex, Listener listener) {
        this.context = targetContext;
        // The list is copied so that later changes to the caller's list cannot shift which
        // factories currentIndex and the lower indices refer to.
        this.delegates = new ArrayList<>(delegates);
        this.currentIndex = currentIndex;
        this.listener = listener;

        // Retries are posted to the main looper, so retryCheck runs on the main thread whatever
        // thread scheduled it.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Runs on package events for the current delegate. If that delegate is no longer available, or
     * checking it throws DelegateException or CapabilityException, the current delegate is
     * invalidated.
     */
    private void checkDelegate(final SsoDelegateFactory factory) {
        Logger.infoFormat(TAG, "delegateIdentifier=%s", factory.getTypeName());

        if (!isListenerValid()) {
            Logger.infoFormat(TAG, "The delegate instance is already invalidated. (%s)", factory.getTypeName());
            return;
        }

        try {
            if (!factory.isAvailable(this.context)) {
                invalidateDelegate();
            }
        } catch (DelegateException e) {
            invalidateDelegate();
        } catch (CapabilityException e) {
            invalidateDelegate();
        }
    }

    /**
     * Polls a higher-priority factory with a fixed delay between tries, and the count check allows
     * ten checks. For example, with delay 200, counts 0 through 9 each post a check 200 ms after
     * the previous one, about two seconds in all, and count 10 gives up.
     */
    private void scheduleRetry(final SsoDelegateFactory factory, final long startTime, final int delay, final int count) {
        Logger.infoFormat(TAG, "delegateIdentifier=%s", factory.getTypeName());
        
        if (count >= 10) {
            Logger.debugFormatTagged(TAG, "Timed out. elapsed=%d, delay=%d, count=%d", System.currentTimeMillis() - startTime, delay, count);
            return;
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                retryCheck(factory, startTime, delay, count);
            }
        };
        handler.postDelayed(action, delay);
    }

    /**
     * A higher-priority factory that is now available causes the current delegate to be
     * invalidated. Only a DelegateException with NotActiveAuthenticator schedules another try.
     * Other DelegateExceptions and CapabilityException leave the current delegate in place.
     */
    private void retryCheck(final SsoDelegateFactory factory, final long startTime, final int delay, final int count) {
        Logger.infoFormat(TAG, "elapsed=%d, delay=%d, count=%d", System.currentTimeMillis() - startTime, delay, count);

        // Checked again at each try because another event may have invalidated the delegate while
        // this retry was waiting.
        if (!isListenerValid()) {
            Logger.infoFormat(TAG, "The delegate instance is already invalidated. (curr=%s, target=%s)", currentDelegate().getTypeName(), factory.getTypeName());
            return;
        }

        try {
            if (factory.isAvailable(this.context)) {
                invalidateDelegate();
            } else {
                Logger.infoFormat(TAG, "Keep current delegate. Higher priority SSO type is not available. (curr=%s, target=%s)", currentDelegate().getTypeName(), factory.getTypeName());
            }
        } catch (DelegateException e) {
            if (DelegateException.ErrorCode.NotActiveAuthenticator.equals(e.getErrorCode())) {
                scheduleRetry(factory, startTime, delay, count + 1);
            } else {
                Logger.infoFormat(TAG, "Keep current delegate. Installed APK is certainly malformed. (curr=%s, target=%s)", currentDelegate().getTypeName(), factory.getTypeName());
            }
        } catch (CapabilityException e) {
            Logger.infoFormat(TAG, "Keep current delegate. Installed APK is insufficient capability. (curr=%s, target=%s)", currentDelegate().getTypeName(), factory.getTypeName());
        }
    }

    private SsoDelegateFactory currentDelegate() {
        return this.delegates.get(this.currentIndex);
    }

    private List<SsoDelegateFactory> higherPriorityDelegates() {
        List<SsoDelegateFactory> higherPriorities = new ArrayList<>();

        // With currentIndex 2 this collects entries 0 and 1. With 0 it returns an empty list, and
        // nothing higher is watched.
        for (int i = 0; i < this.currentIndex; i++) {
            higherPriorities.add(this.delegates.get(i));
        }

        return higherPriorities;
    }

    private void monitorCurrent() {
        final SsoDelegateFactory factory = currentDelegate();

        // Only factories with a variant have a package to watch. Others, and an empty package
        // name, get no receiver.
        if (factory.hasVariant()) {
            String packageName = factory.getConfig().getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                PackageReceiver packageReceiver = new PackageReceiver(packageName) {
                    @Override
                    public void onPackageEvent(Context context, Intent intent) {
                        checkDelegate(factory);
                    }
                };
                this.receivers.add(packageReceiver);
                this.context.registerReceiver(packageReceiver, PACKAGE_FILTER);
                Logger.infoFormat(TAG, "Package monitoring started. (%s)", factory.getTypeName());
            }
        }
    }

    private void monitorHigherPriority() {
        for (final SsoDelegateFactory factory : higherPriorityDelegates()) {

            if (factory.hasVariant()) {
                String packageName = factory.getConfig().getPackageName();
                if (!TextUtils.isEmpty(packageName)) {
                    PackageReceiver packageReceiver = new PackageReceiver(packageName) {
                        @Override
                        public void onPackageEvent(Context context, Intent intent) {
                            // A removal cannot make a higher-priority package usable, so only the
                            // other actions start polling.
                            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                                Logger.infoFormat(TAG, "Ignore uninstall action. (%s)", factory.getTypeName());
                                return;
                            }

                            // Each event starts a new polling chain at count 0, so several quick
                            // events can run chains side by side.
                            scheduleRetry(factory, System.currentTimeMillis(), 200, 0);
                        }
                    };
                    this.receivers.add(packageReceiver);
                    this.context.registerReceiver(packageReceiver, PACKAGE_FILTER);
                    Logger.infoFormat(TAG, "Package monitoring started. (%s)", factory.getTypeName());
                }
            }
        }
    }

    private void unregisterReceivers() {
        for (PackageReceiver packageReceiver : this.receivers) {
            // Clearing the list afterwards keeps a second stop from unregistering the same
            // receivers again, which the platform rejects with IllegalArgumentException.
            this.context.unregisterReceiver(packageReceiver);
        }

        this.receivers.clear();
    }

    private boolean isListenerValid() {
        return this.listener.isValid();
    }

    private void invalidateDelegate() {
        Logger.infoFormat(TAG, "Invalidate delegate instance. (%s)", currentDelegate().getTypeName());
        this.listener.invalidate();
    }

    public void start() {
        // Stopping first drops receivers left from an earlier start, so repeated calls do not
        // register duplicates.
        stop();
        monitorCurrent();
        monitorHigherPriority();

        Logger.infoFormat(TAG, "Package monitoring started. (%s)", currentDelegate().getTypeName());
    }

    /**
     * Only unregisters receivers. Retries already posted to the handler still run.
     */
    public void stop() {

        unregisterReceivers();
        Logger.infoFormat(TAG, "Package monitoring stopped. (%s)", currentDelegate().getTypeName());
    }

    private static abstract class PackageReceiver extends PackageFilterReceiver {

        public PackageReceiver(String packageName) {
            super(packageName);
        }
    }

    /**
     * isValid gates every check, and invalidate is the only action the monitor takes on the
     * delegate.
     */
    public static interface Listener {
        boolean isValid();

        void invalidate();
    }
}
