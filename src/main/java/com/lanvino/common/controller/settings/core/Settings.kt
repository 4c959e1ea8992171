/*
 * Builds a key-to-type table and a key-to-default table once, at construction, from the XML
 * resource. Every typed read falls back to those defaults. Every write, single or batched, goes
 * through update. update checks each value against the declared type and compares it with the
 * stored value or the default. It writes only the differences in one editor, and after the lock is
 * released it tells each observer about the changed keys that fall in its own key set. get keeps
 * one instance per application context.
 */
package com.lanvino.common.controller.settings.core

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.pushtotalk.PttUnicastIpRange
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.rx.SettingRxObservable
import org.xmlpull.v1.XmlPullParser
import java.util.EnumMap
import java.util.EnumSet
import java.util.WeakHashMap

/**
 * The app's global settings, kept in SharedPreferences. Each key's type (bool, int, string or list)
 * and default come from res/xml/settings_defaults.xml; a list is stored as JSON. Observers are told
 * synchronously, on the writer's thread, and only of real changes.
 */
class Settings(context: Context) : ISettings<ESetting> {

    /**
     * Holding the application context keeps an Activity from being retained; get compares against
     * this same context.
     */
    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Maps each key to its XML tag name. A key that has no entry in the resource makes getValue
     * throw NoSuchElementException on any read or write of that key.
     */
    private val types = EnumMap<ESetting, String>(ESetting::class.java)
    private val defaults = EnumMap<ESetting, Any>(ESetting::class.java)
    private val observers = SyncObservableDelegate<ISettingsObserver>()
    /**
     * Weak keys let an observer's key set go once the observer itself is collected, in step with
     * the weak hold in observers.
     */
    private val observedKeys = WeakHashMap<ISettingsObserver, Set<ESetting>>()
    private val ownerObservers = SyncObservableDelegate<ISettingsOwnerObserver>()

