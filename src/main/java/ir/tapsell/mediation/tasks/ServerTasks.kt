/*
 * Background tasks that call the mediation API. The first fetches config and feeds it to the core
 * config and the network loader, the second replaces the default waterfalls, and the third posts
 * queued reports. Each calls result.success() only when no exception escapes perform.
 */
package ir.tapsell.mediation.tasks

import android.content.Context
import androidx.work.WorkerParameters
import ir.tapsell.di.read
import ir.tapsell.di.write
import ir.tapsell.internal.task.TapsellTask
import ir.tapsell.internal.task.TaskOptions
import ir.tapsell.internal.task.TaskResult
import ir.tapsell.mediation.ConfigLoaderHolder
import ir.tapsell.mediation.MediationApi
import ir.tapsell.mediation.ReportManagerHolder
import ir.tapsell.mediation.graph

internal class ConfigResponse(val config: Map<String, Any>, val adNetworks: Map<String, Map<String, Any>>)

internal class AdNetworksConfigRequestTask(context: Context, params: WorkerParameters) : TapsellTask("AdNetworksConfigRequest", context, params) {
    override fun perform(result: TaskResult) {
        val response = graph.mediatorComponent.tapsellMoshi().read<ConfigResponse>(MediationApi.call("config"))
        // The core config, and therefore its listeners, is updated before the network configs are
        // loaded.
        graph.coreComponent.config.update(response.config)
        ConfigLoaderHolder.loader.get().apply { pending = response.adNetworks }.load(response.adNetworks)
        result.success()
    }

    companion object { val task = TaskOptions(AdNetworksConfigRequestTask::class.java, 3) }
}

internal class DefaultWaterfallsRequestTask(context: Context, params: WorkerParameters) : TapsellTask("DefaultWaterfallsRequest", context, params) {
    override fun perform(result: TaskResult) {
        graph.mediatorComponent.waterfallProvider().waterfalls = graph.mediatorComponent.tapsellMoshi().read(MediationApi.call("waterfalls"))
        result.success()
    }

    companion object { val task = TaskOptions(DefaultWaterfallsRequestTask::class.java, 3) }
}

internal class ReportPosterTask(context: Context, params: WorkerParameters) : TapsellTask("ReportPoster", context, params) {
    override fun perform(result: TaskResult) {
        // Takes the queue and leaves an empty list in one block synchronized on the manager.
        val reports = ReportManagerHolder.manager.get().run { synchronized(this) { pending.also { pending = emptyList() } } }
        // With no reports nothing is sent, and the task still succeeds.
        if (reports.isNotEmpty()) try {
            MediationApi.call("reports", graph.mediatorComponent.tapsellMoshi().write(reports))
        } catch (e: Exception) {
            graph.mediatorComponent.reportFailureRelay.accept(reports)
            throw e
        }
        result.success()
    }

    companion object { val task = TaskOptions(ReportPosterTask::class.java, 3) }
}
