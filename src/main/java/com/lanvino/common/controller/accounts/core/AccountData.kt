package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * An account's type and settings, each kept as text. An unset setting reads as "", false or 0.
 * [Accounts] changes it in place, so a registration channel holding it sees the current values.
 */
class AccountData(val type: EAccountType, values: Map<EAccountSetting, Any> = emptyMap()) {

    private val values: MutableMap<EAccountSetting, String> = HashMap(values.mapValues { it.value.toString() })

    @Synchronized
    fun getStr(key: EAccountSetting): String = values[key] ?: ""

    fun getBool(key: EAccountSetting): Boolean = getStr(key).toBoolean()

    fun getInt(key: EAccountSetting): Int = getStr(key).toIntOrNull() ?: 0

    /** Sets each value; returns the keys whose value changed. */
    @Synchronized
    internal fun set(changes: Map<EAccountSetting, Any>): Set<EAccountSetting> {
        val changed = changes.filter { values[it.key] != it.value.toString() }.keys
        changed.forEach { values[it] = changes.getValue(it).toString() }
        return changed
    }

    @Synchronized
    internal fun toMap(): Map<EAccountSetting, String> = HashMap(values)
}
