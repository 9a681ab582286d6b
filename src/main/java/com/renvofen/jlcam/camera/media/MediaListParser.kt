package com.renvofen.jlcam.camera.media

/**
 * Storage?GetFileList; the app reads none of its fields.
 */
class MediaListParser
