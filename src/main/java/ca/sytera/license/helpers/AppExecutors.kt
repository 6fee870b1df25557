package ca.sytera.license.helpers

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * One background thread for disk work, such as parsing the question sheet off the main thread.
 */
class AppExecutors private constructor(private val diskIO: Executor) {

    fun diskIO() = diskIO

    companion object {
        private val instance = AppExecutors(Executors.newSingleThreadExecutor())

        fun getInstance() = instance
    }
}
