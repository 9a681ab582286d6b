package com.renvofen.jlcam.camera

/**
 * Storage?GetDirFileInfo; the app reads none of its fields.
 */
class NumberOfFiles
