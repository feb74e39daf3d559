// Stand-in for the Aliyun fusion auth SDK's event: what a callback reports about a step.
package com.alicom.fusion.auth.error

class AlicomFusionEvent(
  val errorCode: String? = null,
  val errorMsg: String? = null,
  val innerCode: String? = null,
  val innerMsg: String? = null,
  val nodeId: String? = null,
  val requestId: String? = null,
  val innerRequestId: String? = null,
  val carrierFailedResultData: String? = null,
)
