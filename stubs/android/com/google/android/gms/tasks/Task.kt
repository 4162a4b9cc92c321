// Stand-in for Play services' Task (com.google.android.gms.tasks), as the ML Kit stand-in returns it; the real
// library isn't served here. Only the members the app calls. The work is done before the Task is handed back, so
// each listener runs at once, on the caller's thread.
package com.google.android.gms.tasks

class Task<T> private constructor(private val value: T?, private val failure: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        if (failure == null) listener.onSuccess(value as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        failure?.let { listener.onFailure(it) }
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    internal companion object {
        fun <T> of(work: () -> T): Task<T> = try {
            Task(work(), null)
        } catch (e: Exception) {
            Task(null, e)
        }
    }
}

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }
