// The task types of app.support.CardViewHelper, as the real ones from play-services-tasks.
package tasks

typealias Task = com.google.android.gms.tasks.Task<Any?>
typealias Continuation = com.google.android.gms.tasks.Continuation<Any?, Any?>
typealias TaskCompletionSource = com.google.android.gms.tasks.TaskCompletionSource<Any?>
