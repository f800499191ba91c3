/*
 * Decodes status frames from a vehicle controller into shared vehicle state and readable report
 * text. Each get method takes one raw frame, reads its fields from byte 1 onward, updates fields
 * on this object and returns text for display. Several results depend on earlier calls.
 * getDeviceInfo sets the gear ratios, pole count and wheel size that produce hallToKm, which
 * getMileage, getCyclic and getCarSpeed multiply by pulse counts. getElectric sets Qmax, which
 * getCyclic uses for the percentage and which both getCyclic and getMileage pass to the
 * remaining-mileage rule.
 */
package com.quamerio.ope.ble;

import com.quamerio.ope.util.FormatUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 车辆信息基类
 */
public class BaseCar {
    private static final int GENERIC_MODE = 0;              //通用版
    private static final int ONE_CLICK_MODE = 1;            //一键通
    private static final int TWO_WAY_MODE = 2;              //双向控制版
    private static final double RATIO = 1.356;             //轮胎周长系数
    private static final double HALL = 6;                   //霍尔元件个数
    private static final double Q_DEVIATION = 0.0;     //电量误差  正数为多记小数为少计
    /**
     * Total charge count, decoded from bytes 1–4 of the frame given to getElectric; while it is
     * still zero, getCyclic reports 0% and marks low energy.
     */
    public long Qmax;
    /**
     * Remaining charge count, rewritten by both getElectric and getCyclic, each reading a
     * different byte range of its own frame.
     */
    public long Qremainder;
    private long Qthis;

    /**
     * Starts as 0, the generic mode, and is changed only by a recognised mode byte in
     * getDeviceInfo.
     */
    private int communicationMode;      //通讯方式   0 通用版  1 一键通  2 双向控制版

    private double gearRatioMotor;      //电机齿轮变速比
    private double gearRatioWheel;      //后轮齿轮变速比
    private double poleNumber;          // 极对数
    private double wheelDiameter;       //轮径
    private double batteryAH;           //电池安数

    /**
     * Stays 0 until getDeviceInfo computes it, so pulse-based mileage and speed read as zero
     * before then.
     */
    private double hallToKm;             //霍尔圈数对应的公里数

    public boolean isGuarded = true;        //车的临时设防、撤防状态
    /**
     * getErrorStatus sets this from the fault byte on every call: false for any non-zero byte,
     * true otherwise.
     */
    public boolean isHealthy = true;
    public boolean isLowEnergy = false;
    private int[] pcbVersion = {0, 0};

    private int[] hardVersion = new int[]{0, 0, 0};

    public String code = "";
    /**
     * Rebuilt on every getErrorStatus call with one entry per checked fault; a HashMap gives no
     * fixed key order.
     */
    public Map<String, String> errorStatus = new HashMap();
    /**
     * After a getErrorStatus call, this holds only the names of active faults separated by
     * newlines, or an empty string when none are set.
     */
    public String mErrorStatus = "无故障";
    private int hallSpeed;            //霍尔速度
    private String carSpeed;          //小车实际速度  km/h
    private String strMaxMileage;       //最大里程
    private double maxMileage;          //最大里程

    public double remainderMileage;     //剩余里程
    public String strRemainderMileage;  //字符串格式剩余里程

    private String strThisMileage;      //本次里程
    private double thisMileage;         //本次里程


    /**
     * Text such as 75%, written by both getElectric and getCyclic.
     */
    public String electricityPercent;   //剩余电量百分比

    private String seatStatus = "鞍座锁状态";


    private boolean isEndurance;         //续航设置是否成功

    /**
     * Static, so the value written by getDeviceInfo is shared by every instance.
     */
    public static int enduranceFunction;//续航功能


    private double motorMperimeter;


    public boolean isElectOpen;         //是否开电子锁

    private boolean isContrConnect;     //控制器是否连接


