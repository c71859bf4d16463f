/*
 * Returns the reflected KType for nullable String, keeping its nullability, when invoked.
 */
package com.seltevik.hublink

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object FunctionNullableStringType4 : Function0<KType> {
	override fun invoke(): KType = typeOf<String?>()
}
