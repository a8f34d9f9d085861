/*
 * Declares the app's activity and the handler it keeps for the calls that Dart makes on its method
 * channel.
 */
package id.bandang.bandang_erp

import app.channel.MultiCallback
import messaging.CallHandler

import android.app.Activity

/**
 * The app's activity. The Flutter engine calls channelHandler for each call on its method channel
 * ("openUrl" opens an address in the browser).
 */
class MainActivity : Activity() {
    val channelHandler: CallHandler = MultiCallback(2, this)
}
