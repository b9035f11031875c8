package com.example.kickscope_smartphone.home

data class Day(val date: String,
               val games: List<Game>, val tomorrow: List<Game>,
               /** sport → count for the day. */
               val sports: List<Pair<String, Int>>)
