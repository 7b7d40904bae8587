/*
 * Keeps today's step count for a single shared pedometer built on the system step sensor. init
 * syncs server time and then runs initData. initData decides whether the stored date is stale,
 * loads or derives the fake step offset, registers the sensor through SensorPedometer with a
 * SystemSensorCallback, and listens for clock and time zone changes. Sensor readings become
 * today's count as sensor total minus todayStartStep plus fakeStep, which is persisted under
 * key_today_walk_step. WalkTimerTask and the time change receiver both call checkTodayStep, which
 * rolls the day over, while setListener forwards live sensor updates to a listener on the main
 * thread.
 */
package com.tt.pedometer.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * SystemPedometer角色
 * 负责通过系统计步传感器获取今日步数
 **/
public final class SystemPedometer implements StepCounter {
    /**
     * Offset added to every sensor-derived count. On a new day it comes from FakeStepCalculator
     * for the current server time; otherwise it is read from key_today_fake_step.
     */
    volatile int fakeStep;
    /**
     * Today's count as shown to listeners. Sensor readings only raise it; a new day resets it.
     */
    volatile int todayWalkStep;
    /**
     * Sensor total treated as the day's zero point, so the sensor total minus this value is the
     * number of steps walked today.
     */
    int todayStartStep;
    /**
     * Result of the latest checkNewDate call. It is true only on the call that first sees a
     * changed date, because that call stores the new date.
     */
    volatile boolean isNewDate;
    PendantViewPrefs storage;
    /**
     * Created on demand and shared by every WalkTimerTask scheduled on it.
     */
    Timer timer;
    TimerTask timerTask;
    Context context;

    /**
     * Set by SystemSensorCallback: true after a sensor reading arrives and false after a timeout.
     * It picks the branch checkTodayStep takes.
     */
    volatile boolean sensorReady = false;
    volatile int totalWalkStep;
    /**
     * Last sensor total seen by calculateWalkStep. The jump limit is measured from it.
     */
    volatile int lastSensorStep;
    /**
     * Set once a sensor callback has loaded today's count. Until then setListener does not store
     * the count, so the stored one is not overwritten before it is read.
     */
    volatile boolean stepDataReady;

    private static final String TAG = "LuckyCatPedometerSystemPedometer";

    /**
     * Delay and period, ten seconds, of the WalkTimerTask that calls checkTodayStep.
     */
    static final long CHECK_INTERVAL_MS = 10 * 1000L;

    private IntentFilter intentFilter;
    /**
     * Registered in initData for time and time zone change broadcasts.
     */
    private TimeChangeReceiver timeChangeReceiver;

    /**
     * Largest rise in the sensor total over lastSensorStep that calculateWalkStep still counts.
     */
    private static final int STEP_JUMP_LIMIT = 200;

    /**
     * Largest rise between two listener updates. A larger rise is dropped, and later updates are
     * measured from it.
     */
    private static final int STEP_DELTA_LIMIT = 500;


    /**
     * Private, so the holder's instance is the only one; the count stays zero until a sensor
     * callback or timeout fills it.
     */
    private SystemPedometer() {
        todayWalkStep = 0;
    }

    public static SystemPedometer getInstance() {
        return SystemPedometer.SingletonHolder.getInstance();
    }

    /**
     * 单例
     **/
    public static final class SingletonHolder {

        /**
         * Created when SingletonHolder is first loaded, which the JVM does once, so every
         * getInstance call returns this same object.
         */
        private static SystemPedometer instance = new SystemPedometer();

        private SingletonHolder() {

        }

        public static SystemPedometer getInstance() {
            return instance;
        }
    }

