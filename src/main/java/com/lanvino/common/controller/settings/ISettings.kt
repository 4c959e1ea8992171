package com.lanvino.common.controller.settings

/** A settings store that can also be written; a value is a String, Boolean, Int or List. */
interface ISettings<K> : ISettingsReader<K> {
    operator fun set(key: K, value: Any)
    fun <T> getList(key: K, itemClass: Class<T>): MutableList<T>
}