    init {
        val parser = appContext.resources.getXml(R.xml.settings_defaults)
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Depth 1 is the root element, so depth 2 picks only its direct children. Each of
                // those declares one key.
                if (parser.eventType != XmlPullParser.START_TAG || parser.depth != 2) continue
                // valueOf throws IllegalArgumentException for a name that is not an ESetting, and
                // that makes construction fail.
                val key = ESetting.valueOf(parser.getAttributeValue(null, "name"))
                val value = parser.getAttributeValue(null, "value") ?: ""
                types[key] = parser.name
                // Example: <int name="K" value="5"/> stores type "int" and default 5. An int or
                // bool with no value gets "": toInt throws, and toBoolean gives false.
                defaults[key] = when (parser.name) {
                    BOOL -> value.toBoolean()
                    INT -> value.toInt()
                    // An empty list default becomes "[]", so getList parses it as an empty list
                    // rather than failing on "".
                    LIST -> value.ifEmpty { "[]" }
                    else -> value
                }
            }
        } finally {
            // Closing in finally releases the resource parser even when a bad entry throws.
            parser.close()
        }
    }

    /**
     * Built on first read, so unused observables never subscribe to settings.
     */
    val pttChannelsObservable by lazy { listObservable(ESetting.PttChannels, String::class.java) }
    val pttPinnedChannelsObservable by lazy { listObservable(ESetting.PttPinnedChannels, String::class.java) }
    val pttDisabledChannelsObservable by lazy { listObservable(ESetting.PttDisabledChannels, String::class.java) }
    val pttUnicastIpRangesObservable by lazy { listObservable(ESetting.PttUnicastIpRanges, PttUnicastIpRange::class.java) }

    /** Whose settings these are (the provisioned user), or null. */
    var owner: String?
        get() = prefs.getString(OWNER_KEY, null)
        set(value) {
            synchronized(this) {
                // The check and the write share the lock, so of two setters racing with the same
                // value only one writes. The notification is outside the lock, so observers can
                // use this object freely.
                if (value == owner) return
                prefs.edit().putString(OWNER_KEY, value).apply()
            }
            ownerObservers.notifyObservers { it.onOwnerChanged() }
        }

    /**
     * The cast fails with ClassCastException if the key was declared with another type in the XML.
     */
    override fun getBool(key: ESetting): Boolean = prefs.getBoolean(key.name, defaults.getValue(key) as Boolean)

    override fun getStr(key: ESetting): String = prefs.getString(key.name, defaults.getValue(key) as String) ?: ""

    override fun getInt(key: ESetting): Int = prefs.getInt(key.name, defaults.getValue(key) as Int)

    /**
     * The item type is built at run time with TypeToken.getParameterized, so Gson creates an
     * ArrayList of itemClass objects. The default "[]" gives an empty list.
     */
    override fun <T> getList(key: ESetting, itemClass: Class<T>): MutableList<T> =
        gson.fromJson(getStr(key), TypeToken.getParameterized(ArrayList::class.java, itemClass).type)

    override operator fun set(key: ESetting, value: Any) = update(mapOf(key to value))

    fun startTransaction() = Transaction()

    /** Gathers values; [commitUpdates] writes them and tells each observer once of all changed keys. */
    inner class Transaction {
        // Keeps the order in which keys were first set; setting a key again replaces its value.
        private val values = LinkedHashMap<ESetting, Any>()

        operator fun set(key: ESetting, value: Any) {
            values[key] = value
        }

        // values is not cleared, so committing again sends the same values, and update then finds
        // them unchanged and skips them.
        fun commitUpdates() = update(values)
    }

    /** Only changes of [keys] reach [observer]; it is held weakly. */
    fun attachWeakObserver(observer: ISettingsObserver, keys: Set<ESetting>) {
        // The key set is stored before attaching, so the very first notification already finds it.
        synchronized(observedKeys) { observedKeys[observer] = keys }
        observers.attachWeakObserver(observer)
    }

    fun detachObserver(observer: ISettingsObserver) {
        observers.detachObserver(observer)
        synchronized(observedKeys) { observedKeys.remove(observer) }
    }

    fun attachWeakOwnerObserver(observer: ISettingsOwnerObserver) = ownerObservers.attachWeakObserver(observer)

    fun detachOwnerObserver(observer: ISettingsOwnerObserver) = ownerObservers.detachObserver(observer)

    private fun <T> listObservable(key: ESetting, itemClass: Class<T>) =
        SettingRxObservable<List<T>>(this, key) { getList(it, itemClass) }

    private fun update(values: Map<ESetting, Any>) {
        val changed = EnumSet.noneOf(ESetting::class.java)
        synchronized(this) {
            val stored = prefs.all
            val editor = prefs.edit()
            for ((key, value) in values) {
                // The casts enforce the type declared in the XML. A mismatch throws before
                // editor.apply, so none of the batch is written.
                val raw: Any = when (types.getValue(key)) {
                    BOOL -> value as Boolean
                    INT -> value as Int
                    // Lists are compared as JSON text, so a list whose elements serialize the same
                    // as the stored one is not a change.
                    LIST -> gson.toJson(value)
                    else -> value as String
                }
                // An unset key is compared with its default. Example: a bool with default false
                // that has never been stored, set to false, is skipped and not written.
                if (raw == (stored[key.name] ?: defaults.getValue(key))) continue
                changed.add(key)
                when (raw) {
                    is Boolean -> editor.putBoolean(key.name, raw)
                    is Int -> editor.putInt(key.name, raw)
                    else -> editor.putString(key.name, raw as String)
                }
            }
            // One apply for the whole batch, so the batch reaches preferences together.
            editor.apply()
        }
        // Observers run only after the lock is released, and only if something changed.
        if (changed.isEmpty()) return
        observers.notifyObservers { observer ->
            val keys = synchronized(observedKeys) { observedKeys[observer] }.orEmpty().intersect(changed)
            if (keys.isNotEmpty()) observer.onSettingsChanged(keys)
        }
    }

    companion object {
        private const val PREFS_NAME = "settings"
        /**
         * A Kotlin enum constant name cannot start with a dot, so this key never clashes with a
         * setting key.
         */
        private const val OWNER_KEY = ".owner"
        private const val BOOL = "bool"
        private const val INT = "int"
        private const val LIST = "list"

        /**
         * Volatile makes a write made inside the lock visible to other threads.
         */
        @Volatile
        private var instance: Settings? = null

        /** The application's settings. */
        @JvmStatic
        fun get(context: Context): Settings = synchronized(this) {
            // A call with a different application context builds and keeps a new instance.
            instance?.takeIf { it.appContext === context.applicationContext }
                ?: Settings(context).also { instance = it }
        }
    }
}
