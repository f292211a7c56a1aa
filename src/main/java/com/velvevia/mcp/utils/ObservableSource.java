package com.velvevia.mcp.utils;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 可观察事件源基类
 *
 * <p>提供观察者模式的基础功能，支持添加、移除和通知观察者。
 * 具体事件类型由子类决定。
 *
 * @param <T> 事件类型，由子类或使用者决定
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ObservableSource<T> {

    /**
     * 观察者接口
     *
     * <p>定义观察者回调方法，接收特定类型的事件通知。
     *
     * @param <T> 事件类型
     */
    public interface IObserver<T> {
        /**
         * 当事件发生时被调用
         *
         * @param event 事件数据
         */
        void onUpdate(@NonNull T event);
    }

    /**
     * 观察者列表
     */
    private final List<IObserver<T>> mObservers = new CopyOnWriteArrayList<>();

    /**
     * 添加观察者
     *
     * @param observer 观察者
     */
    public void addObserver(@NonNull final IObserver<T> observer) {
        // contains uses equals, so an observer already in the list is not added a second time. The
        // check and the add are two separate steps, not one atomic one.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    /**
     * 移除观察者
     *
     * @param observer 观察者
     */
    public void removeObserver(@NonNull final IObserver<T> observer) {
        mObservers.remove(observer);
    }

    /**
     * 通知所有观察者事件发生
     *
     * <p>子类在需要通知观察者时调用此方法。
     * 此方法是同步调用的，调用者应保证在正确的线程中执行。
     *
     * @param event 事件数据
     */
    protected void notifyObservers(@NonNull final T event) {
        // CopyOnWriteArrayList iterates over a snapshot. Observers added or removed during a
        // notification only take effect on the next event. An exception thrown by one observer
        // stops the loop, and the rest are not called.
        for (IObserver<T> observer : mObservers) {
            observer.onUpdate(event);
        }
    }
}
