/*
 * The user's own status; OwnPresenceManager starts at Available.
 */
package com.lanvino.common.controller.presence.refactoring

enum class EPresenceStatus {
    Available,
    DoNotDisturb
}
