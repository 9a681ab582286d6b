/*
 * Converts TF card sizes from 512-byte blocks to bytes and treats non-positive counts as zero.
 */
package com.renvofen.jlcam.camera

/**
 * TF卡
 */
data class SDCardInfo(
        private val TotalSize: Long,// 512-byte blocks
        private val FreeSize: Long// 512-byte blocks
) {
    val usedSize get() = totalSize - getFreeSize()
    val totalSize get() = if (TotalSize > 0L) 512 * TotalSize else 0L
    fun getFreeSize(): Long = if (FreeSize > 0L) 512 * FreeSize else 0L
    /**
     * True only above 2,097,152 blocks, which is 1 GiB.
     */
    val hasSdCard get() = TotalSize > 1024L * 1024L * 2L
}
