/*
 * Settings screen with a voice-prompt switch that reads and writes a flag kept by the app object,
 * saving the config on each change, plus a row that opens the system sound settings.
 */
package com.zalraria.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.widget.slipbutton.SlipButton;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class SettingsActivity extends BaseActivity {

    @ViewInject(R.id.toggle_voice_prompt)
    SlipButton toggleVoicePrompt;
    @ViewInject(R.id.layout_audio_effect)
    RelativeLayout layoutAudioEffect;
    RelativeLayout layoutSelectDev;
    @ViewInject(R.id.layout_voice_prompt)
    RelativeLayout layoutVoicePrompt;

    @Event(R.id.btn_back)
    private void onBackButtonClick(View view) {
        finish();
    }

    @Event(R.id.layout_voice_prompt)
    private void onVoicePromptButtonClick(View view) {
        // The switch is set to the opposite of the stored flag, then the flag itself is flipped
        // and saved, so the two end up matching.
        toggleVoicePrompt.setChecked(!getApp().isVoicePrompt());
        getApp().setVoicePrompt(!getApp().isVoicePrompt());
        getApp().saveConfig();
    }

    @Event(R.id.layout_audio_effect)
    private void onAudioEffectButtonClick(View view) {
        Intent intent = new Intent("/");
        // Opens the sound settings activity of the system settings package by explicit component
        // with the VIEW action; the result for request code 0 is not handled here.
        ComponentName cm = new ComponentName("com.android.settings", "com.android.settings.SoundSettings");
        intent.setComponent(cm);
        intent.setAction("android.intent.action.VIEW");
        startActivityForResult(intent, 0);
    }

    private void onSelectDevButtonClick(View view) {
        startActivity(DeviceSelectActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        x.view().inject(this);

        initView();

    }

    @Override
    protected void initView() {
        super.initView();
        // The switch starts from the stored flag, and each later change made on the switch is
        // saved at once.
        toggleVoicePrompt.setChecked(getApp().isVoicePrompt());
        toggleVoicePrompt.setOnCheckChangedListener(new SlipButton.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(boolean CheckState) {
                getApp().setVoicePrompt(CheckState);
                getApp().saveConfig();
            }
        });
    }
}
