/*
 * Builds a styled dialog from DialogParams. The constructor registers the dialog with its context
 * when that context is a DialogHost, applies cancelability, and picks a progress or normal layout;
 * bindContent then fills in the message or list, rotation, title, image, buttons and listeners.
 * onStop unregisters the dialog from the host, and the key handlers turn volume keys into direct
 * volume changes.
 */
package com.pelvalia.ui;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalia.player.R;
import com.pelvalia.util.AppContextHolder;
import com.pelvalia.util.LogTagFactory;

/**
 * Dialog with a consistent style, shown inside a rotate layout.
 */
public class SmartDialog extends Dialog implements DialogSupport {

    private static final String TAG = LogTagFactory.getTag(SmartDialog.class);
    private ListView listView;
    private RotateLayout rotateLayout;
    private TextView messageText;
    private TextView progressText;

    private DialogHost owner = null;
    private Handler handler;

    /**
     * p must be non-null here, since p.theme is read before anything else.
     */
    SmartDialog(Context context, DialogParams p) {
        super(context, p.theme);

        // If owner is a dialog host, then add this dialog to its list.
        if (context instanceof DialogHost) {
            DialogHost host = (DialogHost) context;
            // The registration lasts until onStop, which removes the dialog from the same host.
            host.registerDialog(this);
            owner = host;
        }
        // This is the initial value only; bindContent turns cancelling back on whenever an
        // onCancelListener is given.
        setCancelable(p.cancelable);
        configureWindow(p);
    }

    private void configureWindow(DialogParams p) {
        Window window = this.getWindow();
        // requestFeature must come before setContentView, because Android rejects window features
        // once content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        if (p.progress) {
            setContentView(R.layout.layar_dialog_smart_progress);
        } else{
            // Only the normal layout gets a transparent window background; the progress layout
            // keeps the theme's background.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            setContentView(R.layout.layar_dialog_smart);
        }
        bindContent(p);
    }

    /**
     * Bind to content in the view. By default, the message box is bound to.
     * @param p if not null, sets the options found in the dialog parameters to this dialog view.
     */
    private void bindContent(DialogParams p) {
        rotateLayout = (RotateLayout) findViewById(R.id.rotateLayout);
        messageText = (TextView) findViewById(R.id.message);
        listView = (ListView) findViewById(android.R.id.list);
        progressText = (TextView) findViewById(R.id.progressText);

        // The view fields are bound even when p is null; from the constructor p is never null,
        // because p.theme was already read.
        if (p == null) return;

        // An adapter replaces the message area with the list, and item clicks go to
        // ItemClickListener with the params.
        if (p.adapter != null) {
            listView.setAdapter(p.adapter);
            listView.setVisibility(View.VISIBLE);
            listView.setOnItemClickListener(new ItemClickListener(this, p));
            findViewById(R.id.message_area).setVisibility(View.GONE);

        } else {
            messageText.setText(p.message);
        }
        rotateLayout.setRotation(p.rotation);

        // Progress dialogs stop here, so they never get a title, image, buttons or cancel and
        // dismiss listeners.
        if (p.progress) {
            rotateLayout.invalidate();
            return;
        }

        // For example, with both titleResId and titleText set, the resource is shown and the icon
        // stays as the layout has it.
        if (p.titleResId > 0) { // A title resource ID takes priority
            ((TextView) findViewById(R.id.title)).setText(p.titleResId);
            findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
            findViewById(R.id.divider).setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(p.titleText)) { // Next priority for title
            ((TextView) findViewById(R.id.title)).setText(p.titleText);
            findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
            findViewById(R.id.divider).setVisibility(View.VISIBLE);
            // The icon is hidden only on the text-title path.
            findViewById(R.id.icon).setVisibility(View.GONE); // Hide this
        }

        ImageView messageImage = (ImageView) findViewById(R.id.messageIcon);
        if (!TextUtils.isEmpty(p.imageUrl)) {
            messageImage.setVisibility(View.VISIBLE);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.imageThrobberShare);
            // The image goes to the app-wide image loader together with the throbber bar that sits
            // next to it.
            AppContextHolder.getInstance().getImageLoader().loadImage(p.imageUrl, messageImage, progressBar);
            
        } else {
            messageImage.setVisibility(View.GONE);
        }

        // If there is a custom view, we take it.
        boolean buttons = false;

        // A custom button view replaces everything in the button panel at full width and wrapped
        // height; the positive and negative parameters are then ignored.
        if (p.buttonView != null) {
            ViewGroup buttonPanel = (ViewGroup) findViewById(R.id.buttonPanel);
            buttonPanel.removeAllViews();
            buttonPanel.addView(p.buttonView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            buttons = true;
        } else {
            // The button appears when either a text or a resource is given; text wins, so a
            // resource id plus the text "OK" shows "OK".
            if (p.positiveButtonResId > 0 || !TextUtils.isEmpty(p.positiveButtonText)) {
                buttons = true;
                Button positiveButton = (Button) findViewById(R.id.positiveButton);
                if (!TextUtils.isEmpty(p.positiveButtonText)) {
                    positiveButton.setText(p.positiveButtonText);
                } else {
                    positiveButton.setText(p.positiveButtonResId);
                }
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setOnClickListener(new PositiveClickListener(this, p));
            }

            // The negative button is set only from a resource id; there is no text option for it.
            if (p.negativeButtonResId > 0) {
                buttons = true;
                Button negativeButton = (Button) findViewById(R.id.negativeButton);
                negativeButton.setText(p.negativeButtonResId);
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setOnClickListener(new NegativeClickListener(this, p));
            }
        }

        // Without buttons, the panel keeps its layout visibility, and the message area and list
        // take the bottom-edge background instead.
        if (buttons) {
            findViewById(R.id.buttonPanel).setVisibility(View.VISIBLE);
        } else {
            //WA: set different background.
            findViewById(R.id.message_area).setBackgroundResource(R.drawable.layar_popup_bottom_bright);
            listView.setBackgroundResource(R.drawable.layar_popup_bottom_bright);
        }

        if (p.onCancelListener != null) {
            setOnCancelListener(p.onCancelListener);
            // A cancel listener forces the dialog to be cancelable, overriding p.cancelable.
            setCancelable(true);
        }
        if (p.onDismissListener != null) {
            setOnDismissListener(p.onDismissListener);
        }
        // Redraws the rotated container after all the content changes above.
        rotateLayout.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    /**
     * Volume and search keys are consumed here; volume is adjusted on key up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            // Search has no case in onKeyUp, so its release goes to the default handling even
            // though its press never does.
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_VIBRATE);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_VIBRATE);
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onStop() {
        // Unregistering happens before super.onStop, pairing with the registration done in the
        // constructor.
        if (owner != null) owner.unregisterDialog(this);
        super.onStop();
    }
}
