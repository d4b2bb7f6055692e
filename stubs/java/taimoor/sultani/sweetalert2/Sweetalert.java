/*
 * Stand-in for the Sweetalert dialog library (taimoor.sultani.sweetalert2), which no registry
 * serves here. Only what the app calls: a dialog of a given type with a title, a text and confirm
 * and cancel buttons whose listeners receive the dialog. The views are built in code, so the
 * dialog needs no resources of its own.
 */
package taimoor.sultani.sweetalert2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Setters only store their values, and refresh() copies them into the views; before onCreate has
 * built the views, refresh() returns at once, so settings made before show() take effect when
 * onCreate calls refresh(). The warning mark shows only for WARNING_TYPE, and a title or text that
 * is null or empty hides its view. A click on either button passes the dialog to that button's
 * listener, or dismisses the dialog when no listener is set.
 */
public class Sweetalert extends Dialog {
    /**
     * The type the app passes (3): a warning, shown with a warning mark above the title.
     */
    public static final int WARNING_TYPE = 3;

    public interface OnSweetClickListener {
        void onClick(Sweetalert sweetalert);
    }

    private final int alertType;
    private String titleText;
    private String contentText;
    private String confirmText = "OK";
    private String cancelText = "Cancel";
    private boolean showConfirm = true;
    private boolean showCancel = false;
    private OnSweetClickListener confirmListener;
    private OnSweetClickListener cancelListener;

    private LinearLayout root;
    private TextView markView;
    private TextView titleView;
    private TextView contentView;
    private Button confirmButton;
    private Button cancelButton;

    public Sweetalert(Context context, int alertType) {
        super(context);
        this.alertType = alertType;
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context context = getContext();
        int pad = dp(20);

        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        markView = new TextView(context);
        markView.setText("!");
        markView.setTextSize(40);
        markView.setTextColor(Color.rgb(0xF8, 0xBB, 0x86));
        markView.setGravity(Gravity.CENTER);
        root.addView(markView, wrap());

        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setTextColor(Color.rgb(0x57, 0x57, 0x57));
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView, wrap());

        contentView = new TextView(context);
        contentView.setTextSize(15);
        contentView.setTextColor(Color.rgb(0x79, 0x79, 0x79));
        contentView.setGravity(Gravity.CENTER);
        contentView.setPadding(0, dp(10), 0, dp(10));
        root.addView(contentView, wrap());

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);

        cancelButton = new Button(context);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(Sweetalert.this);
                } else {
                    dismiss();
                }
            }
        });
        buttons.addView(cancelButton, wrap());

        confirmButton = new Button(context);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(Sweetalert.this);
                } else {
                    dismiss();
                }
            }
        });
        buttons.addView(confirmButton, wrap());

        root.addView(buttons, wrap());
        setContentView(root);
        refresh();
    }

    public Sweetalert setTitleText(String text) {
        titleText = text;
        refresh();
        return this;
    }

    public Sweetalert setContentText(String text) {
        contentText = text;
        refresh();
        return this;
    }

    public Sweetalert showConfirmButton(boolean show) {
        showConfirm = show;
        refresh();
        return this;
    }

    public Sweetalert showCancelButton(boolean show) {
        showCancel = show;
        refresh();
        return this;
    }

    public Sweetalert setConfirmText(String text) {
        confirmText = text;
        refresh();
        return this;
    }

    public Sweetalert setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    /**
     * Sets the cancel button's text and listener, and shows the button.
     */
    public Sweetalert setCancelButton(String text, OnSweetClickListener listener) {
        cancelText = text;
        cancelListener = listener;
        showCancel = true;
        refresh();
        return this;
    }

    /**
     * Fades the dialog's content out, then dismisses it.
     */
    public void dismissWithAnimation() {
        if (root == null || !isShowing()) {
            dismiss();
            return;
        }
        root.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }).start();
    }

    private void refresh() {
        if (root == null) {
            return;
        }
        markView.setVisibility(alertType == WARNING_TYPE ? View.VISIBLE : View.GONE);
        titleView.setText(titleText);
        titleView.setVisibility(titleText == null || titleText.isEmpty() ? View.GONE : View.VISIBLE);
        contentView.setText(contentText);
        contentView.setVisibility(contentText == null || contentText.isEmpty() ? View.GONE : View.VISIBLE);
        confirmButton.setText(confirmText);
        confirmButton.setVisibility(showConfirm ? View.VISIBLE : View.GONE);
        cancelButton.setText(cancelText);
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
