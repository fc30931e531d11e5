/*
 * Holds a path split at "/" into parts, with a part count, and can join the parts back or pick out
 * the second part. setAkHierarchy(String) sets both the parts and the count, while
 * setAkHierarchy(String[]) replaces only the parts. After that array setter, getCallMethod and
 * getnNum follow the new array only once setnNum is called.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

public class AiaccLibHierarchyPrm implements Parcelable
{
    public static final Creator<AiaccLibHierarchyPrm> CREATOR = new Creator<AiaccLibHierarchyPrm>()
    {
        public AiaccLibHierarchyPrm createFromParcel(Parcel source)
        {
            return new AiaccLibHierarchyPrm(source);
        }

        public AiaccLibHierarchyPrm[] newArray(int size)
        {
            return new AiaccLibHierarchyPrm[size];
        }
    };
    private int nNum;       /* hierarchy数*/
    /* hierarchy parts split at "/"; index 1 holds the call method */
    private String[] akHierarchy;

    /**
     * Joins parts with "/" and stops at the first null or empty one, so ["a","b",null,...] gives
     * "a/b" and the constructor's all-null array gives "".
     */
    public String getAkHierarchyWithSlash()
    {
        StringBuilder akHierarchyWithSlash = new StringBuilder();

        if (null != akHierarchy)
        {
            for (String str : akHierarchy)
            {
                if( (null == str) || (str.equals("")) )
                {
                    break;
                }
                if (akHierarchyWithSlash.length() == 0)
                {
                    akHierarchyWithSlash = new StringBuilder(str);
                }
                else
                {
                    akHierarchyWithSlash.append("/");
                    akHierarchyWithSlash.append(str);
                }
            }
        }
        return akHierarchyWithSlash.toString();
    }

    public String getCallMethod()
    {
        // Checks nNum instead of the array, so "a/b/c" (nNum 3) returns "b" and "a" (nNum 1)
        // returns "".
        return (nNum > 1) ? akHierarchy[1] : "";
    }
    public int getnNum()
    {
        return (nNum);
    }

    public void setAkHierarchy(String akHierarchy)
    {
        String[] hrcArray;

        // At most eight parts, so the eighth keeps any further slashes. "a/b/c" gives 3 parts,
        // and a later "w/x/y/z" on the same instance gives 4.
        hrcArray = akHierarchy.split("/", 8);
        // Uses the first split's part count as the limit, which yields those same parts. An empty
        // string gives one empty part, so nNum becomes 1, and a null argument throws.
        this.akHierarchy = akHierarchy.split("/", hrcArray.length);
        nNum = hrcArray.length;
    }
    public void setAkHierarchy(String[] akHierarchy)
    {
        if( null == akHierarchy )
        {
            this.akHierarchy = null;
        }
        else
        {
            this.akHierarchy = akHierarchy.clone();
        }
    }
    public void setnNum(int nNum)
    {
        this.nNum = nNum;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.nNum);
        dest.writeStringArray(this.akHierarchy);
    }

    public AiaccLibHierarchyPrm()
    {
        // Eight slots, the most parts setAkHierarchy(String) keeps.
        akHierarchy = new String[8];
    }

    public AiaccLibHierarchyPrm(String hierarchy)
    {
        akHierarchy = new String[8];
        setAkHierarchy(hierarchy);
    }

    private AiaccLibHierarchyPrm(Parcel in)
    {
        this.nNum = in.readInt();
        // createStringArray returns null when writeToParcel wrote a null array, so the parts may
        // be null after unparceling.
        this.akHierarchy = in.createStringArray();
    }
}