    /**
     * The day count is a big-endian 16-bit value from bytes 2 and 3, so 0x01, 0x2C gives 300 days;
     * bytes 4 to 6 are single-byte hours, minutes and seconds.
     */
    public String getDeadline(byte[] data) {
        StringBuilder mString = new StringBuilder();
        int day = (FormatUtil.unsignedByteToInt(data[2]) << 8) | FormatUtil.unsignedByteToInt(data[3]);
        int hour = FormatUtil.unsignedByteToInt(data[4]);
        int minute = FormatUtil.unsignedByteToInt(data[5]);
        int second = FormatUtil.unsignedByteToInt(data[6]);
        mString.append(day + "天");
        mString.append(hour + "小时");
        mString.append(minute + "分");
        mString.append(second + "秒");
        return mString.toString();
    }


    public String getGuardStatus(byte[] data) {
        String str = "数据错误";
        // Only status 0 clears the guard flag; statuses 1–4 and any unknown value leave the
        // vehicle guarded, and an unknown value keeps the data-error text.
        switch (data[1]) {
            case 0:
                str = "解锁状态";
                isGuarded = false;
                break;
            case 1:
                isGuarded = true;
                str = "控制器断开连接";
                break;
            case 2:
                isGuarded = true;
                str = "租期到期";
                break;
            case 3:
                isGuarded = true;
                str = "ATCmd";
                break;
            case 4:
                isGuarded = true;
                str = "防盗器遥控上锁";
                break;
            default:

                isGuarded = true;
                break;
        }
        return str;
    }


    public String getDeviceInfo(byte[] data) {
        StringBuilder mString = new StringBuilder();

        int[] arrays = FormatUtil.arrayByteToInt(data);

        // A mode byte outside 0–2 leaves communicationMode at its previous value and adds no mode
        // line to the text.
        switch (arrays[2]) {
            case GENERIC_MODE:
                communicationMode = arrays[2];
                mString.append("\n通讯方式:通用版\n");
                break;
            case ONE_CLICK_MODE:
                communicationMode = arrays[2];
                mString.append("\n通讯方式:一键通\n");
                break;
            case TWO_WAY_MODE:
                communicationMode = arrays[2];
                mString.append("\n通讯方式:双向控制版\n");
                break;
        }

        gearRatioMotor = arrays[3];
        gearRatioWheel = arrays[4];
        poleNumber = arrays[5];
        wheelDiameter = arrays[6];
        batteryAH = arrays[7];
        enduranceFunction = arrays[8];

        // 7.979645340118075 = π × 2.54（英寸轮径换算为周长）
        motorMperimeter = (wheelDiameter * 7.979645340118075 / 100);
        // Example with wheelDiameter 10, poleNumber 4 and both gear ratios 1: perimeter 10 ×
        // 7.9796 / 100 = 0.79796, times 1.356 gives 1.08204, and dividing by 4 × 6 × 1000 = 24000
        // gives about 0.0000451 per Hall pulse.
        hallToKm = motorMperimeter * RATIO / (poleNumber * HALL * 1000) / gearRatioMotor * gearRatioWheel;

        mString.append("电机齿轮变速比:");
        mString.append(gearRatioMotor);
        mString.append("\n");
        mString.append("后轮齿轮变速比");
        mString.append(gearRatioWheel);
        mString.append("\n");
        mString.append("极对数");
        mString.append(poleNumber);
        mString.append("\n");
        mString.append("轮径");
        mString.append(wheelDiameter);
        mString.append("\n");
        mString.append("电池安时数");
        mString.append(batteryAH);

        return mString.toString();
    }


