package br.cdn.tv.br.stbnative.utils

/**
 * Posted on the EventBus for every key released in MainActivity.
 */
data class Event(val keyCode: Int)
