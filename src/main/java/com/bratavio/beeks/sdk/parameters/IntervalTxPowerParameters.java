/*
 * Mutable holder for two TX power bytes, two float advertisement rates and an advertisement type
 * byte. Values are stored as given, with no validation. The no-argument constructor leaves the
 * numbers at 0 and 0.0f.
 */
package com.bratavio.beeks.sdk.parameters;

public class IntervalTxPowerParameters
{
    private byte txEnergySaving;
    private byte txStandard;
    private float advRateEnergySaving;
    private float advRateStandard;
    private byte advertisementType;

    /**
     * Here the type comes last. The frame-type callbacks of BeaconConfigurationListener place the
     * type before the two rates, so mapping between the two needs care with the argument order.
     */
    public IntervalTxPowerParameters(byte txEnergySaving, byte txStandard, float advRateEnergySaving, float advRateStandard, byte advertisementType)
    {
        this.txEnergySaving = txEnergySaving;
        this.txStandard = txStandard;
        this.advRateEnergySaving = advRateEnergySaving;
        this.advRateStandard = advRateStandard;
        this.advertisementType = advertisementType;
    }

    public IntervalTxPowerParameters()
    {
    }

    public byte getTxEnergySaving()
    {
        return txEnergySaving;
    }

    public void setTxEnergySaving(byte txEnergySaving)
    {
        this.txEnergySaving = txEnergySaving;
    }

    public byte getTxStandard()
    {
        return txStandard;
    }

    public void setTxStandard(byte txStandard)
    {
        this.txStandard = txStandard;
    }

    public float getAdvRateEnergySaving()
    {
        return advRateEnergySaving;
    }

    public void setAdvRateEnergySaving(float advRateEnergySaving)
    {
        this.advRateEnergySaving = advRateEnergySaving;
    }

    public float getAdvRateStandard()
    {
        return advRateStandard;
    }

    public void setAdvRateStandard(float advRateStandard)
    {
        this.advRateStandard = advRateStandard;
    }

    public byte getAdvertisementType()
    {
        return advertisementType;
    }

    public void setAdvertisementType(byte advertisementType)
    {
        this.advertisementType = advertisementType;
    }
}