    public String getErrorStatus(byte[] data) {
        errorStatus.clear();
        mErrorStatus = "";
        int[] arrays = FormatUtil.arrayByteToInt(data);

        if (arrays[1] != 0)
            isHealthy = false;

        // Each checked bit of byte 1 adds a fault or normal entry; for example 0x11 marks motor
        // phase loss and the controller as faulty. Bits 0x02 and 0x04 are not examined.
        if ((arrays[1] & 0x01) > 0) {
            errorStatus.put("电机缺相", "故障");
            mErrorStatus += "\n电机缺相";
        } else {
            errorStatus.put("电机缺相", "正常");
        }

        if ((arrays[1] & 0x08) > 0) {
            errorStatus.put("欠压保护", "故障");
            mErrorStatus += "\n欠压保护故障";
        } else {
            errorStatus.put("欠压保护", "正常");
        }

        if ((arrays[1] & 0x10) > 0) {
            errorStatus.put("控制器", "故障");
            mErrorStatus += "\n控制器故障";
        } else {
            errorStatus.put("控制器", "正常");
        }

        if ((arrays[1] & 0x20) > 0) {
            errorStatus.put("转把", "故障");
            mErrorStatus += "\n转把故障";
        } else {
            errorStatus.put("转把", "正常");
        }

        if ((arrays[1] & 0x40) > 0) {
            errorStatus.put("霍尔", "故障");
            mErrorStatus += "\n霍尔故障";
        } else {
            errorStatus.put("霍尔", "正常");
        }

        if ((arrays[1] & 0x80) > 0) {
            errorStatus.put("通讯线", "故障");
            mErrorStatus += "\n通讯线故障";
        } else {
            errorStatus.put("通讯线", "正常");
        }

        StringBuilder mString = new StringBuilder();

        // Lists every checked item with its state, faulty or not, in the map's iteration order.
        for (String key : errorStatus.keySet()) {
            mString.append("\n");
            mString.append(key);
            mString.append(errorStatus.get(key));
        }

        // Drops the leading newline of the first fault entry.
        if (arrays[1] != 0) {
            isHealthy = false;
            mErrorStatus = mErrorStatus.replaceFirst("\n", "");
        } else
            isHealthy = true;

        return mString.toString();
    }


    public String getElectric(byte[] data) {
        // Each 32-bit count is built from four bytes passed to FormatUtil.bytesTolong highest
        // index first: bytes 1–4 total, 5–8 remaining, 9–12 this trip.
        Qmax = FormatUtil.bytesTolong(data[4], data[3], data[2], data[1]);
        Qremainder = FormatUtil.bytesTolong(data[8], data[7], data[6], data[5]);
        Qthis = FormatUtil.bytesTolong(data[12], data[11], data[10], data[9]);

        if (Qmax == 0) {
            isLowEnergy = true;
            electricityPercent = "0.5%";
        } else {
            // The ratio uses long division, so the percent is truncated before rounding:
            // Qremainder 1499 and Qmax 2000 give 149900 / 2000 = 74, shown as 74%. Low energy
            // holds only when that truncated value is 0 or less.
            isLowEnergy = (Qremainder * 100) / Qmax <= Q_DEVIATION;

            if (isLowEnergy)
                electricityPercent = ((Qremainder * 100) / Qmax) + "%";
            else
                electricityPercent = Math.round(((Qremainder * 100) / Qmax - Q_DEVIATION) / (1 - Q_DEVIATION)) + "%";
        }

        StringBuilder mString = new StringBuilder();
        mString.append("\n总电量:");
        mString.append(Qmax);
        mString.append("\n");
        mString.append("剩余电量:");
        mString.append(Qremainder);
        mString.append("\n");
        mString.append("本次电量:");
        mString.append(Qthis);
        mString.append("\n");
        mString.append("剩余百分比:");
        mString.append(electricityPercent);

        return mString.toString();
    }


