// Stand-in for the Tencent GDT ad SDK (not served by any registry here): told when a complaint
// about an ad went through. The stand-in's ads are never complained about, so nothing calls it.
package com.qq.e.comm.listeners;

public interface NegativeFeedbackListener {
    void onComplainSuccess();
}
