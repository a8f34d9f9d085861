/*
 * Stores camera frames in a deque that has its own lock.
 */
package ringbuffer

import camera.FrameImage

import java.util.ArrayDeque

/** Keeps frames, newest first; listener is set when evicted frames are to be closed. */
class ImageRingBuffer(val listener: Any?) {
    val lock = Any()
    val queue = ArrayDeque<FrameImage>()

    /**
     * removeLast takes the frame at the opposite end from the newest, that is, the oldest. An
     * empty queue throws NoSuchElementException.
     */
    fun dequeue(): FrameImage = queue.removeLast()
}
