package com.example.kickscope_smartphone.home

data class Channel(val name: String, val type: String, val url: String) {
    fun isPay() = type == "pay"
    fun isFree() = type == "free"
}
