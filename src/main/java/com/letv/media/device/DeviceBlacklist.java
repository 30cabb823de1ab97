/*
 * Reports whether a device model string contains any blacklisted name, ignoring case; for example
 * "Lenovo K3" matches through "lenovo".
 */
package com.letv.media.device;

public final class DeviceBlacklist
{
  private static final String[] NO_MODELS = new String[0];
  private static final String[] BLACKLISTED_MODELS = { "lenovo", "Coolpad 5263S", "HUAWEI Y635" };
  
  public static boolean isBlacklistedModel(String model)
  {
    for (String blacklisted : BLACKLISTED_MODELS) {
      if (model.toLowerCase().contains(blacklisted.toLowerCase())) {
        return true;
      }
    }
    return false;
  }
}
