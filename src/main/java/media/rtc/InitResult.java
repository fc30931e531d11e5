package media.rtc;

/**
 * MediaChannel.open の結果。result が 0 の場合のみ channel が使用できる。
 */
public class InitResult {
    /** メディアライブラリの処理結果（0: 正常） */
    public short result;
    /** 開いたメディアチャネル（失敗時は解放済み） */
    public MediaChannel channel;

    InitResult(short result, MediaChannel channel) {
        this.result = result;
        this.channel = channel;
    }
}
