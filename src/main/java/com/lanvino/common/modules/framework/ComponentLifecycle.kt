package com.lanvino.common.modules.framework

import android.support.annotation.IntRange

import com.lanvino.common.util.Preconditions
import com.lanvino.common.util.reactive.CustomSchedulers

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

import java.util.LinkedHashMap

/**
 * UI components <u>should normally reflect the state of their controllers/presenters</u>. <br></br>
 * Well, they should at least expose a consistent and predictable set of properties/methods.
 *
 *
 * This class keeps tracks of the *normal* GUI components lifecycle.
 */
object ComponentLifecycle {

    /*
     * NOTE:
     * In order to use this feature, a UI component *must* have:
     *   1. A controller or tied presenter (UI should avoid logic which is not related to just the view)
     *   2. An int ID unique across all app GUI components
     */

    const val STATE_NONE = 0
    // While a component can exist for some time in the "none" state (or possibly for its whole life span),
    // a component should normally transition after a reasonably short period of time to the "creating" state.

    const val STATE_CREATING = 1
    // A creating component might spend a long/variable period of time doing stuff
    // (like a scanning activity, or downloading images)

    const val STATE_CREATE_STEP = 2
    // See docs for "STATE_CREATING"

    const val STATE_CREATED = 3
    // Great! The component is now fully "up-to-date"/"initialized".

    const val STATE_DESTROYING = 4
    const val STATE_DESTROY_STEP = 5
    // See docs for "STATE_CREATING"

    const val STATE_DESTROYED = 6

    private var TAG = ComponentLifecycle::class.java.simpleName
    private val NORMAL_STATES = arrayOf(STATE_NONE, STATE_CREATING, STATE_CREATED, STATE_DESTROYING, STATE_DESTROYED)
    private val STEP_STATES = arrayOf(STATE_CREATE_STEP, STATE_DESTROY_STEP)
    /**
     * Allowed next states per current state. Only step states may follow themselves; DESTROYED
     * maps to an empty array, so any publish after it fails the transition check.
     */
    private val TRANSITIONS = mapOf(
            STATE_NONE to arrayOf(STATE_CREATING),
            STATE_CREATING to arrayOf(STATE_CREATE_STEP, STATE_CREATED),
            STATE_CREATE_STEP to arrayOf(STATE_CREATE_STEP, STATE_CREATED),
            STATE_CREATED to arrayOf(STATE_DESTROYING),
            STATE_DESTROYING to arrayOf(STATE_DESTROY_STEP, STATE_DESTROYED),
            STATE_DESTROY_STEP to arrayOf(STATE_DESTROY_STEP, STATE_DESTROYED),
            STATE_DESTROYED to arrayOf<Int>() // No more states allowed
    )

    // IMPL /////////////////////////////////////////////
    private val componentStateMap = LinkedHashMap<Int, Subject<LifecycleStateEvent>>()

    /**
     * Unknown IDs either throw or get a new subject seeded with a NONE event, so every registered
     * subject always holds a current value. The subject is serialized so onNext calls from
     * different threads don't overlap.
     */
    @Synchronized
    private fun findSubject(component: Int, throwIfNotFound: Boolean): Subject<LifecycleStateEvent> {
        var stateSubject: Subject<LifecycleStateEvent>? = componentStateMap[component]
        if (stateSubject == null) {
            if (throwIfNotFound) {
                throw IllegalStateException("Could not find component with ID '$component'. " +
                        "Make sure you published at least one state first")
            } else {
                stateSubject = BehaviorSubject.createDefault(synthetic(component, STATE_NONE)).toSerialized()
                componentStateMap.put(component, stateSubject)
            }
        }
        return stateSubject
    }

    @Synchronized
    fun publishComponentState(component: Int, state: Int) {
        // The message is built before the check runs, so an int outside the seven states ends in
        // IllegalArgumentException from stateName instead.
        Preconditions.checkArgument(state in NORMAL_STATES, "State '${stateName(state)}' is not valid. Check possible " +
                "states in $TAG, or use 'publish component step' function for incremental steps")

        val stateSubject = findSubject(component, false)
        // blockingFirst returns at once here: a BehaviorSubject replays its latest value to each
        // new subscriber, and this one was seeded on creation.
        val lastState = stateSubject.blockingFirst().state
        Preconditions.checkState(state in TRANSITIONS[lastState]!!, "Component '$component' cannot " +
                "transition from state '${stateName(lastState)}' to '${stateName(state)}'")

        stateSubject.onNext(synthetic(component, state))
    }

    ///////////////////////////////////////////////////////////////////////////
    // IMPL - STEPS
    ///////////////////////////////////////////////////////////////////////////

