// Stand-in for Firebase Cloud Storage (com.google.firebase:firebase-storage is not served here).
// The bucket is a folder on this machine: the system property firebase.storage.bucket, by default
// stubs/bucket. Downloads really copy the object's bytes and answer asynchronously, through the
// Tasks of play-services-tasks, as the real client does; a missing object fails the task.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Firebase
import java.io.File
import java.io.FileNotFoundException

val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage(File(System.getProperty("firebase.storage.bucket", "stubs/bucket")))

class FirebaseStorage internal constructor(private val bucket: File) {
    val reference: StorageReference
        get() = StorageReference(bucket)
}

class StorageReference internal constructor(private val file: File) {

    fun child(path: String) = StorageReference(File(file, path))

    /** Copies the object into [destination]; the task answers the number of bytes copied. */
    fun getFile(destination: File): Task<Long> = answer { file.copyTo(destination, true).length() }

    val downloadUrl: Task<Uri>
        get() = answer { Uri.fromFile(file) }

    private fun <T> answer(work: () -> T): Task<T> {
        val source = TaskCompletionSource<T>()
        Thread {
            try {
                if (!file.isFile) throw FileNotFoundException("Object does not exist at location: $file")
                source.setResult(work())
            } catch (e: Exception) {
                source.setException(e)
            }
        }.start()
        return source.task
    }
}
