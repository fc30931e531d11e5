/*
 * Holds the MQTT server URL, client certificate, private key, prop id and client id as strings,
 * each defaulting to "", and moves them through Android Parcels. writeToParcel and the private
 * Parcel constructor keep one fixed order: the three connection strings, then prop id, then client
 * id.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

public class AiaccLibMqttPrm implements Parcelable
{
    /**
     * Android rebuilds instances through this field, found by the name CREATOR; newArray serves
     * typed arrays.
     */
    public static final Creator<AiaccLibMqttPrm> CREATOR = new Creator<AiaccLibMqttPrm>()
    {
        public AiaccLibMqttPrm createFromParcel(Parcel source)
        {
            return new AiaccLibMqttPrm(source);
        }

        public AiaccLibMqttPrm[] newArray(int size)
        {
            return new AiaccLibMqttPrm[size];
        }
    };

    private String kServerUrl = "";     /* mqtt server url*/
    private String kClientCert = "";    /* mqtt models(証明書)情報*/
    private String kPrivateKey = "";    /* mqtt models(秘密鍵)情報*/
    private String kPropId = "";        /* prop id*/
    private String kCliId = "";         /* client id*/

    public String getkCliId()
    {
        return (kCliId);
    }
    public String getkClientCert()
    {
        return (kClientCert);
    }
    public String getkPrivateKey()
    {
        return (kPrivateKey);
    }
    public String getkPropId()
    {
        return (kPropId);
    }
    public String getkServerUrl()
    {
        return (kServerUrl);
    }

    public void log(String tag)
    {
        String logLine;

        logLine = "ServerURL     : " + getkServerUrl();
        logLine = "ClientCert    : " + getkClientCert();
        logLine = "client id     : " + getkCliId();
        logLine = "Private Key   : " + getkPrivateKey();
        logLine = "Prop Id       : " + getkPropId();
    }

    public void setkClientCert(String kClientCert)
    {
        this.kClientCert = kClientCert;
    }
    /**
     * Writes kCliId, the field getkCliId returns and the last value written to a Parcel.
     */
    public void setkClientID(String kCliId)
    {
        this.kCliId = kCliId;
    }
    public void setkPrivateKey(String kPrivateKey)
    {
        this.kPrivateKey = kPrivateKey;
    }
    public void setkPropId(String kPropId)
    {
        this.kPropId = kPropId;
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
        dest.writeString(this.kServerUrl);
        dest.writeString(this.kClientCert);
        dest.writeString(this.kPrivateKey);

        // Reordering these writes without the same change to the constructor would swap values
        // between fields, since a Parcel stores no names.
        dest.writeString(this.kPropId);
        dest.writeString(this.kCliId);
    }

    public AiaccLibMqttPrm()
    {
        return;
    }

    /**
     * A field written as null comes back null here rather than taking the "" default.
     */
    private AiaccLibMqttPrm(Parcel in)
    {
        this.kServerUrl = in.readString();
        this.kClientCert = in.readString();
        this.kPrivateKey = in.readString();

        this.kPropId = in.readString();
        this.kCliId = in.readString();
    }
}
