package app.call;

/**
 * Error that ended a call. The code is the message ID (or step code) that failed; the category is
 * the result code of the reply or the library, or 50 for a response timeout and 51 for RTP
 * inactivity.
 */
public class CallFault {
    private final int code;
    private final int category;

    public CallFault(int code, int category) {
        this.code = code;
        this.category = category;
    }

    /** 失敗したメッセージID（または処理コード）を返却する。 */
    public int getCode() {
        return code;
    }

    public int getMid() {
        return code;
    }

    public int getMessageId() {
        return code;
    }

    /** 応答の結果コード、または 50（応答タイムアウト）・51（RTP途絶）を返却する。 */
    public int getCategory() {
        return category;
    }

    public int getReplyCode() {
        return category;
    }

    public int getStatusCode() {
        return category;
    }
}
