package call.timeout;

import androidx.core.util.Consumer;

import jp.co.ixtevan.aiacclibdef.AiaccLibUnLockedCtlPrm;

/**
 * {@code CallEventListener} is implemented by call objects that take part in
 * unlock exchanges. One method issues a request and the other receives an
 * unlock result.
 */
public interface CallEventListener {
    /**
     * Issues an unlock request for the supplied key number; the callback
     * receives the result.
     */
    void requestUnlock(int iKeyNo, Consumer<AiaccLibUnLockedCtlPrm> callback);
    /**
     * Receives the result of an unlock request.
     */
    void onUnlockResponse(int mid, AiaccLibUnLockedCtlPrm prm);
}
