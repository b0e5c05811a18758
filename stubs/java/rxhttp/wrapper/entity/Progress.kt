// Stand-in for RxHttp's rxhttp.wrapper.entity.Progress (RxHttp is served only by jitpack):
// the state of an upload as the multipart body is written.
package rxhttp.wrapper.entity

/**
 * @param progress percent written, 0..100
 * @param currentSize bytes written so far
 * @param totalSize bytes of the whole body, -1 when unknown
 */
class Progress(val progress: Int, val currentSize: Long, val totalSize: Long) {
    override fun toString(): String = "Progress(progress=$progress, currentSize=$currentSize, totalSize=$totalSize)"
}
