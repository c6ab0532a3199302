package com.beldelor.responder.push

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Firebase Cloud Messaging topic subscriptions.
 *
 * Every call here is a safe no-op until Firebase is initialized
 * ([FirebaseApp.getApps] is non-empty).
 */
object PushTopics {

    private const val TAG = "PushTopics"

    /** True once the build has Firebase configured and initialized. */
    fun available(context: Context): Boolean =
        FirebaseApp.getApps(context).isNotEmpty()

    fun subscribe(context: Context, topics: List<String>) {
        if (!available(context)) return
        val messaging = FirebaseMessaging.getInstance()
        // Subscriptions finish asynchronously after this returns; failures are only logged, with
        // no retry and nothing reported to the caller.
        topics.forEach { topic ->
            messaging.subscribeToTopic(topic)
                .addOnSuccessListener { Log.i(TAG, "subscribed $topic") }
                .addOnFailureListener { Log.w(TAG, "subscribe $topic failed", it) }
        }
    }

    fun unsubscribe(context: Context, topics: List<String>) {
        if (!available(context)) return
        val messaging = FirebaseMessaging.getInstance()
        // Unsubscribe failures are only logged, and the topic may stay subscribed.
        topics.forEach { topic ->
            messaging.unsubscribeFromTopic(topic)
                .addOnFailureListener { Log.w(TAG, "unsubscribe $topic failed", it) }
        }
    }
}
