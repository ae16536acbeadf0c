// Stand-in of the printer SDK: the SDK's global application context and product id.
package jp.co.velralio.ssdk.function.common;

import android.content.Context;

public class SmartSDKApplication {
    public static Context mApplicationContext;
    public static String mProductId;
}
