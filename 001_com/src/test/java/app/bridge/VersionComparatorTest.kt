/*
 * Checks that VersionComparator orders version strings part by part as numbers.
 */
package app.bridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionComparatorTest {
    @Test
    fun versionsCompareByNumberNotByText() {
        assertTrue(VersionComparator.compareVersions("1.9", "1.10") < 0)
        // A leading "v" is dropped and a missing part counts as 0, while a suffix such as "-beta"
        // sorts before the plain release.
        assertEquals(0, VersionComparator.compareVersions("v1.0", "1"))
        assertTrue(VersionComparator.compareVersions("1.0-beta", "1.0") < 0)
    }
}
