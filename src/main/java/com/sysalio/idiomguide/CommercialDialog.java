/*
 * Builds and shows a custom modal dialog with a title, a message, and up to three text buttons.
 * `show` is the two-button form and passes null for the third button. `showWithLink` fills the
 * `dialog_reference_notice` layout, hides any button whose label is blank, and wires each visible
 * button to its optional `Runnable`. After `dialog.show()`, `styleWindow` sizes, centres and dims
 * the window.
 */
package com.sysalio.idiomguide;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sysalio.quizreward.R;

public final class CommercialDialog {
    private CommercialDialog() {
    }

    public static void show(
            Activity activity,
            String title,
            String message,
            String positiveText,
            String negativeText,
            boolean cancelable,
            Runnable positiveAction,
            Runnable negativeAction
    ) {
        // The null tertiary text makes `showWithLink` hide the third button, and the tertiary
        // action is never used.
        showWithLink(activity, title, message, positiveText, negativeText, null, cancelable,
                positiveAction, negativeAction, null);
    }

    public static void showWithLink(
            Activity activity,
            String title,
            String message,
            String positiveText,
            String negativeText,
            String tertiaryText,
            boolean cancelable,
            Runnable positiveAction,
            Runnable negativeAction,
            Runnable tertiaryAction
    ) {
        // If the activity is gone or going, nothing is shown and no callback ever runs, so callers
        // get neither action.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_reference_notice);
        dialog.setCancelable(cancelable);
        // Touching outside never closes the dialog. When `cancelable` is true, only the back key
        // or an explicit cancel can close it without a button.
        dialog.setCanceledOnTouchOutside(false);

        TextView titleView = dialog.findViewById(R.id.dialogTitle);
        TextView messageView = dialog.findViewById(R.id.dialogMessage);
        ScrollView messageScroll = dialog.findViewById(R.id.dialogMessageScroll);
        TextView negativeButton = dialog.findViewById(R.id.dialogNegativeButton);
        TextView positiveButton = dialog.findViewById(R.id.dialogPositiveButton);
        TextView tertiaryButton = dialog.findViewById(R.id.dialogTertiaryButton);
        titleView.setText(title == null ? "" : title);
        // The message goes through `UserMessage.friendly` first. The length checks below measure
        // that result, not the raw argument.
        String displayMessage = UserMessage.friendly(message);
        messageView.setText(displayMessage);
        if (displayMessage.length() > 140) {
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            // The scroll area is capped at the smaller of 36% of screen height and 270dp. For
            // example, a 2400px-tall screen at density 3 gives min(864, 810) = 810px. Shorter
            // messages keep the layout's own height.
            int maxHeight = Math.min(
                    (int) (screenHeight * 0.36f),
                    (int) (270 * activity.getResources().getDisplayMetrics().density)
            );
            messageScroll.getLayoutParams().height = maxHeight;
            messageScroll.setVerticalScrollBarEnabled(true);
        }
        // A null or blank label falls back to a fixed default label, so the positive button is
        // always visible.
        positiveButton.setText(positiveText == null || positiveText.trim().isEmpty()
                ? "知道了" : positiveText);
        positiveButton.setOnClickListener(view -> {
            // The dialog is dismissed before the action runs, so an action that opens another
            // dialog or finishes the activity starts from a closed dialog.
            dialog.dismiss();
            if (positiveAction != null) {
                positiveAction.run();
            }
        });

        if (negativeText == null || negativeText.trim().isEmpty()) {
            negativeButton.setVisibility(View.GONE);
            // Without a negative button, the divider between the buttons is hidden as well,
            // leaving a single full-width button.
            dialog.findViewById(R.id.groupButtonDivider).setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(view -> {
                dialog.dismiss();
                if (negativeAction != null) {
                    negativeAction.run();
                }
            });
        }

        if (tertiaryText == null || tertiaryText.trim().isEmpty()) {
            tertiaryButton.setVisibility(View.GONE);
        } else {
            tertiaryButton.setVisibility(View.VISIBLE);
            tertiaryButton.setText(tertiaryText);
            // Unlike the other two buttons, the tertiary button does not dismiss the dialog, so
            // its action runs while the dialog stays open.
            tertiaryButton.setOnClickListener(view -> {
                if (tertiaryAction != null) {
                    tertiaryAction.run();
                }
            });
        }

        // Messages longer than 80 characters are start-aligned instead of using the layout's own
        // gravity.
        if (displayMessage.length() > 80) {
            messageView.setGravity(Gravity.START);
        }
        if (cancelable && negativeAction != null) {
            // Cancelling through the back key runs the same action as the negative button. A
            // button press calls `dismiss`, not `cancel`, so this listener does not also fire
            // after a click.
            dialog.setOnCancelListener(ignored -> negativeAction.run());
        }

        dialog.show();
        // Window sizing is applied after `show()`, on the window the dialog is displayed in.
        styleWindow(activity, dialog);
    }

    static void styleWindow(Activity activity, Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int maxWidth = (int) (340 * activity.getResources().getDisplayMetrics().density);
        // The width is the smaller of 86% of screen width and 340dp. For example, 1080px wide at
        // density 3 gives min(928, 1020) = 928px.
        params.width = Math.min((int) (screenWidth * 0.86f), maxWidth);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.50f;
        window.setAttributes(params);
    }
}
