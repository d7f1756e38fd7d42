// Stand-in for the repackaged Gson that the SDK names com.qg.gson: hands on to com.google.gson.
package com.qg.gson

import java.lang.reflect.Type

class Gson {
    private val gson = com.google.gson.Gson()

    fun <T> fromJson(json: String, typeOfT: Type): T = gson.fromJson(json, typeOfT)
}
