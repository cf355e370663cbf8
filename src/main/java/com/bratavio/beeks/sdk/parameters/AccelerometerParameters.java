/*
 * Mutable holder for nine raw byte settings of the accelerometer, passed as one unit. Values are
 * stored exactly as given, with no range checks. The no-argument constructor leaves every field at
 * 0, so a caller building one field by field must set each value it needs.
 */
package com.bratavio.beeks.sdk.parameters;

public class AccelerometerParameters
{
    /**
     * Because Java bytes are signed, values above 127 must be cast in and read back negative, for
     * example (byte) 200 is returned as -56.
     */
    private byte enableFlags;
    private byte motionCfg;
    private byte motionThr;
    private byte motionDbn;
    private byte transCfg;
    private byte transThr;
    private byte transDbn;
    private byte rateCfg;
    private byte advCycle;

    /**
     * All nine parameters are bytes and are positional, so swapping two arguments compiles without
     * error. Keep the order identical to the field order.
     */
    public AccelerometerParameters(byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle)
    {
        this.enableFlags = enableFlags;
        this.motionCfg = motionCfg;
        this.motionThr = motionThr;
        this.motionDbn = motionDbn;
        this.transCfg = transCfg;
        this.transThr = transThr;
        this.transDbn = transDbn;
        this.rateCfg = rateCfg;
        this.advCycle = advCycle;
    }

    /**
     * Leaves every field at 0 until it is set through the setters.
     */
    public AccelerometerParameters()
    {
    }

    public byte getEnableFlags()
    {
        return enableFlags;
    }

    public void setEnableFlags(byte enableFlags)
    {
        this.enableFlags = enableFlags;
    }

    public byte getMotionCfg()
    {
        return motionCfg;
    }

    public void setMotionCfg(byte motionCfg)
    {
        this.motionCfg = motionCfg;
    }

    public byte getMotionThr()
    {
        return motionThr;
    }

    public void setMotionThr(byte motionThr)
    {
        this.motionThr = motionThr;
    }

    public byte getMotionDbn()
    {
        return motionDbn;
    }

    public void setMotionDbn(byte motionDbn)
    {
        this.motionDbn = motionDbn;
    }

    public byte getTransCfg()
    {
        return transCfg;
    }

    public void setTransCfg(byte transCfg)
    {
        this.transCfg = transCfg;
    }

    public byte getTransThr()
    {
        return transThr;
    }

    public void setTransThr(byte transThr)
    {
        this.transThr = transThr;
    }

    public byte getTransDbn()
    {
        return transDbn;
    }

    public void setTransDbn(byte transDbn)
    {
        this.transDbn = transDbn;
    }

    public byte getRateCfg()
    {
        return rateCfg;
    }

    public void setRateCfg(byte rateCfg)
    {
        this.rateCfg = rateCfg;
    }

    public byte getAdvCycle()
    {
        return advCycle;
    }

    public void setAdvCycle(byte advCycle)
    {
        this.advCycle = advCycle;
    }
}
