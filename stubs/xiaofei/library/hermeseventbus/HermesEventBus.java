/*
 * Stand-in for HermesEventBus (xiaofei.library.hermeseventbus), which no registry serves: every call is handed
 * on to greenrobot EventBus's default bus, so posts through either reach the same subscribers. It carries no
 * events between processes.
 */
package xiaofei.library.hermeseventbus;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

public class HermesEventBus {
    private static final HermesEventBus sDefault = new HermesEventBus();

    public static HermesEventBus getDefault() {
        return sDefault;
    }

    /** Nothing to set up: the default bus needs no context. */
    public void init(Context context) {
    }

    /** A second register of the same subscriber is ignored. */
    public void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
