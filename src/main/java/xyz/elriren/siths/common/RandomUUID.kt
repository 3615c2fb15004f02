/*
 * Gives a new random UUID as its standard hyphenated string.
 */
package xyz.elriren.siths.common

import java.util.UUID

public fun randomUUID(): String = UUID.randomUUID().toString()
