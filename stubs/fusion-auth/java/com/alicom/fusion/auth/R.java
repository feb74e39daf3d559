// Stand-in for the Aliyun fusion auth SDK's resource ids: the views of its SMS page
// (smsauth.AlicomFusionVerifyCodeView) carry these ids.
package com.alicom.fusion.auth;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int fusion_getsms_content = 0x7e0b0001;
    public static final int fusion_getsms_inputrl = 0x7e0b0002;
    public static final int fusion_getsms_autoinputrl = 0x7e0b0003;
    public static final int fusion_getsms_verifyrl = 0x7e0b0004;
  }
}
