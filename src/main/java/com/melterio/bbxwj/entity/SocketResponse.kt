/*
 * Base class for socket replies. Its type setter is private, so outside code can read type but not
 * assign it.
 */
package com.melterio.bbxwj.entity

open class SocketResponse {
    var type: String? = null
        private set
}
