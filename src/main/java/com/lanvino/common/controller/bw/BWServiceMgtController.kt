package com.lanvino.common.controller.bw

/**
 * BroadWorks service management. Nothing calls a service of it yet: the call log only hands it to
 * [BwCallLogDao][com.lanvino.common.controller.calllog.db.BwCallLogDao].
 */
class BWServiceMgtController
