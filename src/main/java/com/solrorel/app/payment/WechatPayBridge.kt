package com.solrorel.app.payment

object WechatPayBridge {
  @Volatile private var lastResponse: WechatPayResponse? = null
  @Volatile private var listener: ((WechatPayResponse) -> Unit)? = null

  @Synchronized
  fun publish(response: WechatPayResponse) {
    // Stored before notifying, so JS can still consume it when no listener is set or emitting is
    // skipped.
    lastResponse = response
    listener?.invoke(response)
  }

  // Returns the last published response and clears it, in one step with respect to publish.
  @Synchronized
  fun consume(): WechatPayResponse? {
    return lastResponse.also { lastResponse = null }
  }

  fun setListener(nextListener: ((WechatPayResponse) -> Unit)?) {
    listener = nextListener
  }
}
