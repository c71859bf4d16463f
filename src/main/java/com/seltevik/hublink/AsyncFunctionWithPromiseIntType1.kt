/*
 * Returns the reflected KType for Int whenever this zero-argument function is invoked.
 */
package com.seltevik.hublink

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionWithPromiseIntType1 : Function0<KType> {
	override fun invoke(): KType = typeOf<Int>()
}
