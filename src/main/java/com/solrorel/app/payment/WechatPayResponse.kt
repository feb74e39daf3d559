/*
 * Payment result: integer error code, plus optional message and transaction.
 */
package com.solrorel.app.payment

data class WechatPayResponse(
  val errCode: Int,
  val errStr: String?,
  val transaction: String?
)
