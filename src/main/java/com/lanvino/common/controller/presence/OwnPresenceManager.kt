package com.lanvino.common.controller.presence

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus

/** The user's own presence; incoming calls don't ring on DoNotDisturb. */
class OwnPresenceManager {

    class Presence(val status: EPresenceStatus)

    @Volatile
    var presence = Presence(EPresenceStatus.Available)
}
