/*
 * Keeps an ordered list of topic strings and sends it through a Parcel together with the separate
 * count field nNum. Callers add, replace, read and clear entries by index.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Topic情報パラメータクラス
 *
 */
public class AiaccLibTopicPrm implements Parcelable {

	/**
	 * Topic数（Parcel転送用、getNumはリストの件数を返す）
	 */
	private	int				nNum = 0;
	/**
	 * Topic
	 */
	private	List<String>	akTopicS = new ArrayList<String>();
	
	/**
	 * コンストラクタ
	 */
	public AiaccLibTopicPrm() {
		super();
	}

	/**
	 * Topic追加
	 * @param topic
	 */
	public void addTopic(String topic) {
		akTopicS.add(topic);
	}

	/**
	 * Topicクリア
	 */
	public void clearTopic() {
		akTopicS.clear();
	}

	/**
	 * Topic数取得
	 * @return
	 */
	public int getNum() {
		// Reports the live list size, which is independent of nNum. For example, after two
		// addTopic calls this returns 2 while nNum keeps whatever it held.
		return akTopicS.size();
	}

	/**
	 * Topic取得
	 * @param index
	 * @return
	 */
	public String getTopic(int index) {
		// Valid indexes run from 0 to getNum() - 1, and any other index makes the ArrayList throw
		// IndexOutOfBoundsException. setTopic has the same range and replaces an entry rather than
		// inserting one.
		return akTopicS.get(index);
	}
	
	/**
	 * ログ出力
	 */
	public void log(String tag) {
		String msg = tag;
		msg = msg + "num                : " + getNum() + "\n";
		for( int i = 0 ; i < getNum() ; i++ ) {
			msg = msg + "Topic[" + i + "]           : " + getTopic(i) + "\n";
		}
	}
	
	/**
	 * Topicセット
	 * @param index
	 * @param topic
	 */
	public void setTopic(int index,String topic) {
		akTopicS.set(index, topic);
	}

	/**
	 * Parcelable実装用メソッド
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable実装用メソッド
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt( this.nNum );
		dest.writeList( this.akTopicS );
	}

	/**
	 * Parcelable実装用メソッド
	 */
	public static final Parcelable.Creator<AiaccLibTopicPrm> CREATOR = new Parcelable.Creator<AiaccLibTopicPrm>() {
		public AiaccLibTopicPrm createFromParcel(Parcel in) {
			return new AiaccLibTopicPrm(in);
		}

		public AiaccLibTopicPrm[] newArray(int size) {
			return new AiaccLibTopicPrm[size];
		}
	};

	/**
	 * Parcelable実装用メソッド
	 */
	private AiaccLibTopicPrm(Parcel in) {
		this.nNum = in.readInt();
		// readList appends into akTopicS, which the field initializer has already set to an empty
		// list, so the rebuilt object holds only the parcel's topics.
		in.readList(this.akTopicS, String.class.getClassLoader());
	}
}
