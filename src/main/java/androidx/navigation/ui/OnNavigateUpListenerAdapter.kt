/*
 * Wraps a Kotlin lambda as an up-navigation listener and exposes the lambda as its function
 * delegate, so equality and hashing follow the wrapped function.
 */
package androidx.navigation.ui

import kotlin.jvm.internal.FunctionAdapter

/**
 * Adapts a Kotlin function to [AppBarConfiguration.OnNavigateUpListener].
 */
class OnNavigateUpListenerAdapter(
    private val function: () -> Boolean
) : AppBarConfiguration.OnNavigateUpListener, FunctionAdapter {
    override fun onNavigateUp(): Boolean = function()
    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equal to any listener that is also a FunctionAdapter with an equal delegate, so two adapters
     * around the same lambda compare equal.
     */
    override fun equals(other: Any?) =
            other is AppBarConfiguration.OnNavigateUpListener && other is FunctionAdapter &&
                    functionDelegate == other.functionDelegate

    /**
     * Hashes only the delegate, matching equals.
     */
    override fun hashCode() = functionDelegate.hashCode()
}
