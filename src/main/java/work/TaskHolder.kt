package work

/** Pairs a task's controller with the state that its updates go to (code 0). */
class TaskHolder(@JvmField val controller: Any, @JvmField val state: Any)
