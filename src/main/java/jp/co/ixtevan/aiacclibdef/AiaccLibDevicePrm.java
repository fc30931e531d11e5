/*
 * Holds one device's connection settings and identifiers as strings and an int result code, plus
 * nested MQTT server settings and two hierarchy records, and moves them across Android Parcels.
 * Callers fill it through setters. The three setkSrvInfo_ methods write into the nested
 * AiaccLibIotPrm instead of replacing it. setkMTInfo and setkSTInfo hand a slash-separated string
 * to the nested AiaccLibHierarchyPrm. writeToParcel and the private Parcel constructor must keep
 * the same field order, since Parcel data carries no field names.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

public class AiaccLibDevicePrm implements Parcelable
{
    /**
     * Android finds this field by the name CREATOR when it rebuilds the object from a Parcel;
     * createFromParcel goes through the private Parcel constructor.
     */
    public static final Creator<AiaccLibDevicePrm> CREATOR = new Creator<AiaccLibDevicePrm>()
    {
        public AiaccLibDevicePrm createFromParcel(Parcel source)
        {
            return new AiaccLibDevicePrm(source);
        }

        public AiaccLibDevicePrm[] newArray(int size)
        {
            return new AiaccLibDevicePrm[size];
        }
    };

    private String kURL = "";       /* http接続し情報*/
    private String kDevInfo = "";   /* 装置情報*/
    private int nRsltCd = 0;        /* result code*/

    private String kCliID = "";     /* client id*/

    /**
     * Created when the object is built, so the setkSrvInfo_ setters have an object to write into
     * on a new instance.
     */
    private AiaccLibIotPrm kSrvInfo = new AiaccLibIotPrm();     /* mqtt サーバ情報*/

    private AiaccLibHierarchyPrm kMTInfo = new AiaccLibHierarchyPrm();    /* 親機階層情報*/
    private AiaccLibHierarchyPrm kSTInfo = new AiaccLibHierarchyPrm();    /* 子機階層情報*/

    private String kPropID = "";    /* prop id*/
    private String kSrvRootCA = ""; /* サーバー証明書*/
    private String kSrvURL = "";    /* サーバーurl*/
    private String kSysVer = "";    /* システムバージョン情報*/

    public String getkCliID()
    {
        return (kCliID);
    }
    public String getkDevInfo()
    {
        return (kDevInfo);
    }
    public AiaccLibHierarchyPrm getkMTInfo()
    {
        return (kMTInfo);
    }
    public String getkPropID()
    {
        return (kPropID);
    }
    public AiaccLibHierarchyPrm getkSTInfo()
    {
        return (kSTInfo);
    }
    /**
     * Returns the nested object itself, so changes made through it and through the setkSrvInfo_
     * setters land in the same instance.
     */
    public AiaccLibIotPrm getkSrvInfo()
    {
        return (kSrvInfo);
    }
    public String getkSrvRootCA()
    {
        return (kSrvRootCA);
    }
    public String getkSrvURL()
    {
        return (kSrvURL);
    }
    public String getkSysVer()
    {
        return (kSysVer);
    }
    public String getkURL()
    {
        return (kURL);
    }
    public int getnRsltCd()
    {
        return (nRsltCd);
    }

    public void setkCliID(String kCliID)
    {
        this.kCliID = kCliID;
    }
    public void setkDevInfo(String kDevInfo)
    {
        this.kDevInfo = kDevInfo;
    }
    /**
     * Passes hierarchy to the parent record's setAkHierarchy(String), which splits it at "/" and
     * sets the part count, so "a/b" gives two parts; a null hierarchy throws from split.
     */
    public void setkMTInfo(int cnt, String hierarchy, int len)
    {
        this.kMTInfo.setAkHierarchy(hierarchy);
    }
    public void setkPropID(String kPropID)
    {
        this.kPropID = kPropID;
    }
    public void setkSTInfo(int cnt, String hierarchy, int len)
    {
        this.kSTInfo.setAkHierarchy(hierarchy);
    }
    public void setkSrvInfo_kClientCert(String kClientCert)
    {
        this.kSrvInfo.setkClientCert(kClientCert);
    }
    public void setkSrvInfo_kPrivateKey(String kPrivateKey)
    {
        this.kSrvInfo.setkPrivateKey(kPrivateKey);
    }
    public void setkSrvInfo_kServerUrl(String kServerUrl)
    {
        this.kSrvInfo.setkServerUrl(kServerUrl);
    }
    public void setkSrvRootCA(String kSrvRootCA)
    {
        this.kSrvRootCA = kSrvRootCA;
    }
    public void setkSrvURL(String kSrvURL)
    {
        this.kSrvURL = kSrvURL;
    }
    public void setkSysVer(String kSysVer)
    {
        this.kSysVer = kSysVer;
    }
    public void setkURL(String kURL)
    {
        this.kURL = kURL;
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
        dest.writeString(this.kURL);
        dest.writeString(this.kDevInfo);
        dest.writeInt(this.nRsltCd);
        dest.writeString(this.kCliID);

        // writeParcelable records the nested class name before its fields, and the constructor's
        // readParcelable needs that name to rebuild the object.
        dest.writeParcelable(this.kSrvInfo, flags);

        dest.writeParcelable(this.kMTInfo, flags);
        dest.writeParcelable(this.kSTInfo, flags);

        dest.writeString(this.kPropID);
        dest.writeString(this.kSrvRootCA);
        dest.writeString(this.kSrvURL);
        dest.writeString(this.kSysVer);
    }

    public AiaccLibDevicePrm()
    {
        return;
    }

    private AiaccLibDevicePrm(Parcel in)
    {
        this.kURL = in.readString();
        this.kDevInfo = in.readString();
        this.nRsltCd = in.readInt();
        this.kCliID = in.readString();

        // Each nested object is read with its own class's loader so the class name written by
        // writeParcelable can be resolved; the read order must match writeToParcel.
        this.kSrvInfo = in.readParcelable(AiaccLibIotPrm.class.getClassLoader());

        this.kMTInfo = in.readParcelable(AiaccLibHierarchyPrm.class.getClassLoader());
        this.kSTInfo = in.readParcelable(AiaccLibHierarchyPrm.class.getClassLoader());

        this.kPropID = in.readString();
        this.kSrvRootCA = in.readString();
        this.kSrvURL = in.readString();
        this.kSysVer = in.readString();
    }
}
