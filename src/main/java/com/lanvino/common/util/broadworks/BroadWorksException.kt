package com.lanvino.common.util.broadworks

/** BroadWorks can't answer: it is off or has no account. */
class BroadWorksException(message: String) : Exception(message)
