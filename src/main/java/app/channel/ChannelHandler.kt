/*
 * Implements several single-method callback interfaces in one class and picks the behaviour for
 * each call from the kind value given at construction. Incoming channel messages arrive as
 * argument lists. They are answered through PluginCall.reply with either a one-element result list
 * or a three-element error list. Replies to outgoing calls are checked, and any error is forwarded
 * to PigeonErrors. The other members supply a camera preview surface, match focused views, pass
 * window insets through unchanged and choose a storage cipher.
 */
package app.channel

import camera.PreviewSurfaceRequest
import camera.SurfaceSupplier
import capture.SurfaceCleanup
import functions.ValueFunction
import insets.InsetsListener
import insets.WindowInsetsState
import lifecycle.InitResult
import markers.Token
import messaging.MessageReceiver
import messaging.ReplyReceiver
import plugin.CipherKey
import plugincall.PluginCall
import support.AlternateStorageCipher
import util.DirectExecutorProvider
import util.StringResolver
import viewfilter.ViewPredicate
import wiring.Owner

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import android.view.View
import android.webkit.WebViewClient

class ChannelHandler(val kind: Int) : ReplyReceiver, MessageReceiver, InsetsListener, ViewPredicate, SurfaceSupplier,
    ValueFunction, com.it_nomads.fluttersecurestorage.ciphers.d_2 {

    /**
     * Both secondary constructors discard their extra arguments, and the owner/token form always
     * yields kind 8.
     */
    constructor(kind: Int, extra: Any?) : this(kind)

    constructor(owner: Owner, token: Token) : this(8)

    /**
     * Returns the same insets object unchanged, so nothing is consumed.
     */
    override fun onInsets(insets: WindowInsetsState): WindowInsetsState = insets

    /**
     * Ignores the input: kind 14 maps to InitResult.VALUE and every other kind maps to null.
     */
    override fun convert(value: Any?): Any? {
        when (kind) {
            14 -> return InitResult.VALUE
            else -> return null
        }
    }

    override fun onSurfaceRequested(request: PreviewSurfaceRequest) {
        val surfaceTexture = SurfaceTexture(0)
        // The texture's buffer takes the requested resolution, and detaching it from the GL
        // context leaves it unbound from the calling thread's context.
        surfaceTexture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
        surfaceTexture.detachFromGLContext()
        val surface = Surface(surfaceTexture)
        // SurfaceCleanup receives both the Surface and the SurfaceTexture behind it, together with
        // the executor from DirectExecutorProvider.
        request.provideSurface(surface, DirectExecutorProvider.get(), SurfaceCleanup(0, surface, surfaceTexture))
    }

    override fun matches(view: View): Boolean = view.hasFocus()

    /**
     * Kind 15 selects AlternateStorageCipher, and every other kind builds e_2 from the same
     * context and key.
     */
    override fun d(context: Context, cipherKey: CipherKey): com.it_nomads.fluttersecurestorage.ciphers.b_2 =
        if (kind == 15) {
            AlternateStorageCipher(context, cipherKey)
        } else {
            com.it_nomads.fluttersecurestorage.ciphers.e_2(context, cipherKey)
        }

    override fun onMessage(message: Any?, reply: PluginCall) {
        when (kind) {
            5 -> {
                // Expects the list [WebViewClient, Boolean]. A bad cast here sits outside the try,
                // so it escapes instead of being encoded as an error reply.
                val args = message as List<Any?>
                val client = args[0] as WebViewClient
                val returnValue = args[1] as Boolean
                var response: List<Any?>
                try {
                    if (client !is ConfigurableWebViewClient) {
                        throw IllegalStateException("This WebViewClient doesn't support setting the returnValueForShouldOverrideUrlLoading.")
                    }

                    client.returnValueForShouldOverrideUrlLoading = returnValue
                    // A successful set is answered with a one-element list holding null.
                    response = listOf(null)
                } catch (exception: Throwable) {
                    // Errors become a three-element list. A FlutterError keeps its code, message
                    // and details, while any other throwable sends its simple class name, its
                    // toString, and its cause plus stack trace.
                    response = if (exception is FlutterError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(), "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                    }
                }
                reply.reply(response)
            }
            else -> {
                // Expects a list whose first element is the name to resolve. The resolved value is
                // sent back as a one-element list, and failures use the same error encoding as
                // kind 5.
                val args = message as List<Any?>
                val name = args[0] as String
                var response: List<Any?>
                try {
                    response = listOf(StringResolver.resolve(name))
                } catch (exception: Throwable) {
                    response = if (exception is FlutterError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(exception.javaClass.simpleName, exception.toString(), "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                    }
                }
                reply.reply(response)
            }
        }
    }

    override fun reply(rawReply: Any?) {
        // The channel name only feeds the connection error message. Kinds 0 to 3 each have their
        // own name, and any other kind uses doUpdateVisitedHistory.
        val channelName = when (kind) {
            0 -> "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest"
            1 -> "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission"
            2 -> "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError"
            3 -> "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onScaleChanged"
            else -> "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory"
        }
        // A list longer than one element is an error triple. A shorter list means success and is
        // ignored, while a non-list reply, including null, means the channel could not be reached.
        if (rawReply is List<*>) {
            if (rawReply.size > 1) {
                val code = rawReply[0] as String
                val message = rawReply[1] as String
                val details = rawReply[2] as String?
                PigeonErrors.reportError(FlutterError(code, message, details))
            }
        } else {
            PigeonErrors.reportChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
        }
    }
}
