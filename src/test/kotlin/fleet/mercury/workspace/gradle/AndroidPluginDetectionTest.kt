/*
 * Stands a shell script in for Gradle through the fleet.gradle.command system property and checks
 * what fetchAndroidPluginMarker concludes from the script's output. It also checks how Gradle is
 * stopped on cancellation and how chunks are joined into lines.
 */
package fleet.mercury.workspace.gradle

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.topology.Host
import fleet.mercury.workspace.utils.lazyJoinToStringThenLines
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AndroidPluginDetectionTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Plays Gradle: the script's output stands for what the init script prints for each project.
   */
  private suspend fun detect(script: String): Boolean {
    val gradle = Files.writeString(dir.resolve("gradle"), "#!/bin/sh\n$script\n")
    gradle.toFile().setExecutable(true)
    // The property is JVM-wide, and each call overwrites it before detection runs.
    System.setProperty("fleet.gradle.command", gradle.toString())
    return fetchAndroidPluginMarker(FileAddress(Host.local.id, ProtocolPath(dir.toString())), Semaphore(1))
  }

  private val marker = "+com.android.build.gradle.BaseExtension="

  @Test
  fun `a project is Android when any of its projects is`() = runBlocking {
    // The marker is split across two writes with a pause, so lines have to be joined across
    // chunks. One true among several projects counts, and text on stderr does not change the
    // answer.
    assertTrue(detect("echo '${marker}false'; printf '+com.android.build.gr'; sleep 0.2; printf 'adle.BaseExtension=true\\n'; echo oops >&2"))
    assertEquals(false, detect("echo '${marker}false'; echo '${marker}false'"))
    assertEquals(false, detect("echo 'BUILD SUCCESSFUL'"))
    // "TRUE" counts as true and "yes" does not, so only the word true, in any case, is expected to
    // match.
    assertEquals(true, detect("echo '${marker}TRUE'"))
    assertEquals(false, detect("echo '${marker}yes'"))
  }

  @Test
  fun `a cancelled check stops Gradle`() = runBlocking {
    // exec makes sleep the child process itself. After the timeout cancels detection, no live
    // sleep descendant may remain 200 ms later.
    assertNull(withTimeoutOrNull(1000) { detect("echo '${marker}true'; exec sleep 30") })
    Thread.sleep(200)
    assertTrue(ProcessHandle.current().descendants().noneMatch { it.isAlive && "sleep" in it.info().command().orElse("") })
  }

  @Test
  fun `chunks come out as whole lines`() = runBlocking {
    // Traced: "a" is held. "b\n\nc\r" emits "ab" and "" and holds "c\r". "\nd" emits "c" without
    // its \r and holds "d". "d" comes out when the input ends.
    assertEquals(listOf("ab", "", "c", "d"), flowOf("a", "b\n\nc\r", "\nd").lazyJoinToStringThenLines().toList())
  }
}
