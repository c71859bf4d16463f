/*
 * Returns the reflected KType for Promise whenever this zero-argument function object is invoked.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionPromiseType14 : Function0<KType> {
	override fun invoke(): KType = typeOf<Promise>()
}
