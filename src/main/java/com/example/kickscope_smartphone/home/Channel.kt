/*
 * Describes a channel by name, type and URL, and flags exact "pay" or "free" types.
 */
package com.example.kickscope_smartphone.home

data class Channel(val name: String, val type: String, val url: String) {
    /**
     * Matching is case-sensitive, and any other type leaves both flags false.
     */
    val isPay: Boolean get() = type == "pay"
    val isFree: Boolean get() = type == "free"
}
