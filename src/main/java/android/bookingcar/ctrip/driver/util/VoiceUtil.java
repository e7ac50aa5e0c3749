/*
 * Plays one of two bundled voice prompts through a new MediaPlayer on each call, after raising the
 * music stream volume by one step.
 */
package android.bookingcar.ctrip.driver.util;

import android.bookingcar.ctrip.driver.R;
import android.bookingcar.ctrip.driver.base.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class VoiceUtil {

    private static VoiceUtil instance;

    /**
     * Index 0 is a placeholder, so types 1 and 2 map straight to the two prompts.
     */
    private int[] voiceList = {0, R.raw.common_voice1, R.raw.common_voice2};

    public static VoiceUtil getInstance() {

        if (null == instance) {
            instance = new VoiceUtil();
        }
        return instance;
    }

    /**
     * 播放语音提示
     *
     * @param type
     */
    public void playVoiceNotice(int type) {

        AudioManager audioManager = (AudioManager) Application.getBaseApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Raises the music stream by one step on every call and plays the system feedback sound,
        // so repeated prompts keep raising it until it reaches the maximum.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);

        // Types outside 1 to voiceList.length - 1 fall back to the first prompt: type 2 plays
        // common_voice2, while 0, -1 or 5 play common_voice1.
        MediaPlayer mediaPlayer = MediaPlayer.create(Application.getBaseApplicationContext(), type > 0 && type < voiceList.length ? voiceList[type] : voiceList[1]);
        mediaPlayer.setLooping(false);
        // Each player releases itself when playback ends, since no reference to it is kept here.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }
}