    /**
     * 初始化方法
     * 获取、更新时间
     **/
    @Override
    public final void init(final Context context) {
        StepLogger.log("init_start");
        PedometerLog.print(TAG, "init_start");
        this.context = context;
        // Storage is bound to the application context so it outlives the caller's context; the raw
        // context is kept for later lookups.
        storage = PendantViewPrefs.getInstance(context.getApplicationContext());
        StepLogger.log("update_time_start");
        PedometerLog.print(TAG, "init_start_modify_time");
        // Both outcomes of the time sync lead to initData, so setup continues even when the sync
        // fails.
        TimeSyncCallback callback = new TimeSyncCallback() {
            @Override
            public final void onSyncFinished() {
                PedometerLog.print(TAG, "init_start_modify_time_success");
                StepLogger.log("update_time_end_success");
                initData(context);
            }

            @Override
            public final void onSyncFailed() {
                PedometerLog.print(TAG, "init_start_modify_time_failed");
                StepLogger.log("update_time_end_failed");
                initData(context);
            }
        };
        // Without a request handler local time is used at once; otherwise initData runs when the
        // request reports back.
        ServerTimePedometer.getInstance().syncServerTime(callback);
    }

    private void initData(Context context) {
        // Order matters here. isNewDate must be set before initFakeStep branches on it, and both
        // it and fakeStep must be ready before a sensor callback reads them.
        StepLogger.log("init_data_start");
        //检测是否跨天
        isNewDate = checkNewDate();
        //初始化FakeStep
        initFakeStep();
        //初始化计步传感器
        initSensor(context, new SystemSensorCallback(this));
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeReceiver = new TimeChangeReceiver();
        // Registered last, so a time change that arrives now finds storage and fakeStep already
        // set when it runs checkTodayStep.
        context.registerReceiver(timeChangeReceiver, intentFilter);
        StepLogger.log("init_data_end");
    }

    /**
     * 注册系统计步传感器，并延时检测传感器是否有回调
     **/
    private void initSensor(Context context, SensorCallback callback) {
        // Results come back through the callback's onSensorStep, with the sensor total, or through
        // onSensorTimeout.
        SensorPedometer.getInstance().init(context, callback);
    }

    /**
     * 获取假步数FakeStep
     **/
    private void initFakeStep() {
        StepLogger.log("init_fake_step_start");
        // Storing the offset on a new day lets later starts on the same date reuse it instead of
        // computing it again from a later time.
        if (isNewDate) {
            //是新的一天，获取指定时间的FakeStep
            fakeStep = getCurrentFakeStep();
            //假步数并持久化
            storage.putInt("key_today_fake_step", fakeStep);
        } else {
            //否则读取今天的FakeStep
            fakeStep = storage.getInt("key_today_fake_step", 0);
        }
        PedometerLog.print(TAG, "fake step:" + fakeStep);
        StepLogger.log("init_fake_step_end");
    }

    /**
     * 如果能够获取到sensor
     * 为TodayStartStep进行校准
     **/
    private void initStepData(int totalStep) {
        StepLogger.log("init_step_data");
        //如果是新的一天
        if (isNewDate) {
            PedometerLog.print(TAG, "is new_date");
            //设置今日起始的步数
            todayStartStep = totalStep;
            PedometerLog.print(TAG, "todayStartStep:" + todayStartStep);
            //持久化今日起始点
            storage.putInt("key_today_start_step", todayStartStep);
        }
        //不是新的一天
        else {
            PedometerLog.print(TAG, "is not new_date");
            //从本地读取今日起始步数
            todayStartStep = storage.getInt("key_today_start_step", 0);
            PedometerLog.print(TAG, "todayStartStep:" + todayStartStep);
            adjustStartStep(totalStep);
        }
        // Seeding lastSensorStep with this total gives calculateWalkStep a zero delta, so the
        // first reading is never dropped as a jump.
        lastSensorStep = totalStep;
        calculateWalkStep(totalStep);
        PedometerLog.print(TAG, "todayWalkStep:" + todayWalkStep);
    }

    /**
     * 如果无法获取到实际步数
     * 设置为fakestep
     **/
    private void initStepDataNoSensor() {
        StepLogger.log("init_step_data_no_sensor");
        // Without a sensor, the count is the fake step on a new day; otherwise it is today's
        // stored count, falling back to fakeStep when none is stored.
        if (isNewDate) {
            todayWalkStep = fakeStep;
        } else {
            todayWalkStep = PendantViewPrefs.getInstance(context).getInt("key_today_walk_step", fakeStep);
        }
    }

