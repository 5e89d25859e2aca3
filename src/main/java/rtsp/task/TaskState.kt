package rtsp.task

/** A task's shared state: [lock] guards it and [updates] counts the calls to [update]. */
class TaskState {
    @JvmField val lock = Any()
    @JvmField var updates = 0

    fun update() {
        updates++
    }
}
