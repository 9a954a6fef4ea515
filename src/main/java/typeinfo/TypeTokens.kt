/*
 * Holds one shared Gson TypeToken for Any, captured by an anonymous subclass.
 */
@file:JvmName("TypeTokens")

package typeinfo

import com.google.gson.reflect.TypeToken

val OBJECT_TOKEN = object : TypeToken<Any>() {}
