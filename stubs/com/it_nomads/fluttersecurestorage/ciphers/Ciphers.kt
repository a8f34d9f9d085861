// Stand-in for the secure-storage plugin's cipher types (not to be had here): the factory
// interface, the cipher type and its default cipher, with no cipher members, as none is called.
package com.it_nomads.fluttersecurestorage.ciphers

import plugin.CipherKey

import android.content.Context

interface d_2 {
    fun d(context: Context, cipherKey: CipherKey): b_2
}

interface b_2

class e_2(val context: Context, val key: CipherKey) : b_2
