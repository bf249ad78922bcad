package com.seltarix.app.ui.profile

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfileCache(private val directories: () -> List<File>) {
    suspend fun size(): Long? = accessCache { roots -> roots.sumOf { root -> cacheChildren(root).sumOf(::entrySize) } }

    suspend fun clear(): Boolean =
        accessCache { roots -> roots.forEach { directory -> cacheChildren(directory).forEach(::deleteEntry) } } != null

    private suspend fun <T> accessCache(operation: (List<File>) -> T): T? =
        withContext(Dispatchers.IO) {
            try {
                // 读写或权限失败时返回 null。
                operation(directories().map(File::getCanonicalFile).distinct())
            } catch (_: IOException) {
                null
            } catch (_: SecurityException) {
                null
            }
        }

    private fun entrySize(entry: File): Long {
        if (entry.canonicalFile != entry) return 0L
        return when {
            entry.isDirectory -> cacheChildren(entry).sumOf(::entrySize)
            else -> entry.length()
        }
    }

    private fun deleteEntry(entry: File) {
        if (entry.isDirectory && entry.canonicalFile == entry) {
            cacheChildren(entry).forEach(::deleteEntry)
        }
        if (!entry.delete() && entry.exists()) throw IOException("无法删除缓存文件")
    }

    private fun cacheChildren(directory: File): Array<File> =
        directory.listFiles() ?: if (directory.exists()) throw IOException("无法读取缓存目录") else emptyArray()
}
