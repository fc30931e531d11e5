/*
 * Holds the MQTT server URL, client certificate and private key as strings and moves them through
 * Android Parcels; setters overwrite single fields, and AiaccLibDevicePrm writes into its nested
 * instance through them.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

public class AiaccLibIotPrm implements Parcelable
{
    public static final Creator<AiaccLibIotPrm> CREATOR = new Creator<AiaccLibIotPrm>()
    {
        public AiaccLibIotPrm createFromParcel(Parcel source)
        {
            return new AiaccLibIotPrm(source);
        }

        public AiaccLibIotPrm[] newArray(int size)
        {
            return new AiaccLibIotPrm[size];
        }
    };

    private String kServerUrl = "";     /* mqtt server url*/
    private String kClientCert = "";    /* mqtt models(証明書)情報*/
    private String kPrivateKey = "";    /* mqtt models(秘密鍵)情報*/

    public String getkClientCert()
    {
        return (kClientCert);
    }
    public String getkPrivateKey()
    {
        return (kPrivateKey);
    }
    public String getkServerUrl()
    {
        return (kServerUrl);
    }

    public void setkClientCert(String kClientCert)
    {
        this.kClientCert = kClientCert;
    }
    public void setkPrivateKey(String kPrivateKey)
    {
        this.kPrivateKey = kPrivateKey;
    }
    public void setkServerUrl(String kServerUrl)
    {
        this.kServerUrl = kServerUrl;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order is URL, certificate, key; the Parcel constructor reads in the same order, so
        // reordering either side swaps values between fields.
        dest.writeString(this.kServerUrl);
        dest.writeString(this.kClientCert);
        dest.writeString(this.kPrivateKey);
    }

    public AiaccLibIotPrm()
    {
        return;
    }

    /**
     * Values come straight from the parcel, so a field written as null stays null here instead of
     * taking the "" default.
     */
    private AiaccLibIotPrm(Parcel in)
    {
        this.kServerUrl = in.readString();
        this.kClientCert = in.readString();
        this.kPrivateKey = in.readString();
    }
}
