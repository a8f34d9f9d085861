/*
 * Provides the storage cipher class the app uses, and a Runnable that frees a scanning session for
 * its next frame.
 */
package support

import plugin.CipherKey
import scanner.ScannerSession

import android.content.Context

import com.it_nomads.fluttersecurestorage.ciphers.b_2

/** The storage cipher the app picks in place of the plugin's default. */
class AlternateStorageCipher(val context: Context, val key: CipherKey) : b_2

/** Kind 16 lets session analyse the next frame. */
class TaskRunnable(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // Other kinds do nothing.
            16 -> (target as ScannerSession).isProcessing = false
        }
    }
}
