/*
 * Tests ComponentLifecycle, a static registry of lifecycle state kept per component id.
 * publishComponentState and publishComponentStep move an id from none through creating, create
 * steps, created, destroying, destroy steps and destroyed. Out-of-order calls throw
 * IllegalStateException, and wrong kinds or numbers throw IllegalArgumentException. track and
 * trackInBackground stream an id's states, getLastState reads the latest, and clear drops an id
 * and completes its observers. Because the registry is static and every test uses the same id,
 * tearDown's clearAll is what separates the tests.
 */
package com.lanvino.common.modules.framework

import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_CREATED
import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_CREATE_STEP
import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_CREATING
import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_DESTROYED
import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_DESTROYING
import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_DESTROY_STEP
import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_NONE

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

import java.util.concurrent.TimeUnit

class ComponentLifecycleTest {

    private val id = 42

    @After
    fun tearDown() = ComponentLifecycle.clearAll()

    /**
     * Passes only if the block throws exactly the expected class, since subclasses fail the
     * equality. A failed assertion inside the catch is an Error rather than an Exception, so it
     * propagates.
     */
    private fun refuses(expected: Class<out Exception>, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            assertEquals(expected, e.javaClass)
            return
        }
        throw AssertionError("expected ${expected.simpleName}")
    }

    @Test
    fun fullLifecycleIsObservedInOrder() {
        // The replay is connected before anything is published, so every state is kept whichever
        // thread delivers it. The first value is none, the state before any publish.
        val seen = ComponentLifecycle.trackInBackground(id).map { it.toString() }.replay()
        seen.connect()

        ComponentLifecycle.publishComponentState(id, STATE_CREATING)
        ComponentLifecycle.publishComponentStep(id, STATE_CREATE_STEP, 1, 3)
        ComponentLifecycle.publishComponentStep(id, STATE_CREATE_STEP, 3, 3)
        ComponentLifecycle.publishComponentState(id, STATE_CREATED)
        ComponentLifecycle.publishComponentState(id, STATE_DESTROYING)
        ComponentLifecycle.publishComponentStep(id, STATE_DESTROY_STEP, 1, 1)
        ComponentLifecycle.publishComponentState(id, STATE_DESTROYED)
        assertEquals(STATE_DESTROYED, ComponentLifecycle.getLastState(id))

        // Waits up to 5 seconds for all eight strings. Steps add ", step n/total" after the state
        // name.
        assertEquals(listOf("'42' Lifecycle: none", "'42' Lifecycle: creating",
                "'42' Lifecycle: create_step, step 1/3", "'42' Lifecycle: create_step, step 3/3",
                "'42' Lifecycle: created", "'42' Lifecycle: destroying",
                "'42' Lifecycle: destroy_step, step 1/1", "'42' Lifecycle: destroyed"),
                seen.take(8).toList().timeout(5, TimeUnit.SECONDS).blockingGet())
    }

    @Test
    fun refusedTransitions() {
        // skipping CREATING, a state after DESTROYED, a step as a state, a state as a step
        refuses(IllegalStateException::class.java) { ComponentLifecycle.publishComponentState(id, STATE_CREATED) }
        // A step constant passed as a state is an argument error, not an order error.
        refuses(IllegalArgumentException::class.java) { ComponentLifecycle.publishComponentState(id, STATE_CREATE_STEP) }
        refuses(IllegalArgumentException::class.java) { ComponentLifecycle.publishComponentStep(id, STATE_CREATING, 1, 2) }
        // An unknown state number such as 99 is rejected as an argument.
        refuses(IllegalArgumentException::class.java) { ComponentLifecycle.publishComponentState(id, 99) }

        ComponentLifecycle.publishComponentState(id, STATE_CREATING)
        // A destroy step while the id is still creating is an order error.
        refuses(IllegalStateException::class.java) { ComponentLifecycle.publishComponentStep(id, STATE_DESTROY_STEP, 1, 2) }
        ComponentLifecycle.publishComponentState(id, STATE_CREATED)
        ComponentLifecycle.publishComponentState(id, STATE_DESTROYING)
        ComponentLifecycle.publishComponentState(id, STATE_DESTROYED)
        // Nothing may follow destroyed.
        refuses(IllegalStateException::class.java) { ComponentLifecycle.publishComponentState(id, STATE_CREATING) }
    }

    @Test
    fun stepsNeedAPublishedComponentRisingStepsAndAFixedTotal() {
        // A step for an id with no published state is an order error.
        refuses(IllegalStateException::class.java) { ComponentLifecycle.publishComponentStep(id, STATE_CREATE_STEP, 1, 2) }

        ComponentLifecycle.publishComponentState(id, STATE_CREATING)
        // Step 0 is below the first step, and step 3 is above a total of 2.
        refuses(IllegalArgumentException::class.java) { ComponentLifecycle.publishComponentStep(id, STATE_CREATE_STEP, 0, 2) }
        refuses(IllegalArgumentException::class.java) { ComponentLifecycle.publishComponentStep(id, STATE_CREATE_STEP, 3, 2) }
        // Steps may start above 1 and need not be consecutive.
        ComponentLifecycle.publishComponentStep(id, STATE_CREATE_STEP, 2, 5)
        // Repeating step 2 is refused, because steps must rise.
        refuses(IllegalArgumentException::class.java) { ComponentLifecycle.publishComponentStep(id, STATE_CREATE_STEP, 2, 5) }
        // The total is fixed at 5 by the first step, so a total of 6 is refused.
        refuses(IllegalArgumentException::class.java) { ComponentLifecycle.publishComponentStep(id, STATE_CREATE_STEP, 3, 6) }
        // Jumping from step 2 straight to 5 of 5 is accepted.
        ComponentLifecycle.publishComponentStep(id, STATE_CREATE_STEP, 5, 5)
        assertEquals(STATE_CREATE_STEP, ComponentLifecycle.getLastState(id))
    }

    @Test
    fun clearCompletesObserversAndStartsOver() {
        ComponentLifecycle.publishComponentState(id, STATE_CREATING)
        val observer = ComponentLifecycle.track(id).test()

        // clear returns true because the id was registered, and completes the observer.
        assertTrue(ComponentLifecycle.clear(id))
        observer.assertComplete()
        // A second clear finds nothing and returns false.
        assertFalse(ComponentLifecycle.clear(id))
        assertEquals(STATE_NONE, ComponentLifecycle.getLastState(id))
        // The stream track returns after the clear has no observers, so the old subscriber does
        // not carry over.
        assertFalse(ComponentLifecycle.track(id).hasObservers())
        // After clear the id starts over, so creating is accepted again.
        ComponentLifecycle.publishComponentState(id, STATE_CREATING)
    }
}
