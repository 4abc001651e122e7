/*
 * Builds a log line naming only the file's name, not its full path.
 */
package com.miderex.core

import java.io.File

class OldProcessLog(private val file: File) : () -> String {
    override fun invoke(): String {
        return "old process is=${file.name}"
    }
}
