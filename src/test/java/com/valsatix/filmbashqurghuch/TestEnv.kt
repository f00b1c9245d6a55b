package com.valsatix.filmbashqurghuch

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.Worker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.valsatix.filmbashqurghuch.data.AppDatabase
import com.valsatix.filmbashqurghuch.domain.FilmRepository
import org.robolectric.shadows.ShadowEnvironment
import standin.youtube.YoutubeStandIn

/** What every test shares: the stand-in server, WorkManager's test driver and a fresh database. */
object TestEnv {

    /** Starts the stand-in YouTube server once per JVM; points youtube.url and update.url at it. */
    fun server(): String {
        val base = YoutubeStandIn.start()
        System.setProperty("update.url", "$base/app/update/stable.json")
        return base
    }

    /**
     * WorkManager with a synchronous executor for this test's application. Also forgets the
     * database singleton of an earlier test, whose files Robolectric has removed: call it in @Before.
     * With runWork = false, enqueued work finishes at once without running the app's workers.
     * Robolectric has no external storage until one is added, which DownloadPaths needs. The
     * default view-model factory keeps the first test's Application in a static field: forgotten too.
     */
    fun initWorkManager(context: Context, runWork: Boolean = true) {
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
        ShadowEnvironment.addExternalDir("external")
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val config = Configuration.Builder()
            .setExecutor(SynchronousExecutor())
            .apply { if (!runWork) setWorkerFactory(IdleWorkers) }
            .setMinimumLoggingLevel(Log.DEBUG)
            .build()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, config)
    }

    fun repo(context: Context) = FilmRepository(context)

    private object IdleWorkers : WorkerFactory() {
        override fun createWorker(context: Context, name: String, params: WorkerParameters) =
            object : Worker(context, params) { override fun doWork() = Result.success() }
    }
}
