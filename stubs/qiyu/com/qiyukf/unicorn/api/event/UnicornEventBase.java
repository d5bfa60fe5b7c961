/* Stand-in for the Qiyu customer-service SDK (not served by any registry): the app's handler of one event. */
package com.qiyukf.unicorn.api.event;

import android.content.Context;

public interface UnicornEventBase {

    /** The SDK goes on with the event once the handler calls callback.onProcessEventSuccess. */
    void onEvent(Object param, Context context, EventCallback callback);
}