    /**
     * 如果能够获取到sensor
     * 校准修复TodayStartStep
     **/
    private void adjustStartStep(int totalStep) {
        //如果不是新的一天
        int storeDayWalkStep = storage.getInt("key_today_walk_step", 0);
        PedometerLog.print(TAG, "todayRecordWalkStep:" + storeDayWalkStep);
        int currentWalkStep = totalStep - todayStartStep + fakeStep;
        PedometerLog.print(TAG, "todayWalkStep:" + currentWalkStep);
        PedometerLog.print(TAG, "mFakeStep:" + fakeStep);
        // Only a computed count below the stored one moves the start. For example, a stored count
        // of 3000, fakeStep 100, a stored start of 50000 and a total of 1200 give 1200 - 50000 +
        // 100 = -48700. The start then becomes 1200 - 2900 = -1700, and the count resumes at 1200
        // + 1700 + 100 = 3000.
        if (currentWalkStep < storeDayWalkStep) {
            //重启后备份了今天的走路步数TodayWalkStep，没有备份TodayStartStep
            //则TotalStep应该从上次计算出的TodayWalkStep - fakeStep开始计算
            todayStartStep = totalStep - (storeDayWalkStep - fakeStep);
            PedometerLog.print(TAG, "reboot today start step:" + todayStartStep);
            storage.putInt("key_today_start_step", todayStartStep);
        }
    }

    /**
     * Creates the timer on first use, so one Timer serves every scheduled task.
     */
    private Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    /**
     * Builds a fresh task on every call, since a TimerTask cannot be scheduled a second time.
     */
    private TimerTask getTimerTask() {
        timerTask = new WalkTimerTask(this);
        return timerTask;
    }

    /**
     * 外界检测是否跨天的接口
     * 验证当前时间点是否跨天，跨天需要设置fakestep
     **/
    synchronized void checkTodayStep() {
        // Called from the timer thread and from the time change receiver; synchronized keeps those
        // runs from interleaving. Because checkNewDate stores the date, only the first call after
        // the date changes sees isNewDate true.
        isNewDate = checkNewDate();
        PedometerLog.print(TAG, "checkTodayStep");
        if (sensorReady) {
            // Read the sensor's live total once, so the start step and the calculation use the
            // same value.
            int currentTotalWalkStep = SensorPedometer.getInstance().stepCount;
            if (isNewDate) {
                //设置新的fakeStep
                fakeStep = getCurrentFakeStep();
                //设置新的TodayStartStep
                todayStartStep = currentTotalWalkStep;
                // With the start equal to the current total, calculateWalkStep computes total -
                // total + fakeStep, so the day restarts at exactly fakeStep.
                todayWalkStep = fakeStep;
                storage.putInt("key_today_fake_step", fakeStep);
                storage.putInt("key_today_start_step", todayStartStep);
            }
            calculateWalkStep(currentTotalWalkStep);
            // Stored here as well because calculateWalkStep returns without storing when a reading
            // jumps past STEP_JUMP_LIMIT.
            storage.putInt("key_today_walk_step", todayWalkStep);
        } else {
            // Without a sensor, the count changes only when the day changes, where it resets to
            // the new fake step.
            if (isNewDate) {
                //设置最新的FakeStep
                fakeStep = getCurrentFakeStep();
                //持久化
                storage.putInt("key_today_fake_step", fakeStep);
                todayWalkStep = fakeStep;
                storage.putInt("key_today_walk_step", todayWalkStep);
            }
        }
    }

    /**
     * 根据指定的时间戳，返回一个假定的走路步数
     **/
    private int getCurrentFakeStep() {
        // Uses server time rather than device time, matching the clock checkNewDate reads.
        return FakeStepCalculator.calculate(currentTime());
    }

    /**
     * 获取当前时间戳
     **/
    private static long currentTime() {
        return ServerTimePedometer.getInstance().getServerTime();
    }

    /**
     * 检测是不是一个新的一天(当前时间时区相关)
     **/
    private boolean checkNewDate() {
        //读取上次更新日期
        String date = storage.getString("key_today_date", "");
        PedometerLog.print(TAG, "date :" + date);
        //获取当前时间的日期
        String newDate = DateFormatUtil.format(ServerTimePedometer.getInstance().getServerTime(), "yyyy-MM-dd");
        PedometerLog.print(TAG, "current date :" + newDate);
        boolean isNew = false;
        //如果更新日期不同：是新的一天
        if (!newDate.equalsIgnoreCase(date)) {
            isNew = true;
            // Storing the new date at once makes later calls return false until the date changes
            // again.
            storage.putString("key_today_date", newDate);
        }
        return isNew;
    }

