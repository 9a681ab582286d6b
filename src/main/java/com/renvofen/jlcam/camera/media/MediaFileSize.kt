package com.renvofen.jlcam.camera.media

/**
 * Storage?GetDirFileInfo; the app reads none of its fields.
 */
class MediaFileSize
