/*
 * Builds a multi-line diagnostics text about the device. getDeviceInfo gathers the Android
 * version, kernel, a root check, the model, the CPU, screen size, memory, battery, power-save mode
 * and GPU details into one framed string. readCpuModel parses /proc/cpuinfo for the CPU line.
 * isRooted combines build tags, a file check and canExecute, which runs a shell command and looks
 * at its output.
 */
package app.ui.intent

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

import app.display2.DisplayUtils
import app.format.SizeFormatter
import gpu.GpuInfo
import app.util.AppContextHolder

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale

object DeviceInfo {
  @JvmStatic
  fun getDeviceInfo(): String {
    val ctx = AppContextHolder.getContext()
    // getMemoryInfo fills this object in place; availMem and totalMem are read from it below.
    val memInfo = ActivityManager.MemoryInfo()
    (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)

    val sb = StringBuilder()
    sb.append("========= Android info =========\n")
    sb.append("Android ${Build.VERSION.RELEASE} ${System.getProperty("os.arch")} (sdk:${Build.VERSION.SDK_INT})\n")
    sb.append("Kernel: ${System.getProperty("os.name")} ${System.getProperty("os.version")}\n")
    sb.append("Rooted: ${if (isRooted()) "yes" else "no"}\n")
    sb.append("Device: ${Build.MANUFACTURER} ${Build.MODEL}\n")
    sb.append("CPU: ${readCpuModel()}\n")
    sb.append("Display: ${DisplayUtils.getRealScreenSize(ctx)[0]}x${DisplayUtils.getRealScreenSize(ctx)[1]}\n")
    sb.append("RAM: ${SizeFormatter.formatBytes(memInfo.availMem)} / ${SizeFormatter.formatBytes(memInfo.totalMem)}\n")

    // Battery
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    // A null manager leaves level null, which prints as "null%".
    val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
    val level = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    sb.append("Battery: $level% Safe mode:${if (pm.isPowerSaveMode) "yes" else "no"}\n")
    sb.append(GpuInfo.describe())

    sb.append("===============================\n")
    return sb.toString()
  }

  private fun readCpuModel(): String {
    var model = "unknown"
    var cores = 0
    val cpuInfo = File("/proc/cpuinfo")
    if (cpuInfo.exists()) {
      // Each line splits on colons, and only lines with exactly two parts count: "model name : X"
      // gives key "model_name" and value "X", while a value containing a colon is skipped.
      BufferedReader(InputStreamReader(FileInputStream(cpuInfo), Charsets.UTF_8), 8192).forEachLine { line ->
        val parts = line.split(":")
        if (parts.size != 2) return@forEachLine
        val key = parts[0].trim().replace(" ", "_")
        when {
          key.startsWith("model_name") -> model = parts[1].trim()
          // Each processor entry counts one core.
          key == "processor" -> ++cores
          // Hardware is used only while no model name has been seen; a later model name line still
          // replaces it.
          key.lowercase(Locale.getDefault()).startsWith("hardware") && model == "unknown" -> model = parts[1].trim()
        }
      }
    }
    // For example, eight processor lines give "X (8 cores)"; with none the suffix is left off.
    if (cores > 0) model += " ($cores cores)"
    return model
  }

  private fun isRooted(): Boolean {
    // test-keys build, Superuser app or a reachable su binary
    if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true
    // Errors from the file check are ignored so the su probe still runs.
    try {
      if (File("/system/app/Superuser.apk").exists()) return true
    } catch (e: Exception) {
    }
    return canExecute("/system/xbin/which su")
  }

  private fun canExecute(command: String?): Boolean {
    var process: Process? = null
    return try {
      // A command counts as true only when it prints output and exits with status 0.
      process = Runtime.getRuntime().exec(command)
      // The whole output is read before waitFor, so the child cannot stall on a full output pipe.
      val output = process.inputStream.bufferedReader().use { it.readText() }
      process.waitFor() == 0 && output.isNotBlank()
    } catch (e: Exception) {
      false
    } finally {
      // Runs on success and failure alike, ending the child process.
      process?.destroy()
    }
  }
}
