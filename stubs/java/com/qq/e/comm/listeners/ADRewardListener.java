// Stand-in for the Tencent GDT ad SDK (not served by any registry here): told when the user has
// earned an ad's reward.
package com.qq.e.comm.listeners;

import java.util.Map;

public interface ADRewardListener {
    void onReward(Map<String, Object> map);
}