    @Synchronized
    fun publishComponentStep(component: Int, state: Int,
                             @IntRange(from = 1) step: Int, @IntRange(from = 1) totalSteps: Int) {

        Preconditions.checkArgument(state in STEP_STATES, "Step '${stateName(state)}' is not valid. Check possible " +
                "step states in $TAG, or use 'publish component state' function for normal states")

        // NOTE: All components must publish their initial/final state *before* starting to publish steps
        val stateSubject = findSubject(component, true)
        val currentState = stateSubject.blockingFirst()
        val oldState = currentState.state

        // A step may follow only its matching in-progress state or itself: CREATE_STEP after
        // CREATING or CREATE_STEP, DESTROY_STEP after DESTROYING or DESTROY_STEP.
        Preconditions.checkState(state in TRANSITIONS[oldState]!!, "Component '$component' cannot " +
                "transition from state '${stateName(oldState)}' to '${stateName(state)}'")

        // @IntRange is only a lint hint, so the ranges are enforced here at runtime; step 3 of 5
        // passes, step 6 of 5 or step 0 fails.
        Preconditions.checkArgument(totalSteps > 0, "'Total steps' must be a positive integer'")
        Preconditions.checkArgument(step > 0, "'Step' must be a positive integer")
        Preconditions.checkArgument(step <= totalSteps, "'Step' must be less than or equal to 'total steps'")

        // Special case: lifecycle steps (unlike states) may repeat
        if (oldState in STEP_STATES) {
            // The cast holds because step states are only published as LifecycleStepEvent. Steps
            // must rise with a fixed total but may skip: after 2/5, 3/5 or 5/5 pass; 2/5 and 3/6
            // fail.
            val oldStep = (currentState as LifecycleStepEvent).step
            val oldTotalSteps = currentState.totalSteps

            Preconditions.checkArgument(oldStep < step, "Step '$step' is not valid after step '$oldStep'")
            Preconditions.checkArgument(totalSteps == oldTotalSteps, "'Total steps' should not change between states")
        }

        stateSubject.onNext(LifecycleStepEvent(component, state, step, totalSteps))
    }

    open class LifecycleStateEvent(open val component: Int, open val state: Int) {

        override fun toString() = "'$component' Lifecycle: ${stateName(state).toLowerCase()}"
    }

    class LifecycleStepEvent(
            override val component: Int,
            override val state: Int,
            @IntRange(from = 1) val step: Int,
            @IntRange(from = 1) val totalSteps: Int
    ) : LifecycleStateEvent(component, state) {

        override fun toString() =
                "'${component}' Lifecycle: ${stateName(state).toLowerCase()}, "+
                "step $step/$totalSteps"

    }

    ///////////////////////////////////////////////////////////////////////////
    // OBSERVING LIFECYCLES
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Good for background processing; this will create a Rx Subject internally.
     * Will observe the "lifecycle events subject" on a seprate thread
     * (uses [CustomSchedulers.lifecycles])
     *
     * @param component any valid component ID
     */
    @Synchronized
    fun trackInBackground(component: Int): Observable<LifecycleStateEvent> {
        // New subscribers first receive the current state, then later ones, all delivered on the
        // lifecycles scheduler.
        return findSubject(component, false).observeOn(CustomSchedulers.lifecycles())
    }

    /**
     * Good for quick/sync work; for example, when you want to simply apply a visual change when the state changes.
     * Gives you access to BLOCKING methods from LifecycleEvent Subjects (for sync lifecycle check), right from the UI thread.
     *
     * WARNING: never rely on this latest value (<u>always use an Rx Observable</u>);
     * since its publishing thread could subsequently advance synchronously through other states
     *
     * @param component any valid component ID
     */
    @Synchronized
    fun track(component: Int): Subject<LifecycleStateEvent> {
        return findSubject(component, false)
    }

    /** @param component any valid component ID */
    @Synchronized
    fun getLastState(component: Int): Int {
        // blockingFirst() does not wait: subscribing to the BehaviorSubject yields its current
        // value immediately, and the subscription ends with it. Unknown IDs are registered and
        // report NONE.
        return track(component).blockingFirst().state
    }

    /**
     * @param component ID of any previously published component
     */
    @Synchronized
    fun clear(component: Int): Boolean {
        // Completing the subject ends every subscriber's stream; the next publish or track for
        // this ID starts fresh at NONE. Returns false for an unregistered ID.
        val subject = componentStateMap.remove(component)
        subject?.onComplete()
        return subject != null
    }

    @Synchronized
    fun clearAll() {
        for (subject in componentStateMap.values) {
            subject.onComplete()
        }
        componentStateMap.clear()
    }

    @JvmStatic
    @Synchronized
    fun stateName(state: Int): String {
        return when (state) {

            ComponentLifecycle.STATE_NONE -> "NONE"
            ComponentLifecycle.STATE_CREATING -> "CREATING"
            ComponentLifecycle.STATE_CREATE_STEP -> "CREATE_STEP"
            ComponentLifecycle.STATE_CREATED -> "CREATED"
            ComponentLifecycle.STATE_DESTROYING -> "DESTROYING"
            ComponentLifecycle.STATE_DESTROY_STEP -> "DESTROY_STEP"
            ComponentLifecycle.STATE_DESTROYED -> "DESTROYED"

            else -> throw IllegalArgumentException("Unknown state '$state'")

        }
    }

    /**
     * Plain state event; step events are built only in publishComponentStep.
     */
    private fun synthetic(component: Int, state: Int): LifecycleStateEvent {
        return LifecycleStateEvent(component, state)
    }

}
