package com.beldalio.cardverifyui.browser

internal class InvalidResultException(message: String) : Throwable(message)
