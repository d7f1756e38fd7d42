// Stand-in for the repackaged Gson's TypeToken (com.qg.gson.reflect): a subclass names the type.
package com.qg.gson.reflect

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class TypeToken<T> protected constructor() {
    /**
     * Without a type argument this throws ClassCastException, unlike Gson, which reports the
     * missing type argument.
     */
    val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
