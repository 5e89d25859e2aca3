package rtsp.task

/** Records whether the task it controls has started. */
class TaskController {
    @Volatile @JvmField var started = false

    fun markStarted() {
        started = true
    }
}
