/*
 * Runs screenshot work on one background thread. The preprocess step runs on the caller's thread,
 * and the process step runs later on the worker. Only one task slot exists. When the worker's
 * state is RUNNABLE, submit returns false and neither step runs.
 */
package com.cyvazo.sdk.recorder

class ScreenshotTaskRunner {

    val worker = WorkerThread()

    fun submit(
            preprocess: PreprocessAction,
            process: ProcessAction
    ): Boolean = worker.execute(Task(preprocess, process))

    class Task(val preprocess: PreprocessAction, val process: ProcessAction)

    inner class WorkerThread : Thread("ScreenshotConstructor") {

        val lock = Object()

        var pendingTask: Task? = null

        init {
            start()
        }

        fun execute(task: Task) = synchronized(lock) {
            if (state != State.RUNNABLE) {
                pendingTask = task
                // Preprocess runs on the submitting thread while it holds the lock, before the
                // worker is woken.
                pendingTask?.preprocess?.invoke()
                lock.notifyAll()
                return@synchronized true
            }
            return@synchronized false
        }

        override fun run() {
            while (true) {
                synchronized(lock) {
                    try {
                        // a task taken while this thread waited for the lock is not waited for again
                        if (pendingTask == null) lock.wait()
                    } catch (t: Throwable) {
                        // an interrupted wait just goes on with the pending task
                    }
                }

                // Process runs outside the lock. Afterwards the slot is cleared, so the next loop
                // waits for a new task.
                pendingTask?.process?.invoke()
                pendingTask = null
            }
        }
    }
}
