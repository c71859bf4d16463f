/*
 * Returns the reflected KType for String whenever this zero-argument function is invoked.
 */
package com.seltevik.hublink

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionWithPromiseStringType6 : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
