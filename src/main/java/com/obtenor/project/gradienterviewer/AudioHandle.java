/*
 * Wraps two MediaPlayers for the bundled notify and damage sounds, and lets the caller push the
 * music stream to full volume and later put it back. raiseVolume saves the current level in
 * GradientSettings before maxing it, and restoreVolume reads that saved level, so a restore only
 * undoes something after a raise.
 */
package com.obtenor.project.gradienterviewer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class AudioHandle {
    MediaPlayer damagePlayer;
    MediaPlayer notifyPlayer;
    AudioManager audioManager;
    final String tag = "AudioHandle";
    public AudioHandle(Context application){
        damagePlayer = MediaPlayer.create(application, R.raw.damage);
        notifyPlayer = MediaPlayer.create(application, R.raw.notify);
        if (audioManager == null){
            audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    public void raiseVolume() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Saving before changing the volume is what lets restoreVolume undo it. A second raise
        // without a restore in between would overwrite the saved level with the maximum.
        GradientSettings.setSavedVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, AudioManager.FLAG_SHOW_UI);
    }

    public void restoreVolume(){
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  GradientSettings.getSavedVolume(), AudioManager.FLAG_SHOW_UI);
    }

       public void playNotify() {
        notifyPlayer.start();
    }
public void playDamage(){
        damagePlayer.start();
}
  public boolean isNotifyPlaying(){
        return notifyPlayer.isPlaying();
  }
    public boolean isDamagePlaying(){
        return damagePlayer.isPlaying();
    }
}
