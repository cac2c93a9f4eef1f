/*
 * Builds and shows a purchase prompt whose first button reads "Subscribe" when inReview is true
 * and "Start free trial" otherwise. Trial and restore clicks go to the listener and leave the
 * dialog open; only the close button dismisses it.
 */
package com.evronia.photoeditor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.evronia.photoeditor.R;

public class DialogBuy extends Dialog {

    public interface BuyClickListener {
        void onClickFreeTrial();

        void onClickRestore();
    }

    public DialogBuy(Context context, final BuyClickListener listener, boolean inReview) {
        super(context);
        setContentView(R.layout.dialog_buy);
        Button btnTrial = findViewById(R.id.btnTrial);
        btnTrial.setText(inReview ? "Subscribe" : "Start free trial");
        btnTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickFreeTrial();
            }
        });
        findViewById(R.id.btnRestore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickRestore();
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Showing happens in the constructor, so creating an instance is enough to display the
        // prompt.
        show();
    }
}
