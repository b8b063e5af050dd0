/*
 * A dialog that cannot be cancelled, whose single padded TextView shows the message. setMessage
 * stores the text in a volatile field for getMessage and posts the view update to the UI thread.
 */
package cn.galtalix.car.android.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * Shows one line of text while something runs; setMessage may be called from any thread.
 */
public class LoadingDialog extends Dialog {

    private final TextView messageView;
    private volatile String message = "";

    public LoadingDialog(Context context) {
        super(context);
        messageView = new TextView(context);
        messageView.setPadding(48, 48, 48, 48);
        setContentView(messageView);
        // The back key and outside taps cannot close it; only dismiss() does, for example through
        // CommonUtils.dismissDialog.
        setCancelable(false);
    }

    public void setMessage(final String message) {
        this.message = message;
        messageView.post(new Runnable() {
            @Override
            public void run() {
                messageView.setText(message);
            }
        });
    }

    public String getMessage() {
        return message;
    }
}