    /**
     * 停止系统计步
     **/
    @Override
    public final void stop() {
        // Detaches only the live update path; checkTodayStep keeps running from the timer and the
        // time change receiver.
        SensorPedometer.getInstance().stepUpdateListener = null;
    }

    @Override
    public final int getSensorStatus() {
        // Returns 1 once a sensor reading has arrived, and 0 before that or after a timeout.
        return sensorReady ? 1 : 0;
    }

    /**
     * 连接系统计步
     **/
    @Override
    public final void setListener(final StepListener listener) {
        /**
         * 添加监听回调
         **/
        SensorPedometer.getInstance().stepUpdateListener = new StepUpdateListener() {
            // Last total seen by this listener. Zero means none yet, so the first update is
            // compared with itself and always passes the limit.
            private int previousStep = 0;

            @Override
            public final void onStepUpdate(int newStep) {

                if (previousStep == 0) {
                    previousStep = newStep;
                }
                // For example, a previous value of 2000 and a new one of 2600 differ by 600, which
                // is over 500. The update is dropped but becomes the base, so a next reading of
                // 2650 is counted.
                if (newStep - previousStep > STEP_DELTA_LIMIT) {
                    previousStep = newStep;
                    return;
                }
                previousStep = newStep;
                //更新步数
                int currentWalkStep = newStep - todayStartStep + fakeStep;
                //步数只增不减
                if (currentWalkStep > todayWalkStep) {
                    todayWalkStep = currentWalkStep;
                }
                // Posting through a Handler on the main looper runs the listener on the main
                // thread whatever thread delivers the update. The count is not stored here;
                // calculateWalkStep and checkTodayStep persist it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        if (listener != null) {
                            listener.onStepChanged(getStepCount());
                        }
                    }
                });
            }
        };
        if (stepDataReady) {
            storage.putInt("key_today_walk_step", todayWalkStep);
        }
        // Sends the current count once right away, so the listener has a value before the first
        // sensor update.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onStepChanged(getStepCount());
                }
            }
        });
    }

    @Override
    public final int getStepCount() {
        return todayWalkStep;
    }

    /**
     * 根据传感器总步数计算今日步数并持久化
     **/
    void calculateWalkStep(int newStep) {
        // A reading more than STEP_JUMP_LIMIT above lastSensorStep is ignored, but later readings
        // are measured from it. A negative delta passes this check.
        int stepDelta = newStep - lastSensorStep;

        // For example, with lastSensorStep at 1000, a reading of 1300 gives a delta of 300, which
        // is over 200. It is dropped and becomes the base, so a following 1350 gives 50 and is
        // counted.
        if (stepDelta > STEP_JUMP_LIMIT) {
            lastSensorStep = newStep;
            return;
        }
        int currentWalkStep = newStep - todayStartStep + fakeStep;
        PedometerLog.print(TAG, "calculateTodayWalkStep:currentWalkStep" + currentWalkStep);

        // The count is only raised, so a lower computed value, such as after a negative delta,
        // leaves todayWalkStep unchanged.
        if (currentWalkStep > todayWalkStep) {
            todayWalkStep = currentWalkStep;
        }
        PedometerLog.print(TAG, "calculateTodayWalkStep:mTodayWalkStep" + todayWalkStep);

        lastSensorStep = newStep;
        storage.putInt("key_today_walk_step", todayWalkStep);
    }

    @Override
    public final boolean isSupported() {
        return SensorPedometer.getInstance().isSupported();
    }

    final class TimeChangeReceiver extends BroadcastReceiver {
        /**
         * 监听广播
         **/
        public final void onReceive(Context context, Intent intent) {
            // Both actions run the same day check, since either can move the current date.
            if (intent == null) {
                return;
            }
            //修改系统时间后触发
            if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
                checkTodayStep();
            }//修改时区
            else if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                checkTodayStep();
            }
        }
    }
}
