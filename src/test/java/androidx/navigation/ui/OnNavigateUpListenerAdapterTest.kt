/*
 * Checks OnNavigateUpListenerAdapter. onNavigateUp returns whatever its lambda returns. Adapters
 * that wrap the same lambda instance are equal and have equal hashes, while one that wraps a
 * separate lambda with an identical body is not equal.
 */
package androidx.navigation.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OnNavigateUpListenerAdapterTest {
    @Test
    fun returnsTheLambdaResult() {
        assertTrue(OnNavigateUpListenerAdapter { true }.onNavigateUp())
        assertFalse(OnNavigateUpListenerAdapter { false }.onNavigateUp())
    }

    @Test
    fun adaptersOfTheSameLambdaAreEqual() {
        val up = { true }
        val other = { true }
        assertEquals(OnNavigateUpListenerAdapter(up), OnNavigateUpListenerAdapter(up))
        assertEquals(OnNavigateUpListenerAdapter(up).hashCode(), OnNavigateUpListenerAdapter(up).hashCode())
        assertNotEquals(OnNavigateUpListenerAdapter(up), OnNavigateUpListenerAdapter(other))
    }
}