    public String getMileage(byte[] data) {
        StringBuilder mString = new StringBuilder();

        // In generic mode, RATIO is divided out of the km per pulse before mileage is computed.
        double km = hallToKm;
        if (communicationMode == GENERIC_MODE)
            km /= RATIO;

        // The three distances use the same byte layout as the charge counts in getElectric, each
        // count multiplied by the adjusted distance per pulse.
        maxMileage = km * FormatUtil.bytesTolong(data[4], data[3], data[2], data[1]);
        remainderMileage = km * FormatUtil.bytesTolong(data[8], data[7], data[6], data[5]);
        thisMileage = km * FormatUtil.bytesTolong(data[12], data[11], data[10], data[9]);

        strMaxMileage = FormatUtil.setPrecision(maxMileage, 2) + "公里";
        // The pulse-based remaining distance is replaced by the charge-ratio rule, which uses the
        // Qmax and Qremainder left by the last getElectric or getCyclic call.
        remainderMileage = getNewRemainderMileage(Qmax, Qremainder, remainderMileage);
        strRemainderMileage = FormatUtil.setPrecision(remainderMileage, 0) + "公里";


        strThisMileage = FormatUtil.setPrecision(thisMileage, 2) + "公里";

        mString.append("\n总里程:");
        mString.append(strMaxMileage);
        mString.append("\n");
        mString.append("剩余里程:");
        mString.append(strRemainderMileage);
        mString.append("\n");
        mString.append("本次里程:");
        mString.append(strThisMileage);

        return mString.toString();
    }


    public String getErrorHistory(byte[] data) {
        int[] arrays = FormatUtil.arrayByteToInt(data);

        String str = "\n数据错误";
        // Byte 1 selects the reply kind; only kind 0 reads a count, taken from byte 2, and unknown
        // kinds keep the data-error text.
        switch (arrays[1]) {
            case 0:
                str = "\n历史故障：" + arrays[2] + " 条";
                break;
            case 1:
                str = "\n历史故障信息";
                break;
            case 2:
                str = "\n删除历史故障成功";
                break;
        }

        return str;
    }


    public String getCyclic(byte[] data) {

        StringBuilder mString = new StringBuilder();

        // The fault text goes into the result, and the call also refreshes isHealthy, errorStatus
        // and mErrorStatus.
        mString.append(getErrorStatus(data));

        // 只更新版本号，不拼入返回结果
        getVersion(data);

        // Here remaining charge comes from bytes 2–5 and remaining pulses from bytes 6–9, a
        // different layout from getElectric and getMileage.
        Qremainder = FormatUtil.bytesTolong(data[5], data[4], data[3], data[2]);

        if (Qmax == 0) {
            isLowEnergy = true;
            electricityPercent = "0%";
        } else {
            isLowEnergy = (Qremainder * 100) / Qmax <= 0;

            if (isLowEnergy)
                electricityPercent = ((Qremainder * 100) / Qmax) + "%";
            else
                electricityPercent = Math.round(((Qremainder * 100) / Qmax - Q_DEVIATION) / (1 - Q_DEVIATION)) + "%";
        }

        // Unlike in getMileage, hallToKm is used as is, with no division by RATIO in generic mode.
        remainderMileage = hallToKm * FormatUtil.bytesTolong(data[9], data[8], data[7], data[6]);


        remainderMileage = getNewRemainderMileage(Qmax, Qremainder, remainderMileage);

        strRemainderMileage = FormatUtil.setPrecision(remainderMileage, 0) + "公里";

        mString.append("\n电量百分比:");
        mString.append(electricityPercent);

        mString.append("\n剩余里程:");
        mString.append(strRemainderMileage);

        return mString.toString();
    }


    public String getCarSpeed(byte[] data) {
        int[] arrays = FormatUtil.arrayByteToInt(data);
        // Speed pulses are big-endian over bytes 1 and 2, so 0x00, 0x64 gives 100.
        hallSpeed = (arrays[1] << 8) | arrays[2];
        // Example: with hallToKm 0.0000451 and hallSpeed 100, 0.0000451 / 1.356 × 100 / 0.5 × 3600
        // gives about 23.94 km/h.
        carSpeed = FormatUtil.setPrecision(hallToKm / RATIO * hallSpeed / 0.5 * (3600) , 2) + "km/h";

        StringBuilder mString = new StringBuilder();

        mString.append("\n霍尔速度：");
        mString.append(hallSpeed);
        mString.append("\n电动车速度：");
        mString.append(carSpeed);

        return mString.toString();
    }

    public String getContrcConnect(byte[] data) {
        String str = "\n控制器断开";

        // Any non-zero byte 1 counts as connected.
        if (data[1] == 0x00) {
            isContrConnect = false;
        } else {
            isContrConnect = true;
        }

        if (isContrConnect) {
            str = "\n控制器连接";
        }

        return str;
    }


