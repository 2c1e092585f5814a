// Stand-in for the host platform's Gradle protocol (fleet.gradle.protocol).
package fleet.gradle.protocol

class GradleRunTask(val tasks: List<String>, val gradleParams: List<String>, val scripts: Map<String, String>)
