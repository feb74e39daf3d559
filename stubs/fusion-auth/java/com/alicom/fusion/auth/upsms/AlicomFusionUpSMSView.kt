// Stand-in for the Aliyun fusion auth SDK's up-SMS page views. Sending an SMS from the device
// needs a carrier, which this machine lacks, so the stand-in never shows this page.
package com.alicom.fusion.auth.upsms

import android.content.Context
import android.widget.RelativeLayout
import android.widget.TextView

class AlicomFusionUpSMSView(context: Context) {
  val rootRl = RelativeLayout(context)
  val titleRl = RelativeLayout(context)
  val titleContentTV = TextView(context)
  val smsContentTV = TextView(context)
  val receiveSmsNumberTV = TextView(context)
  val smsRemindTV = TextView(context)
  val sendSmsTV = TextView(context)
  val hadSenTSmsTV = TextView(context)
}
