/*
 * Throwable subclass that only carries a message and adds no fields or behaviour.
 */
package com.beldalio.cardverifyui.browser

internal class InvalidResultException(message: String) : Throwable(message)
