// Stand-in for the QQ open SDK (not served by any registry here): the listener that share and
// sign-in requests answer.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
