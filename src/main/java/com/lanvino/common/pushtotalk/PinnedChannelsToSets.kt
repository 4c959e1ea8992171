/*
 * Turns a pair of string lists into a pair of sets, dropping duplicates within each list and
 * keeping first and second in place.
 */
package com.lanvino.common.pushtotalk

import io.reactivex.functions.Function

import kotlin.Pair

object PinnedChannelsToSets : Function<Pair<List<String>, List<String>>, Pair<Set<String>, Set<String>>> {
    override fun apply(pinnedAndProvisioned: Pair<List<String>, List<String>>) =
            Pair(pinnedAndProvisioned.first.toSet(), pinnedAndProvisioned.second.toSet())
}
