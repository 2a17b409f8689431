/*
 * Carries events across the app: post hands any object to one serialized PublishSubject, and
 * toObservable filters it by type, so subscribers only see events posted after they subscribe.
 */
package com.zallelin.test2025.Util;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/** Process-wide event bus: posted objects reach every subscriber of their type. */
public final class RxBus {
    private static final RxBus INSTANCE = new RxBus();
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    private RxBus() {}

    public static RxBus getInstance() { return INSTANCE; }

    public void post(Object event) { bus.onNext(event); }

    public <T> Observable<T> toObservable(Class<T> type) { return bus.ofType(type); }
}
