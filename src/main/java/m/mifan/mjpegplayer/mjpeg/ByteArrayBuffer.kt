package m.mifan.mjpegplayer.mjpeg

class ByteArrayBuffer(size: Int) {
    /**
     * The buffer where data is stored.
     */
    private var buf: ByteArray
    /**
     * The number of valid bytes in the buffer. This value is always
     * in the range `0..buf.length`; elements
     * `buf[0]` through `buf[count-1]` contain valid
     * byte data.
     */
    private var count = 0

    /**
     * Increases the capacity if necessary to ensure that it can hold
     * at least the number of elements specified by the minimum
     * capacity argument.
     *
     * @param minCapacity the desired minimum capacity
     */
    private fun ensureCapacity(minCapacity: Int) {
        // overflow-conscious code
        if (minCapacity - buf.size > 0) grow(minCapacity)
    }

    /**
     * Increases the capacity to ensure that it can hold at least the
     * number of elements specified by the minimum capacity argument.
     *
     * @param minCapacity the desired minimum capacity
     */
    private fun grow(minCapacity: Int) {
        // overflow-conscious code
        val oldCapacity = buf.size
        // Doubles the capacity. For example, 16 bytes needing 17 grows to 32. With an initial size
        // of 0, doubling stays 0, so minCapacity is used.
        var newCapacity = oldCapacity shl 1
        // Subtraction instead of < keeps this correct when shl 1 has overflowed to a negative
        // value.
        if (newCapacity - minCapacity < 0) newCapacity = minCapacity
        if (newCapacity - MAX_ARRAY_SIZE > 0) newCapacity = hugeCapacity(minCapacity)
        buf = buf.copyOf(newCapacity)
    }

    /**
     * A negative minCapacity means count + len overflowed Int.
     */
    private fun hugeCapacity(minCapacity: Int): Int {
        if (minCapacity < 0) // overflow
            throw OutOfMemoryError()
        return if (minCapacity > MAX_ARRAY_SIZE) Int.MAX_VALUE else MAX_ARRAY_SIZE
    }

    /**
     * Writes the specified byte to this buffer.
     *
     * @param b the byte to be written.
     */
    fun write(b: Int) {
        ensureCapacity(count + 1)
        buf[count] = b.toByte()
        count += 1
    }

    /**
     * Writes len bytes from the specified byte array
     * starting at offset off to this buffer.
     *
     * @param b   the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     */
    fun write(b: ByteArray, off: Int, len: Int) {
        // Invalid ranges are rejected before anything is copied, so the buffer is left unchanged.
        if (off < 0 || off > b.size || len < 0 || off + len - b.size > 0) {
            throw IndexOutOfBoundsException()
        }
        ensureCapacity(count + len)
        System.arraycopy(b, off, buf, count, len)
        count += len
    }

    /**
     * Resets the `count` field of this buffer to zero, so that all
     * currently accumulated data is discarded. The buffer can be used
     * again, reusing the already allocated buffer space.
     */
    fun reset() {
        // Keeps the allocated array. Old bytes stay until they are overwritten.
        count = 0
    }

    /**
     * Creates a newly allocated byte array. Its size is the current
     * size of this buffer and the valid contents of the buffer
     * have been copied into it.
     *
     * @return the current contents of this buffer, as a byte array.
     */
    fun toByteArray(): ByteArray {
        // Returns a copy of exactly count bytes, so later writes do not change it.
        return buf.copyOf(count)
    }

    /**
     * Returns the current size of the buffer.
     *
     * @return the value of the `count` field, which is the number
     * of valid bytes in this buffer.
     */
    fun size(): Int {
        return count
    }

    companion object {
        /**
         * Largest capacity grow() picks, unless minCapacity exceeds it.
         */
        private const val MAX_ARRAY_SIZE = Int.MAX_VALUE - 8
    }

    /**
     * Creates a new buffer with the specified initial capacity, in bytes.
     *
     * @param   size   the initial size.
     */
    init {
        // A negative size throws when the array is allocated.
        buf = ByteArray(size)
    }
}
