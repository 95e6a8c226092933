package com.zenvizo.xtreamproiptv.models

/**
 * A stream of the account; "live" streams are retried when they end.
 */
class StreamDataModel {
    var streamType: String? = null
}
