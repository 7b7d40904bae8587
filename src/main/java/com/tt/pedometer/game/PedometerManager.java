/*
 * Chooses one step counter and fronts it. init runs once: it stores the config in PedometerCore,
 * starts the system counter, adds a brand-specific counter when the device brand matches, and then
 * picks the active counter from saved preferences. Queries go to the active counter, while
 * listener callbacks and stop go through the system counter; when the other counter is active,
 * each system step event is replaced by that counter's reading. Before init, every public method
 * returns false, -1 or nothing.
 */
package com.tt.pedometer.game;

import android.content.Context;
import android.os.Build;

public final class PedometerManager {
    public StepCounter primaryCounter;
    public StepCounter vendorCounter;
    public StepCounter activeCounter;
    public Context appContext;
    /**
     * Volatile so a call on another thread sees that init has finished. It is set only after the
     * active counter is chosen, and any later init call returns at once.
     */
    public volatile boolean initialized;

    private PedometerManager() {
    }

    public static PedometerManager getInstance() {
        return SingletonHolder.getInstance();
    }

    public final void init(Context context, PedometerConfig config) {
        if (initialized) {
            return;
        }
        appContext = context.getApplicationContext();
        PedometerCore.SingletonHolder.getInstance().init(context, config);
        primaryCounter = SystemPedometer.SingletonHolder.getInstance();
        primaryCounter.init(context);

        //判断是否是小米。
        vendorCounter = createVendorCounter();
        if (vendorCounter != null) {
            vendorCounter.init(context);
        }
        // Must come after appContext is assigned, because selection reads and writes preferences
        // through it.
        selectActiveCounter();
        initialized = true;
        StepLogger.start();
    }

    /**
     * 选择最终的计步器
     */
    private void selectActiveCounter() {
        // The system counter is the default. A saved support flag picks the vendor counter at
        // once. Otherwise a reading below 0 keeps the default, a reading of 0 records today's date
        // as unsupported, and a reading above 0 picks the vendor counter and saves the flag unless
        // today's date was already recorded. Example: a reading of 0 and then 120 on the same day
        // keeps the system counter; 120 on the next day switches and persists the choice.
        activeCounter = primaryCounter;
        if (vendorCounter == null) {
            return;
        }

        //小米计步器。
        if (vendorCounter instanceof XiaomiPedometer) {
            //小米是否可以用。
            int step = vendorCounter.getStepCount();
            boolean supportXiaomi = PendantViewPrefs.getInstance(appContext).getBoolean("key_xiaomi_support_machine", Boolean.FALSE);
            if (supportXiaomi) {
                activeCounter = vendorCounter;
                return;
            }
            if (step < 0) {
                return;
            }

            if (step == 0) {
                String dateNow = DateFormatUtil.format(System.currentTimeMillis(), "yyyy-MM-dd");
                PendantViewPrefs.getInstance(appContext).putString("key_xiaomi_unsupport_date", dateNow);
                return;
            }
            if (step > 0) {
                if (isUnsupportedToday()) {
                    return;
                }
                //支持小米，但是是在缓存中判断的
                activeCounter = vendorCounter;
                PendantViewPrefs.getInstance(appContext).putBoolean("key_xiaomi_support_machine", true);
                return;
            }


        }
    }

    /**
     * 判断今天是否已记录小米计步不可用
     */
    private boolean isUnsupportedToday() {
        // Compares today's date string with the date saved when the vendor counter last read 0; if
        // no date was saved, there is no match.
        String dateCache = PendantViewPrefs.getInstance(appContext).getString("key_xiaomi_unsupport_date", "");
        String dateNow = DateFormatUtil.format(System.currentTimeMillis(), "yyyy-MM-dd");
        return dateNow.equalsIgnoreCase(dateCache);
    }

    public final boolean isSupported() {
        boolean supported;
        if (!initialized) {
            supported = false;
            StepLogger.log(supported, "not_init");
            return supported;
        }
        if (activeCounter == null) {
            supported = false;
            StepLogger.log(supported, "real_pedometer_null");
            return supported;
        }
        supported = activeCounter.isSupported();
        if (supported) {
            return supported;
        }
        // When the active counter reports no support, falls back to the flag SensorPedometer saves
        // after a successful sensor registration, so an earlier success on this device still
        // counts.
        supported = PendantViewPrefs.getInstance(appContext).getBoolean("key_sensor_is_support", Boolean.FALSE);
        return supported;
    }

    public final int getStepCount() {

        if (!initialized) {
            return -1;
        }
        if (activeCounter == null) {
            return -1;
        }
        StepLogger.stepCountRequested();
        return activeCounter.getStepCount();
    }

    public final void setListener(final StepListener listener) {

        if (!initialized) {
            return;
        }
        if (listener == null) {
            return;
        }
        if (primaryCounter != null) {
            // Only the system counter's events drive notifications; no listener is attached to the
            // vendor counter.
            primaryCounter.setListener(new StepListener() {
                @Override
                public final void onStepChanged(int count) {

                    int step = count;
                    //当前计步器是否是系统计步器
                    boolean isActiveCounter = false;
                    if (activeCounter instanceof SystemPedometer) {
                        isActiveCounter = true;
                    }
                    if (!isActiveCounter) {
                        //如果是小米计步器
                        step = activeCounter.getStepCount();
                    }
                    listener.onStepChanged(step);
                    PedometerLog.print("pedometer", "current :" + step);
                }
            });
        }
        StepLogger.listenerSet();
    }

    public final void stop() {

        if (!initialized) {
            return;
        }
        if (primaryCounter != null) {
            // stop is called on the system counter only, not on the vendor counter.
            primaryCounter.stop();
        }


        StepLogger.stopped();
    }

    public final int getSensorStatus() {

        if (!initialized) {
            return -1;
        }
        if (activeCounter == null) {
            return -1;
        }
        return activeCounter.getSensorStatus();
    }

    private static StepCounter createVendorCounter() {
        // Lowercases the brand so the match ignores case. Any other brand returns null, and the
        // system counter is then used alone.
        String brand = Build.BRAND.toLowerCase();
        switch (brand) {
            case "xiaomi":
                return XiaomiPedometer.getInstance();

            default:
                return null;
        }
    }

    public static final class SingletonHolder {
        private static final PedometerManager instance = new PedometerManager();

        private SingletonHolder() {
        }

        public static PedometerManager getInstance() {
            return instance;
        }
    }
}
