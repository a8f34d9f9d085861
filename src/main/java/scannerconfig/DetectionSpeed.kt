package scannerconfig

/** NORMAL analyses one frame at a time; UNRESTRICTED every frame. */
enum class DetectionSpeed { NORMAL, UNRESTRICTED }
