package pending

/** Marks whether the work it stands for has finished (code 9). */
class PendingResult {
    @JvmField var finished = false
}
