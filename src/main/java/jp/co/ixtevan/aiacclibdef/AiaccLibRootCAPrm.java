/*
 * Parcelable holder for a single certificate date string, which defaults to empty and is parceled
 * as one string.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

public class AiaccLibRootCAPrm implements Parcelable{

    private String     kCertDt;               // !< 証明書日付

	public static final Creator<AiaccLibRootCAPrm> CREATOR = new  Creator<AiaccLibRootCAPrm>() {

		@Override
		public AiaccLibRootCAPrm createFromParcel(Parcel source) {
			return new AiaccLibRootCAPrm(source);
		}

		@Override
		public AiaccLibRootCAPrm[] newArray(int size) {
			return new AiaccLibRootCAPrm[size];
		}
	};

    public  AiaccLibRootCAPrm(){
        kCertDt = "";       // !< 証明書日付
    } ;
    /**
     * Starts empty, then takes the parcel's only value, which is null if null was written.
     */
    private  AiaccLibRootCAPrm(Parcel source){
        kCertDt = "";       // !< 証明書日付
		kCertDt = source.readString() ;
    } ;

    public String  getkCertDt(){
        return  this.kCertDt ;
    	} ;

    public void  setkCertDt( String kCertDt ){
        this.kCertDt = kCertDt ;
    } ;


	@Override
	public int describeContents() {
		return 0 ;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The single value written here is the one the private constructor reads back.
		dest.writeString(kCertDt);


	}
}