    public String getEndurance(byte[] data) {
        String str = "";

        // Only exactly 0x01 reports success; every other value is a failure.
        if (data[1] == 0x01) {
            isEndurance = true;
        } else {
            isEndurance = false;
        }

        if (isEndurance) {
            str = "\n续航设置成功";
        } else {
            str = "\n续航设置失败";
        }
        return str;
    }



    public String getVersion(byte[] data) {
        int[] arrays = FormatUtil.arrayByteToInt(data);

        // Bytes 1–2 form the PCB version and bytes 3–5 the firmware version, which is also kept in
        // code as a dotted string such as 1.2.3.
        pcbVersion[0] = arrays[1];
        pcbVersion[1] = arrays[2];
        hardVersion[0] = arrays[3];
        hardVersion[1] = arrays[4];
        hardVersion[2] = arrays[5];

        code = hardVersion[0] + "." + hardVersion[1] + "." + hardVersion[2];

        StringBuilder mString = new StringBuilder();

        mString.append("\nPCB版本号：");
        mString.append(pcbVersion[0]);
        mString.append(".");
        mString.append(pcbVersion[1]);

        mString.append("\n固件版本号：");
        mString.append(hardVersion[0]);
        mString.append(".");
        mString.append(hardVersion[1]);
        mString.append(".");
        mString.append(hardVersion[2]);

        return mString.toString();
    }

    public String getElecLock(byte[] data) {
        String str = "\n电子锁开启";


        // Only 0x01 means open; the initial text is always overwritten by one of the two branches
        // below.
        if (data[1] == 0x01) {
            isElectOpen = true;
        } else {
            isElectOpen = false;
        }

        if (isElectOpen) {
            str = "\n电子锁开启";
        } else {
            str = "\n电子锁关闭";
        }


        return str;
    }

    public String getErrorCmd(byte[] data) {
        String str = "未知命令";

        // Codes outside 1–4 keep the default text, which, unlike the others, has no leading
        // newline.
        switch (data[1]) {
            case 1:
                str = "\n未知命令";
                break;
            case 2:
                str = "\n命令格式错误";
                break;
            case 3:
                str = "\n未发送连接命令";
                break;
            case 4:
                str = "\n重复发送连接命令";
                break;
        }

        return str;
    }

    /**
     * Scales remaining distance by the charge ratio a. At 0.5 or more, the given mileage is kept.
     * Between 0.25 and 0.5 it becomes a × 126 − 31.5, so 0.4 gives 18.9 and 0.25 gives 0. Below
     * 0.25 it is 0. The result is also stored in remainderMileage. If both counts are zero the
     * ratio is NaN, no branch matches, and the stored value is returned unchanged.
     */
    public double getNewRemainderMileage(long Qm, long Qr, double mileage) {
        double a = (float) Qr / (float) Qm;
        if (a >= 0.5) {
            remainderMileage = mileage;
        } else if (a >= 0.25 && a <= 0.5) {
            remainderMileage = (a * 1.26 * 100) - 31.5;
        } else if (a < 0.25) {
            remainderMileage = 0;
        }

        return remainderMileage;
    }


    public void getSeatStatus(byte[] data) {
        // Code 0x04 and any unlisted value leave seatStatus unchanged; nothing is returned, so the
        // outcome is only stored.
        switch (data[1]) {
            case 0x00:
                seatStatus = "鞍座锁解锁状态";
                break;
            case 0x01:
                seatStatus = "鞍座锁上锁状态";
                break;
            case 0x02:
                seatStatus = "鞍座锁解锁执行中";
                break;
            case 0x03:
                seatStatus = "鞍座锁上锁执行中";
                break;
            case 0x05:
                seatStatus = "打卡失败，请在电机停止状态打开鞍座锁";
                break;
            case 0x06:
                seatStatus = "发热保护，此时为上锁状态，请在20s后再试";
                break;
        }
    }
}
