// Stand-in for React Native's bridge types (com.facebook.react.bridge): the real ones wrap native
// maps and arrays. Here WritableNativeMap and WritableNativeArray are plain Java maps and lists;
// numbers are kept as doubles, as JavaScript's numbers are.
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/**
 * React Native's NativeModule also declares initialize() and canOverrideExistingModule(); this
 * stub declares neither, so its modules are only ever told of teardown.
 */
interface NativeModule {
  fun getName(): String

  fun invalidate()

  @Deprecated("React Native deprecated this lifecycle hook.")
  fun onCatalystInstanceDestroy()
}

/** Settles a JavaScript call once, with a value or with an error code. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, throwable: Throwable?)

  fun reject(code: String, message: String?) = reject(code, message, null)

  fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)
}

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface ReadableMapKeySetIterator {
  fun hasNextKey(): Boolean

  fun nextKey(): String
}

interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun isNull(name: String): Boolean

  fun getBoolean(name: String): Boolean

  fun getDouble(name: String): Double

  fun getInt(name: String): Int

  /** Null when the key is absent or null. */
  fun getString(name: String): String?

  fun getArray(name: String): ReadableArray?

  fun getMap(name: String): ReadableMap?

  fun getType(name: String): ReadableType

  fun keySetIterator(): ReadableMapKeySetIterator

  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putNull(key: String)

  fun putBoolean(key: String, value: Boolean)

  fun putDouble(key: String, value: Double)

  fun putInt(key: String, value: Int)

  fun putString(key: String, value: String?)

  fun putArray(key: String, value: ReadableArray?)

  fun putMap(key: String, value: ReadableMap?)

  fun merge(source: ReadableMap)
}

interface ReadableArray {
  fun size(): Int

  fun isNull(index: Int): Boolean

  fun getBoolean(index: Int): Boolean

  fun getDouble(index: Int): Double

  fun getInt(index: Int): Int

  fun getString(index: Int): String?

  fun getArray(index: Int): ReadableArray?

  fun getMap(index: Int): ReadableMap?

  fun getType(index: Int): ReadableType

  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushNull()

  fun pushBoolean(value: Boolean)

  fun pushDouble(value: Double)

  fun pushInt(value: Int)

  fun pushString(value: String?)

  fun pushArray(array: ReadableArray?)

  fun pushMap(map: ReadableMap?)
}

private fun typeOf(value: Any?): ReadableType = when (value) {
  null -> ReadableType.Null
  is Boolean -> ReadableType.Boolean
  is Number -> ReadableType.Number
  is String -> ReadableType.String
  is ReadableMap -> ReadableType.Map
  is ReadableArray -> ReadableType.Array
  else -> throw IllegalArgumentException("Unsupported bridge value ${value::class.java.name}")
}

/** Maps and arrays become HashMap and ArrayList. */
private fun plain(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
}

open class WritableNativeMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  private fun value(name: String): Any? {
    if (!values.containsKey(name)) throw NoSuchElementException("No key $name in map.")
    return values[name]
  }

  override fun hasKey(name: String) = values.containsKey(name)

  /**
   * A key that is absent counts as null here, and getString, getArray and getMap below give null
   * for it. React Native's ReadableNativeMap throws NoSuchKeyException for an absent key in each
   * of these calls.
   */
  override fun isNull(name: String) = values[name] == null

  override fun getBoolean(name: String) = value(name) as Boolean

  override fun getDouble(name: String) = (value(name) as Number).toDouble()

  override fun getInt(name: String) = (value(name) as Number).toInt()

  override fun getString(name: String) = values[name] as String?

  override fun getArray(name: String) = values[name] as ReadableArray?

  override fun getMap(name: String) = values[name] as ReadableMap?

  override fun getType(name: String) = typeOf(value(name))

  override fun keySetIterator(): ReadableMapKeySetIterator = object : ReadableMapKeySetIterator {
    private val keys = values.keys.toList().iterator()

    override fun hasNextKey() = keys.hasNext()

    override fun nextKey() = keys.next()
  }

  override fun toHashMap() = HashMap(values.mapValues { plain(it.value) })

  override fun putNull(key: String) {
    values[key] = null
  }

  override fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  override fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  override fun putInt(key: String, value: Int) {
    values[key] = value.toDouble()
  }

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun putArray(key: String, value: ReadableArray?) {
    values[key] = value
  }

  override fun putMap(key: String, value: ReadableMap?) {
    values[key] = value
  }

  override fun merge(source: ReadableMap) {
    val keys = source.keySetIterator()
    while (keys.hasNextKey()) {
      val key = keys.nextKey()
      values[key] = when (source.getType(key)) {
        ReadableType.Null -> null
        ReadableType.Boolean -> source.getBoolean(key)
        ReadableType.Number -> source.getDouble(key)
        ReadableType.String -> source.getString(key)
        ReadableType.Map -> source.getMap(key)
        ReadableType.Array -> source.getArray(key)
      }
    }
  }

  override fun toString() = toHashMap().toString()
}

open class WritableNativeArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size

  override fun isNull(index: Int) = values[index] == null

  override fun getBoolean(index: Int) = values[index] as Boolean

  override fun getDouble(index: Int) = (values[index] as Number).toDouble()

  override fun getInt(index: Int) = (values[index] as Number).toInt()

  override fun getString(index: Int) = values[index] as String?

  override fun getArray(index: Int) = values[index] as ReadableArray?

  override fun getMap(index: Int) = values[index] as ReadableMap?

  override fun getType(index: Int) = typeOf(values[index])

  override fun toArrayList() = ArrayList(values.map(::plain))

  override fun pushNull() {
    values.add(null)
  }

  override fun pushBoolean(value: Boolean) {
    values.add(value)
  }

  override fun pushDouble(value: Double) {
    values.add(value)
  }

  override fun pushInt(value: Int) {
    values.add(value.toDouble())
  }

  override fun pushString(value: String?) {
    values.add(value)
  }

  override fun pushArray(array: ReadableArray?) {
    values.add(array)
  }

  override fun pushMap(map: ReadableMap?) {
    values.add(map)
  }

  override fun toString() = toArrayList().toString()
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableNativeMap()

  @JvmStatic
  fun createArray(): WritableArray = WritableNativeArray()
}
