/*
 * Describes one media session endpoint: IP address and port, sound and video codec and
 * payload-type arrays, a FEC payload type, fingerprint, ufrag and password strings, a candidate
 * list with a separate count, and sound and video SSRCs. The int arrays are copied on every get
 * and set, so callers never share them with the object. getkCandiDate, by contrast, hands out the
 * live list that addkCandiDate and clearCandiDate also change. The copy constructor builds an
 * independent copy, and writeToParcel and the private Parcel constructor carry the same fields in
 * one fixed order.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AiaccLibMediaPrm implements Parcelable
{
    /**
     * Android looks up this field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<AiaccLibMediaPrm> CREATOR = new Creator<AiaccLibMediaPrm>()
    {
        public AiaccLibMediaPrm createFromParcel(Parcel source)
        {
            return new AiaccLibMediaPrm(source);
        }

        public AiaccLibMediaPrm[] newArray(int size)
        {
            return new AiaccLibMediaPrm[size];
        }
    };
    private String kIpAddr = "0.0.0.0";     /* ip address*/
    private int nPort = 0;                  /* port*/
    private int[] anSoundCodec;             /* sound codec*/
    private int[] anVideoCodec;             /* video codec*/
    private int[] anSoundPayloadType;       /* sound payload type*/
    private int[] anVideoPayloadType;       /* video payload type*/
    private int nFecPayloadType = 0;        /* fec payload type*/
    private String kFP = "";                /* fingerprint*/
    private String kUfrag = "";             /* ufrag*/
    private String kPwd = "";               /* pwd*/
    /**
     * Kept apart from kCandiDate: addkCandiDate and clearCandiDate leave it unchanged, so it
     * matches the list size only if the caller sets it.
     */
    private int nCandiNum = 0;              /* candidate number*/
    private List<String> kCandiDate;        /* candidate list*/
    private int nSoundSsrc = 0;             /* sound ssrc*/
    private int nVideoSsrc = 0;             /* video ssrc*/

    /**
     * Filled by getArrayCandiDate each time it runs and not written to a Parcel, so it reflects
     * the list only as of the last such call.
     */
    private String[] kCandiDateArray;

    /**
     * Appends to the list that every constructor creates; duplicates are kept and nCandiNum does
     * not change.
     */
    public void addkCandiDate(String kCandiDate)
    {
        this.kCandiDate.add(kCandiDate);
    }

    public void clearCandiDate()
    {
        this.kCandiDate.clear();
    }

    /**
     * Returns a copy, so changing the returned array leaves this object untouched; a null field
     * gives null.
     */
    public int[] getAnSoundCodec()
    {
        int[] myAnSoundCodec;

        if( anSoundCodec == null )
        {
            myAnSoundCodec = null;
        }
        else
        {
            myAnSoundCodec = anSoundCodec.clone();
        }
        return (myAnSoundCodec);
    }
    public int[] getAnSoundPayloadType()
    {
        int[] myAnSoundPayloadType;

        if( anSoundPayloadType == null )
        {
            myAnSoundPayloadType = null;
        }
        else
        {
            myAnSoundPayloadType = anSoundPayloadType.clone();
        }
        return (myAnSoundPayloadType);
    }
    public int[] getAnVideoCodec()
    {
        int[] myAnVideoCodec;

        if( anVideoCodec == null )
        {
            myAnVideoCodec = null;
        }
        else
        {
            myAnVideoCodec = anVideoCodec.clone();
        }
        return (myAnVideoCodec);
    }
    public int[] getAnVideoPayloadType()
    {
        int[] myAnVideoPayloadType;
        if( anVideoPayloadType == null )
        {
            myAnVideoPayloadType = null;
        }
        else
        {
            myAnVideoPayloadType = anVideoPayloadType.clone();
        }
        return (myAnVideoPayloadType);
    }
    /**
     * Copies the list into a fresh array, caches it in kCandiDateArray and returns a clone, so
     * neither the cache nor the list can be changed through the result; an empty list gives a
     * zero-length array.
     */
    public String[] getArrayCandiDate()
    {
        List<String> array = new ArrayList<>();
        for (String str : kCandiDate)
        {
            array.add(str);
        }
        kCandiDateArray = array.toArray(new String[array.size()]);
        if( kCandiDateArray == null )
        {
            return null;
        }
        return (kCandiDateArray.clone());
    }

    /**
     * Reads straight from the list; an idx outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public String getCandiDate(int idx)
    {
        return (kCandiDate.get(idx));
    }
    /**
     * Returns the live list, not a copy, so adding or removing through it changes this object.
     */
    public List<String> getkCandiDate()
    {
        return (kCandiDate);
    }
    public String getkFP()
    {
        return (kFP);
    }
    public String getkIpAddr()
    {
        return (kIpAddr);
    }
    public String getkPwd()
    {
        return (kPwd);
    }
    public String getkUfrag()
    {
        return (kUfrag);
    }
    public int getnCandiNum()
    {
        return (nCandiNum);
    }
    public int getnFecPayloadType()
    {
        return (nFecPayloadType);
    }
    public int getnPort()
    {
        return (nPort);
    }
    public int getnSoundSsrc()
    {
        return (nSoundSsrc);
    }
    public int getnVideoSsrc()
    {
        return (nVideoSsrc);
    }

    public void log(String tag)
    {
        String logLine;

        logLine = "fingerprint        : " + getkFP();
        logLine = "user fragment      : " + getkUfrag();
        logLine = "user password      : " + getkPwd();

        logLine = "user ip address    : " + getkIpAddr();
        logLine = "user port          : " + getnPort();

        logLine = "sound source       : " + getnSoundSsrc();
        logLine = "video source       : " + getnVideoSsrc();

        logLine = "sound codec        : " + Arrays.toString(getAnSoundCodec());
        logLine = "sound payload type : " + Arrays.toString(getAnSoundPayloadType());
        logLine = "video codec        : " + Arrays.toString(getAnVideoCodec());
        logLine = "video payload type : " + Arrays.toString(getAnVideoPayloadType());

        logLine = "array candi date   : " + Arrays.toString(getArrayCandiDate());

        logLine = "candi num          : " + getnCandiNum();
        logLine = "fec payload type   : " + getnFecPayloadType();
    }

    /**
     * Stores a copy of value so later edits by the caller do not reach this object; null clears
     * the array.
     */
    public void setAnSoundCodec(int[] value)
    {
        if( value == null )
        {
            this.anSoundCodec = null;
        }
        else
        {
            this.anSoundCodec = value.clone();
        }
    }
    public void setAnSoundPayloadType(int[] value)
    {
        if( value == null )
        {
            this.anSoundPayloadType = null;
        }
        else
        {
            this.anSoundPayloadType = value.clone();
        }
    }
    public void setAnVideoCodec(int[] value)
    {
        if( value == null )
        {
            this.anVideoCodec = null;
        }
        else
        {
            this.anVideoCodec = value.clone();
        }
    }
    public void setAnVideoPayloadType(int[] value)
    {
        if( value == null )
        {
            this.anVideoPayloadType = null;
        }
        else
        {
            this.anVideoPayloadType = value.clone();
        }
    }
    public void setkFP(String kFP)
    {
        this.kFP = kFP;
    }
    public void setkIpAddr(String kIpAddr)
    {
        this.kIpAddr = kIpAddr;
    }
    public void setkPwd(String kPwd)
    {
        this.kPwd = kPwd;
    }
    public void setkUfrag(String kUfrag)
    {
        this.kUfrag = kUfrag;
    }
    public void setnCandiNum(int nCandiNum)
    {
        this.nCandiNum = nCandiNum;
    }
    public void setnFecPayloadType(int nFecPayloadType)
    {
        this.nFecPayloadType = nFecPayloadType;
    }
    public void setnPort(int nPort)
    {
        this.nPort = nPort;
    }
    public void setnSoundSsrc(int nSoundSsrc)
    {
        this.nSoundSsrc = nSoundSsrc;
    }
    public void setnVideoSsrc(int nVideoSsrc)
    {
        this.nVideoSsrc = nVideoSsrc;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.kIpAddr);
        dest.writeInt(this.nPort);

        // Each array goes in with its length (null as -1); the Parcel constructor reads it back as
        // written.
        dest.writeIntArray(this.anSoundCodec);
        dest.writeIntArray(this.anVideoCodec);
        dest.writeIntArray(this.anSoundPayloadType);
        dest.writeIntArray(this.anVideoPayloadType);
        dest.writeInt(this.nFecPayloadType);

        dest.writeString(this.kFP);
        dest.writeString(this.kUfrag);
        dest.writeString(this.kPwd);

        dest.writeInt(this.nCandiNum);
        // writeList tags each element with its type; the constructor's readList decodes them with
        // the String class loader.
        dest.writeList(this.kCandiDate);

        dest.writeInt(this.nSoundSsrc);
        dest.writeInt(this.nVideoSsrc);
    }

    /**
     * Arrays start zero-filled and the candidate list empty, so the array getters and candidate
     * methods work without null checks until a setter passes null.
     */
    public AiaccLibMediaPrm()
    {
        // Two entries per array.
        this.anSoundCodec = new int[2];
        this.anVideoCodec = new int[2];
        this.anSoundPayloadType = new int[2];
        this.anVideoPayloadType = new int[2];

        this.kCandiDate = new ArrayList<String>();
    }

    /**
     * Builds an independent copy: the array getters already return clones, and the candidate list
     * is rebuilt element by element, so later changes to either object do not reach the other. A
     * null Prm throws NullPointerException at the first getter.
     */
    public AiaccLibMediaPrm(AiaccLibMediaPrm Prm)
    {
        this.kIpAddr = Prm.getkIpAddr();
        this.nPort = Prm.getnPort();

        this.anSoundCodec = Prm.getAnSoundCodec();
        this.anVideoCodec = Prm.getAnVideoCodec();
        this.anSoundPayloadType = Prm.getAnSoundPayloadType();
        this.anVideoPayloadType = Prm.getAnVideoPayloadType();
        this.nFecPayloadType = Prm.getnFecPayloadType();

        this.kFP = Prm.getkFP();
        this.kUfrag = Prm.getkUfrag();
        this.kPwd = Prm.getkPwd();

        this.nCandiNum = Prm.getnCandiNum();
        this.kCandiDate = new ArrayList<String>();
        for (String str : Prm.getkCandiDate())
        {
            this.kCandiDate.add(str);
        }
        this.kCandiDateArray = Prm.getArrayCandiDate();

        this.nSoundSsrc = Prm.getnSoundSsrc();
        this.nVideoSsrc = Prm.getnVideoSsrc();
    }

    private AiaccLibMediaPrm(Parcel in)
    {
        this.kIpAddr = in.readString();
        this.nPort = in.readInt();

        this.anSoundCodec = in.createIntArray();
        this.anVideoCodec = in.createIntArray();
        this.anSoundPayloadType = in.createIntArray();
        this.anVideoPayloadType = in.createIntArray();

        this.nFecPayloadType = in.readInt();
        this.kFP = in.readString();
        this.kUfrag = in.readString();
        this.kPwd = in.readString();
        this.nCandiNum = in.readInt();

        // readList appends into an existing list, so a new one is made first; the count and the
        // list travel separately, just as they are stored.
        this.kCandiDate = new ArrayList<>();
        in.readList(this.kCandiDate, String.class.getClassLoader());

        // The SSRCs come last in both methods, so a new field must go in at the same position on
        // both sides.
        this.nSoundSsrc = in.readInt();
        this.nVideoSsrc = in.readInt();
    }
}
