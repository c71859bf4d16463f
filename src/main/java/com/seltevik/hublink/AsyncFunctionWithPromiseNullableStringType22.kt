/*
 * Returns the reflected KType for nullable String, keeping its nullability, whenever this function
 * is invoked.
 */
package com.seltevik.hublink

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionWithPromiseNullableStringType22 : Function0<KType> {
	override fun invoke(): KType = typeOf<String?>()
}
