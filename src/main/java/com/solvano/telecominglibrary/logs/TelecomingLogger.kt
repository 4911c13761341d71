/*
 * Builds a structured log event from caller details and hands it to a repository that posts it
 * over HTTP. Callers share one instance from getInstance, and that instance creates its repository
 * on the first log call. log reads the app user ID from analytics and the file, method and line of
 * a chosen stack frame. It packs these with the caller's entity and error fields into a body and
 * fires it asynchronously, returning nothing.
 */
package com.solvano.telecominglibrary.logs

import android.annotation.SuppressLint
import com.solvano.telecominglibrary.analytics.TelecomingAnalytics
import com.solvano.telecominglibrary.logs.models.TelecomingLoggerBody
import com.solvano.telecominglibrary.logs.remote.TelecomingLoggerEndpoint
import com.solvano.telecominglibrary.logs.remote.TelecomingLoggerRepository

class TelecomingLogger {

    /**
     * Created on the first log call, not when the singleton is built.
     */
    private val repository by lazy {
        TelecomingLoggerRepository()
    }

    @SuppressLint("StaticFieldLeak")
    companion object {
        @Volatile
        private var instance: TelecomingLogger? = null

        fun getInstance(): TelecomingLogger {
            return instance ?: synchronized(TelecomingLogger::class.java) {
                instance ?: TelecomingLogger().also { instance = it }
            }
        }
    }

    fun log(
        eventID: String,
        logType: TelecomingLoggerEndpoint,
        type: String = "",
        entityID: String = "",
        payload: String = "",
        errorID: String = "",
        errorDescription: String = "",
        stackTraceLevel: Int = 5
    ) {

        val appUid = TelecomingAnalytics.appUID
        // stackTraceLevel counts frames from the top of the current thread's stack, so a level at
        // or past the stack depth throws an index exception.
        val fileName = Thread.currentThread().stackTrace[stackTraceLevel].fileName
        val methodName = Thread.currentThread().stackTrace[stackTraceLevel].methodName
        val lineNumber = Thread.currentThread().stackTrace[stackTraceLevel].lineNumber.toString()

        val body = TelecomingLoggerBody(
            user_id = appUid,
            code_filename = fileName,
            code_function = methodName,
            code_linenum = lineNumber,
            entity_type = type,
            entity_id = entityID,
            payload = payload,
            error_id = errorID,
            error_desc = errorDescription
        )

        // Every event is sent under the same fixed application ID, with the severity's value as
        // the last path segment.
        repository.track(
            endpoint = logType.value,
            eventID = eventID,
            applicationID = "com.example.vpn",
            body = body
        )
    }
}
