/*
 * Classifies the lowercased os.name property into a family label by substring checks.
 */
package io.ralraro.async.hook

// Detects the operating system family from the "os.name" system property
fun detectOsFamily(): String {
    val os = System.getProperty("os.name").lowercase()
    // The first matching check wins, and any name that matches none yields unknown.
    return when {
        "win" in os -> "windows"
        "mac" in os -> "mac"
        "nix" in os || "nux" in os || "aix" in os -> "unix"
        else -> "unknown"
    }
}
