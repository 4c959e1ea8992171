package com.lanvino.common.controller.accounts.core.registration

/** Why a registration action runs: its origin is logged with each step. */
class RegistrationRequestContext(val origin: IOrigin) {

    interface IOrigin {
        val name: String
    }

    class Origin(override val name: String) : IOrigin
}
