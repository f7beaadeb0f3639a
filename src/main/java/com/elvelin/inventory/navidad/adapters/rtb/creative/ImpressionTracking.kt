package com.elvelin.inventory.navidad.adapters.rtb.creative

import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbFetcher
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import timber.log.Timber

/** Tells the exchange that a bid's ad made its impression: each of its impression pings is sent, off the caller's thread. */
class ImpressionTracking(private val rtbFetcher: RtbFetcher, private val taskExecutorService: TaskExecutorService) {

    fun triggerImpressions(rtbContext: RtbContext?) {
        rtbContext?.impressionUrls()?.forEach { url ->
            taskExecutorService.executeTask {
                val sent = rtbFetcher.ping(url)
                Timber.internal("rtb").d("impression ping ${if (sent) "sent" else "failed"}: $url")
            }
        }
    }
}
