/*
 * A named key-value configuration source; typed get overloads route through the generic getValue.
 */
package com.telriro.premiumhelper.configuration

internal interface ConfigRepository {
    fun name(): String
    fun asMap(): Map<String, String>
    fun <T> ConfigRepository.getValue(key: String, default: T): T

    fun contains(key: String): Boolean
    fun get(key: String, default: String) = getValue(key, default)
    /**
     * Long and Double overloads call getValue with the default, so T is inferred from it, then
     * convert the result.
     */
    fun get(key: String, default: Long) = getValue(key, default).toLong()
    fun get(key: String, default: Boolean) = getValue(key, default)
    fun get(key: String, default: Double) = getValue(key, default).toDouble()
}
