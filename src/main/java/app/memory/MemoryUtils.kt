/*
 * Reports the system's available memory in bytes, read from an ActivityManager MemoryInfo
 * snapshot.
 */
package app.memory

import android.app.ActivityManager
import android.content.Context

fun Context.availableMemory(): Long {
    return getMemoryInfo(this).availMem
}

private fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
    val runtime = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryInfo = ActivityManager.MemoryInfo()
    // The ActivityManager fills the passed object in place instead of returning one, so a fresh
    // MemoryInfo is created, filled and returned.
    runtime.getMemoryInfo(memoryInfo)
    return memoryInfo
}
