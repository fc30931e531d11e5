/*
 * Carries the identifiers and topic strings for one endpoint exchange, plus a result code and a
 * token string, and moves them through Android Parcels. A new instance starts with prop id, client
 * id and the two topic strings read from the AppPrefs singleton, and callers may then overwrite
 * them through setters. writeToParcel and the Parcel constructor share one fixed field order.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

public class AiaccLibEndpointPrm implements Parcelable
{
    public static final Creator<AiaccLibEndpointPrm> CREATOR = new Creator<AiaccLibEndpointPrm>()
    {
        public AiaccLibEndpointPrm createFromParcel(Parcel source)
        {
            return new AiaccLibEndpointPrm(source);
        }

        public AiaccLibEndpointPrm[] newArray(int size)
        {
            return new AiaccLibEndpointPrm[size];
        }
    };

    /**
     * Field initializers run in every constructor, including the Parcel one, so each instance
     * reads these preferences before any parcel values replace them; a stored value that is not a
     * String makes the cast throw ClassCastException.
     */
    private String kPropId = (String) AppPrefs.getInstance().getValue("prop_id", "");            /* prop id*/
    private String kCliId = (String) AppPrefs.getInstance().getValue("client_id", "");           /* client id*/
    private int nRsltCd = 0;                                                                /* result code*/
    private String kSndHRC = (String) AppPrefs.getInstance().getValue("gwgroup_topic", "");      /* hierarchy情報送信先*/
    private String kReplyHRC = (String) AppPrefs.getInstance().getValue("client_topic", "");     /* hierarchy返答内容*/
    /**
     * Not taken from preferences; it stays empty until setkTokenInf is called or a parcel supplies
     * it.
     */
    private String kTokenInf = "";                                                          /* token情報*/


    public String getkCliId()
    {
        return (kCliId);
    }
    public String getkPropId()
    {
        return (kPropId);
    }
    public String getkReplyHRC()
    {
        return (kReplyHRC);
    }
    public String getkSndHRC()
    {
        return (kSndHRC);
    }
    public String getkTokenInf()
    {
        return (kTokenInf);
    }
    public int getnRsltCd()
    {
        return (nRsltCd);
    }

    public void log(String tag)
    {
        String logLine;

        logLine = "result cd  : " + getnRsltCd();
        logLine = "prop id    : " + getkPropId();
        logLine = "client id  : " + getkCliId();
        logLine = "send  HRC  : " + getkSndHRC();
        logLine = "reply HRC  : " + getkReplyHRC();
        logLine = "token Info : " + getkTokenInf();
    }

    public void setkCliId(String kCliId)
    {
        this.kCliId = kCliId;
    }
    public void setkPropId(String kPropId)
    {
        this.kPropId = kPropId;
    }
    public void setkReplyHRC(String kReplyHRC)
    {
        this.kReplyHRC = kReplyHRC;
    }
    public void setkSndHRC(String kSndHRC)
    {
        this.kSndHRC = kSndHRC;
    }
    public void setkTokenInf(String kTokenInf)
    {
        this.kTokenInf = kTokenInf;
    }
    public void setnRsltCd(int nRsltCd)
    {
        this.nRsltCd = nRsltCd;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.kPropId);
        dest.writeString(this.kCliId);

        // The int sits between the two ids and the three topic and token strings; the constructor
        // reads them in this same order, so moving one would shift every later value.
        dest.writeInt(this.nRsltCd);

        dest.writeString(this.kSndHRC);
        dest.writeString(this.kReplyHRC);
        dest.writeString(this.kTokenInf);
    }

    /**
     * The preference-backed fields already hold their values here, since initializers run before
     * this body.
     */
    public AiaccLibEndpointPrm()
    {
        return;
    }

    private AiaccLibEndpointPrm(Parcel in)
    {
        this.kPropId = in.readString();
        this.kCliId = in.readString();

        this.nRsltCd = in.readInt();

        this.kSndHRC = in.readString();
        this.kReplyHRC = in.readString();
        this.kTokenInf = in.readString();
    }
}
