package com.lanvino.common.controller.bw

/**
 * BroadWorks service management through the BroadWorks Xsi server. That server can't be reached from this
 * build, so the controller offers no service yet; the call log only hands it to [BwCallLogDao][com.lanvino.common.controller.calllog.db.BwCallLogDao].
 */
class BWServiceMgtController
