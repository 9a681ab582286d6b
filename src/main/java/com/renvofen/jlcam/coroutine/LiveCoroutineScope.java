/*
 * Gives a lifecycle owner a coroutine scope on the main dispatcher whose supervisor job is
 * cancelled when the owner reaches ON_DESTROY. getScope builds a new scope object on each call,
 * but every one shares the single job and error handler, so cancelling the job in onRelease stops
 * every coroutine started through this class. Subclasses launch directly on it, because
 * getCoroutineContext delegates to getScope.
 */
package com.renvofen.jlcam.coroutine;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import unnamed.MLog;

/**
 * A main-thread scope tied to a lifecycle owner: its job ends when the owner is destroyed.
 * A failed coroutine goes to errorHandler and leaves the other coroutines running.
 */
public class LiveCoroutineScope implements CoroutineScope {

    /**
     * Once this job is cancelled, a coroutine launched here afterwards is cancelled at once.
     */
    protected final Job job = SupervisorKt.SupervisorJob(null);

    protected final CoroutineExceptionHandler errorHandler = new ErrorHandler();

    public LiveCoroutineScope(LifecycleOwner owner) {
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.getLifecycle().removeObserver(this);
                    onRelease();
                }
            }
        });
    }

    public CoroutineScope getScope() {
        return CoroutineScopeKt.CoroutineScope(Dispatchers.getMain().plus(job).plus(errorHandler));
    }

    @NonNull
    @Override
    public CoroutineContext getCoroutineContext() {
        return getScope().getCoroutineContext();
    }

    public void onRelease() {
        job.cancel(null);
    }

    private static final class ErrorHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
        ErrorHandler() {
            super(CoroutineExceptionHandler.Key);
        }

        @Override
        public void handleException(@NonNull CoroutineContext context, @NonNull Throwable exception) {
            // Only logs the failure; it is neither rethrown nor shown to the user.
            MLog.d("LiveCoroutineScope:" + exception);
        }
    }
}
