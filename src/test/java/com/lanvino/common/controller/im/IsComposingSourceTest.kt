/*
 * Checks that IsComposingSource ends a chat's composing state by itself 20 s after the latest
 * true, and at once on an explicit false. Virtual time comes from a TestScheduler put in place of
 * the computation scheduler, and tearDown restores the defaults.
 */
package com.lanvino.common.controller.im

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler

import org.junit.After
import org.junit.Test

import java.util.concurrent.TimeUnit

class IsComposingSourceTest {

    private val scheduler = TestScheduler()

    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun composingEndsTwentySecondsAfterTheLastUpdate() {
        // Installed before the source exists and before any timer starts, so the timeouts run on
        // the virtual clock.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        val source = IsComposingSource()
        val events = source.observable.test()

        source.setIsComposing(7, true)
        scheduler.advanceTimeBy(15, TimeUnit.SECONDS)
        source.setIsComposing(7, true)
        scheduler.advanceTimeBy(15, TimeUnit.SECONDS)
        events.assertValues(IsComposingSource.Event(7, true), IsComposingSource.Event(7, true))

        // At 30 s only 15 s have passed since the refresh, so nothing has been emitted yet. At 35
        // s the 20 s run out and the false arrives.
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS)
        events.assertValueCount(3)
        events.assertValueAt(2, IsComposingSource.Event(7, false))

        // an explicit false ends it at once, and no timeout follows
        source.setIsComposing(8, true)
        source.setIsComposing(8, false)
        scheduler.advanceTimeBy(1, TimeUnit.MINUTES)
        // Only the true and the false for chat 8 were added, and nothing follows within a minute.
        events.assertValueCount(5)
    }
}
