/*
 * Tests the environment diagnosis end to end and its helpers one by one. diagnose runs
 * EnvironmentConclusionFlow over a given number of local matches with every check on. It then
 * closes the stdout and stderr channels and returns the conclusions, the stdout text joined, and
 * the stderr blobs. The other tests call execute, CommandLine, the listing flows,
 * readArchivedFile, the stdout pump and the emitters directly, on temp directories or made-up
 * listings.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileAddress
import fleet.api.FileType
import fleet.api.ProtocolPath
import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.kernel.rete.Match
import fleet.rpc.core.Blob
import fleet.util.logging.KLoggers
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList as toListFromChannel
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.jetbrains.kotlin.doctor.diagnostics.Diagnostic
import org.jetbrains.kotlin.doctor.entity.Conclusive
import org.jetbrains.kotlin.doctor.entity.Diagnosis
import org.jetbrains.kotlin.doctor.entity.ProcessResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class EnvironmentDiagnosisTest {
  @TempDir
  lateinit var dir: Path

  private val logger = KLoggerKdoctorLoggerAdapter(KLoggers.logger(EnvironmentDiagnosisTest::class))

  private fun address(path: Path) = FileAddress(Host.local.id, ProtocolPath(path.toString()))

  private fun diagnose(root: Path, matches: Int) = runBlocking {
    val stdout = Channel<Blob>(Channel.UNLIMITED)
    val stderr = Channel<Blob>(Channel.UNLIMITED)
    val conclusions = channelFlow<Conclusive> {
      val entity = SharedProjectRootEntity(address(root), ProjectRootId("p"))
      // One diagnosis is expected for each match, as the failure test checks with two.
      val source = List(matches) { Match(Host.local) }.asFlow()
      // The four true flags turn on the Xcode, Android, Gradle and project checks, in the order
      // the example passes them.
      EnvironmentConclusionFlow(source, entity, mapOf(), true, stderr, true, stdout, true, true, this).collect()
    }.toList().map { it as Diagnosis }
    // Channel toList reads until the channel is closed, so both channels are closed first, after
    // the flow has finished sending.
    stdout.close()
    stderr.close()
    Triple(conclusions, stdout.toListFromChannel().joinToString("") { String(it.bytes) }, stderr.toListFromChannel().map { String(it.bytes) })
  }

  @Test
  fun `diagnoses the project in order and sends progress with CRLF`() {
    // The wrapper's empty first line checks that the version line is found anywhere in the output.
    // The empty Podfile makes the CocoaPods check apply.
    Files.writeString(dir.resolve("gradlew"), "#!/bin/sh\necho\necho 'Gradle 8.9'\n").toFile().setExecutable(true)
    Files.writeString(dir.resolve("Podfile"), "")
    val (conclusions, stdout, stderr) = diagnose(dir, 1)
    // Conclusions are expected in a fixed order. Xcode is fourth and reports it is not configured,
    // and Gradle is sixth with only the version line.
    assertEquals(listOf("Operating System", "Java", "Android Studio", "Xcode", "CocoaPods", "Gradle"), conclusions.map { it.title })
    assertTrue("Xcode installation is not configured" in conclusions[3].messages)
    assertEquals(listOf("Gradle 8.9"), conclusions[5].messages)
    assertTrue("Diagnosing Gradle\r\n" in stdout)
    assertEquals(listOf<String>(), stderr)
  }

  @Test
  fun `a failure goes to stderr as a stack trace and the next match still runs`() {
    // A missing root gives one stderr blob per match, a stack trace whose lines end in CRLF. This
    // shows that a failing match does not stop the next one.
    val (_, _, stderr) = diagnose(dir.resolve("missing"), 2)
    assertEquals(2, stderr.size)
    assertTrue(stderr.all { it.startsWith("java.nio.file.NoSuchFileException") && "\r\n\tat " in it })
  }

  @Test
  fun `execute gives up after a minute`() = runTest {
    val hanging = object : FleetMacosSystemEnvironment {
      override val logger = this@EnvironmentDiagnosisTest.logger

      override suspend fun runCommand(host: Host, command: String, args: Array<String>, root: FileAddress, envOverride: Map<String, String>): ProcessResult =
        awaitCancellation()
    }
    assertEquals(ProcessResult(124, null, "<Timeout>"), hanging.execute(logger, "sleep", arrayOf("99"), Host.local, address(dir), mapOf()))
  }

  @Test
  fun `execute answers a missing command and a failed exit with error results`() = runBlocking {
    val system = MacosSystemImpl(logger, this, mapOf("CODE" to "3"), Host.local, address(dir))
    assertEquals(ProcessResult.error, system.execute("no-such-command-here"))
    // The escaped dollar sign leaves $CODE for the shell to expand from envOverride.
    assertEquals(ProcessResult(3, "out\n", ""), system.execute("sh", "-c", "echo out; exit \$CODE"))
  }

  @Test
  fun `command lines escape spaces only`() {
    assertEquals("ls my\\ dir -l", CommandLine("ls", arrayOf("my dir", "-l"))())
  }

  @Test
  fun `apps are prefixed app folders and globs match regular file names`() = runBlocking {
    val listing = flowOf(
      ProtocolPath("/A/Xcode.app") to FileType.Directory,
      ProtocolPath("/A/Xcode-beta.app") to FileType.Directory,
      ProtocolPath("/A/Xcode.app") to FileType.Regular,
      ProtocolPath("/A/Xcode") to FileType.Directory,
      ProtocolPath("/A/MyXcode.app") to FileType.Directory,
      ProtocolPath("/A/x/App.podspec") to FileType.Regular,
      ProtocolPath("/A/Lib.podspec") to FileType.Directory,
    )
    // "/A/Xcode.app" appears both as a directory and as a regular file, and only the directory
    // entry is kept.
    assertEquals(listOf("/A/Xcode.app", "/A/Xcode-beta.app"), PrefixedAppPathFlow(listing, "Xcode").toList())
    // Only the regular App.podspec in a subfolder matches. The directory Lib.podspec is skipped
    // even though its name fits the glob.
    assertEquals(listOf("/A/x/App.podspec"), GlobMatchedPathFlow(listing, FileSystems.getDefault().getPathMatcher("glob:*.podspec")).toList())
  }

  @Test
  fun `archived files are read by their exact entry name`() {
    val archive = dir.resolve("a.jar")
    ZipOutputStream(Files.newOutputStream(archive)).use { zip ->
      zip.putNextEntry(ZipEntry("META-INF/plugin.xml.bak"))
      zip.write("old".toByteArray())
      zip.putNextEntry(ZipEntry("META-INF/plugin.xml"))
      zip.write("<idea-plugin/>".toByteArray())
    }
    assertEquals("<idea-plugin/>", readArchivedFile(archive.toString(), "META-INF/plugin.xml"))
    // A bare file name without its folder finds nothing, so no suffix matching is expected.
    assertNull(readArchivedFile(archive.toString(), "plugin.xml"))
  }

  @Test
  fun `progress text reaches stdout with CRLF line endings`() = runBlocking {
    // Capacity 1 with send then close gives the pump exactly one chunk, after which it ends.
    val output = Channel<String>(1)
    val stdout = Channel<Blob>(Channel.UNLIMITED)
    output.send("a\nb\n")
    output.close()
    OutputToStdoutPumpImpl(output, stdout)
    // "a\nb\n" is expected back as a single blob, "a\r\nb\r\n".
    assertEquals("a\r\nb\r\n", String(stdout.receive().bytes))
  }

  @Test
  fun `emitters keep their order and skip by flag`() = runBlocking {
    val system = FleetMacosSystem(this, address(dir), Host.local)
    suspend fun titles(emit: suspend kotlinx.coroutines.flow.FlowCollector<Diagnostic>.() -> Unit) = flow(emit).toList().map { it.title }
    // The flags follow systemFlow's order: gradle, android, xcode. With gradle false, Java is
    // missing, while Android Studio and Xcode appear.
    assertEquals(listOf("Operating System", "Android Studio", "Xcode"),
                 titles { EnvironmentDiagnosticsEmitterImpl(this, system, false, true, true, CompletableDeferred(false)) })
    // With only gradle true, just the operating system and Java remain.
    assertEquals(listOf("Operating System", "Java"),
                 titles { EnvironmentDiagnosticsEmitterImpl(this, system, true, false, false, CompletableDeferred(false)) })
    // With their flag false, the CocoaPods and Gradle emitters emit nothing.
    assertEquals(listOf<String>(), titles { EmitCocoapodsDiagnosticImpl(this, CompletableDeferred(false), system) })
    assertEquals(listOf<String>(), titles { GradleDiagnosticEmitterImpl(this, false, system) })
  }
}
